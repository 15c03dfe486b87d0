/*
 * Edits the settings of an orbit around a point: speed, radius, direction and, when the radius is
 * locked, a mode switch. configure must run before the dialog is shown, because populate reads its
 * values to set up the seek bars. Speed is stored as an index into SPEED_STEPS, not as a free
 * value, and the allowed index range is set from the radius so that larger orbits permit faster
 * speeds. Stick input moves a highlight between the enabled SeekBars and Switches with ry and
 * changes the highlighted control with rx. After the dialog closes, callers read the values
 * through the getters and isCancelled.
 */
package com.cyvefen.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.geometry.TrackingConfig;
import com.cyvefen.utils.AppLogger;

import java.util.Locale;

public class OrbitDialog extends BaseDialog {
    /**
     * Sorted ascending and symmetric around 0 at index 8. The speed bar's progress is an index
     * into this table, so its max is 16.
     */
    private final static float[] SPEED_STEPS = {-3f, -2.5f, -2f, -1.5f, -1, -0.5f, -0.2f, -0.1f, 0, 0.1f, 0.2f, 0.5f, 1, 1.5f, 2.0f, 2.5f, 3.0f};

    public enum OrbitRadiusMode {
        LOCK_RADIUS,
        FREE_RADIUS,
        EDITING
    }

    private float speed;
    private float initialSpeed;
    private float radius;

    /**
     * Lowest and highest allowed SPEED_STEPS index for the current radius, set by updateRange.
     */
    private int minIndex;
    private int maxIndex;
    /**
     * indexReady and focusReady start false, so the stick must first rest near the centre before
     * any step is taken.
     */
    private boolean indexReady;
    private boolean focusReady;
    private int focusCounter;
    /**
     * LOCK_RADIUS keeps the given radius and disables its bar. EDITING turns the cancel button
     * into a clear button. FREE_RADIUS does neither.
     */
    private OrbitRadiusMode mode = OrbitRadiusMode.FREE_RADIUS;
    private int selectedIndex = 0;
    /**
     * Number of enabled SeekBars and Switches, counted in populate and used to wrap the focus
     * index.
     */
    private int selectableCount = 0;
    private View focusedView = null;
    private TrackingConfig.Side direction = TrackingConfig.Side.INNER;
    private boolean modeEnabled = false;

    public OrbitDialog(Context context, int themeResId) {
        super(context, R.style.NoTitledDialog);
    }

    /**
     * Halves the limit, caps it at 3 and clamps value into [-limit, limit]. For example, limit 10
     * halves to 5 and is capped to 3, so 4.2 returns 3 while -1 stays -1.
     */
    public static float clampSymmetric(float limit, float value) {
        limit /= 2;
        limit = Math.min(limit, 3f);
        float negLimit = -limit;

        if (value < negLimit) {
            return negLimit;
        } else if (value > limit) {
            return limit;
        }

        return value;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Disabled controls are not counted, so a locked radius bar or a disabled mode bar is skipped
     * by stick navigation. The count is added to selectableCount.
     */
    private void countEnabled(View parent) {
        if (parent instanceof SeekBar || parent instanceof Switch) {
            if (parent.isEnabled()) {
                selectableCount++;
            }
        } else if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;

            for (int i = 0; i < vg.getChildCount(); i++) {
                countEnabled(vg.getChildAt(i));
            }
        }
    }

    /**
     * In every recursive call, prevView is the direct parent of control, so the focus frame is
     * drawn on the container around a control rather than on the control itself. Background 0
     * removes any background. The counter advances only on enabled controls, in the same order as
     * countEnabled.
     */
    private void focusControl(View prevView, View control, int index, boolean initialCall) {
        if (initialCall) {
            focusCounter = 0;
        }

        if (control instanceof SeekBar || control instanceof Switch) {
            if (control.isEnabled()) {
                if (focusCounter == index) {
                    focusedView = control;
                    if (prevView != null) {
                        prevView.setBackgroundResource(R.drawable.shape_focused);
                    } else {
                        control.setBackgroundResource(R.drawable.shape_focused);
                    }
                } else {
                    if (prevView != null) {
                        prevView.setBackgroundResource(0);
                    }
                    control.setBackgroundResource(0);
                }
                focusCounter ++;
            }
        } else if (control instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) control;

            for (int i = 0; i < vg.getChildCount(); i++) {
                focusControl(control, vg.getChildAt(i), index, false);
            }
        }
    }

    /**
     * Values between steps are rounded toward zero. 0.7 first meets 1 at index 12 and, being
     * positive, steps back to 0.5, while -0.7 first meets -0.5 and keeps it. Anything above 3
     * becomes 3 and anything below -3 becomes -3.
     */
    private float snapSpeed(float s) {
        // 유효한 값인지 확인한다.
        for (int i = 0; i < SPEED_STEPS.length; i ++) {
            // 유효값이면 반환한다.
            if (s == SPEED_STEPS[i]) {
                return s;
            } else if (s < SPEED_STEPS[i]) {
                int index = i;
                if (s > 0 && i > 0) {
                    index --;
                }
                return SPEED_STEPS[index];
            }
        }

        return SPEED_STEPS[SPEED_STEPS.length - 1];
    }

    /**
     * An index past the end of the table gives 0.
     */
    private float speedAt(int index) {
        return index < SPEED_STEPS.length ? SPEED_STEPS[index] : 0;
    }

    /**
     * Uses the same walk and rounding as snapSpeed but returns the index: 0.7 gives 11 and -0.7
     * gives 5.
     */
    private static int indexOfSpeed(float s) {
        for (int i = 0; i < SPEED_STEPS.length; i ++) {
            // 유효값 발견
            if (s == SPEED_STEPS[i]) {
                return i;
            } else if (s < SPEED_STEPS[i]) {
                int index = i;
                if (s > 0 && i > 0) {
                    index --;
                }
                return index;
            }
        }

        return SPEED_STEPS.length - 1;
    }

    /**
     * Allows speeds up to half the radius in either direction. Radius 2 gives half 1, so minIndex
     * is 4 (-1) and maxIndex is 12 (1). Radius 0.5 gives -0.2..0.2 (indices 6 and 10).
     */
    private void updateRange(float radius) {
        float halfRadius = radius / 2;

        minIndex = indexOfSpeed(-halfRadius);

        // When half the radius is under 0.1, both ends round to the zero entry. Moving each end
        // out one step keeps -0.1 and 0.1 selectable.
        if (SPEED_STEPS[minIndex] == 0) {
            minIndex --;
        }

        maxIndex = indexOfSpeed(halfRadius);

        if (SPEED_STEPS[maxIndex] == 0) {
            maxIndex ++;
        }

        AppLogger.logDebug("radius:%f, min:%d, max:%d", radius, minIndex, maxIndex);
    }

    public void configure(OrbitRadiusMode radiusMode, float speed, TrackingConfig.Side direction, float radius) {
        mode = radiusMode;
        // Speeds that are not in the table are snapped, so 0.7 is stored as 0.5.
        this.speed = snapSpeed(speed);
        this.direction = direction;
        initialSpeed = this.speed;
        // Radius is floored at 0.5, the smallest value the radius bar can produce.
        this.radius = radius < 0.5f ? 0.5f : radius;

    }

    @Override
    public void populate(boolean focused) {
        getWindow().setDimAmount(0.1f);
        setContentView(R.layout.dialog_poi_orbiting);

        SeekBar seekBarSpeed = (SeekBar) findViewById(R.id.seekBarSpeed);
        final TextView speedText = (TextView) findViewById(R.id.textSpeed);

        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // A drag past the allowed range is pushed back. The setProgress call fires this
                // listener again with the in-range index, which then sets speed and the text.
                int pIndex = clamp(i, minIndex, maxIndex);

                if (pIndex != i) {
                    seekBarSpeed.setProgress(pIndex);
                }

                speed = speedAt(pIndex);
                speedText.setText(String.format("%4.1f m/s", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The range must be known before the first setProgress, because the listener clamps
        // against it.
        updateRange(radius);
        seekBarSpeed.setMax(SPEED_STEPS.length - 1);
        // index 0 is the bar's own start, which fires no change: the bar moves away first
        if (indexOfSpeed(initialSpeed) == 0)
            seekBarSpeed.setProgress(seekBarSpeed.getMax());
        seekBarSpeed.setProgress(indexOfSpeed(initialSpeed));

        SeekBar seekBarRadius = (SeekBar) findViewById(R.id.seekBarRadius);
        final TextView radiusText = (TextView) findViewById(R.id.textRadius);

        seekBarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                int rad;

                // Maps progress to radius = progress / 2 metres with a floor: 0 and 1 both give
                // 0.5 m, 4 gives 2.0 m and 100 gives 50 m.
                if (i == 0) {
                    rad = 5;
                } else {
                    rad = i * 5;
                }

                // In LOCK_RADIUS the bar only moves, and radius, its text and the speed range stay
                // unchanged.
                if (mode != OrbitRadiusMode.LOCK_RADIUS) {
                    radius = rad / 10f;
                    radiusText.setText(String.format(Locale.getDefault(), "%4.1f m", radius));
                    updateRange(radius);

                    // The speed bar is re-clamped from the current speed, so shrinking the radius
                    // can lower the chosen speed.
                    int pIndex = clamp(indexOfSpeed(speed), minIndex, maxIndex);
                    seekBarSpeed.setProgress(pIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarRadius.setMax(100);
        // Inverse of the listener's mapping, truncated. Radius 2.3 becomes progress 4, and in the
        // modes that are not locked the listener then rewrites radius to 2.0.
        seekBarRadius.setProgress((int) (radius * 2));

        if (mode == OrbitRadiusMode.LOCK_RADIUS) {
            // The listener skips the text in this mode, so it is filled in here. Disabling the bar
            // also removes it from stick navigation.
            radiusText.setText(String.format(Locale.getDefault(), "%4.1f m", radius));
            seekBarRadius.setEnabled(false);
        }

        ((SeekBar) findViewById(R.id.seekBarDirection)).setProgress(direction == TrackingConfig.Side.INNER ? 0 : 1);

        final SeekBar seekBarMode = (SeekBar) findViewById(R.id.seekBarMode);
        // The mode bar can be seen and selected only when the radius is locked.
        if (mode != OrbitRadiusMode.LOCK_RADIUS) {
            seekBarMode.setEnabled(false);
            findViewById(R.id.layoutMode).setVisibility(View.GONE);
        }

        Button buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Direction and mode are read only on OK, because speed and radius were already
                // updated live by their listeners.
                SeekBar seekBarDirection = (SeekBar) findViewById(R.id.seekBarDirection);
                direction = seekBarDirection.getProgress() == 0 ? TrackingConfig.Side.INNER : TrackingConfig.Side.OUTER;
                modeEnabled = (seekBarMode.getProgress() != 0);
                dismiss();
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

        if (mode == OrbitRadiusMode.EDITING) {
            buttonCancel.setText(R.string.clear);
        }

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In EDITING the button clears the values (speed 0, radius 0, inner) and closes as
                // a normal dismiss with cancelled still false.
                if (mode == OrbitRadiusMode.EDITING) {
                    speed = 0;
                    radius = 0;
                    direction = TrackingConfig.Side.INNER;
                } else {
                    cancelled = true;
                }

                // Uses dismiss rather than cancel, so the base cancel listener and onCancelled do
                // not run for this button.
                dismiss();
            }
        });

        // Counting after every bar's enabled state is set keeps selectableCount in step with
        // focusControl.
        countEnabled(findViewById(R.id.layoutControls));
        if (focused) {
            focusControl(null, findViewById(R.id.layoutControls), selectedIndex, true);
        }
    }

    @Override
    public boolean onStickInput(float lx, float ly, float rx, float ry, int buttonState) {
        if (indexReady) {
            int index = selectedIndex;

            // ry past 0.9 moves to the next control and ry past -0.9 to the previous one, wrapping
            // around. With 3 controls, 2 goes to 0 and 0 goes to 2. selectableCount must be
            // nonzero for the modulo.
            if (ry > 0.9f) {
                index++;
                index %= selectableCount;
                indexReady = false;
            } else if (ry < -0.9f) {
                index--;
                index %= selectableCount;
                if (index < 0) {
                    index = selectableCount - 1;
                }
                indexReady = false;
            }

            if (index != selectedIndex) {
                AppLogger.logDebug("%d / %d", index, selectableCount);
                focusControl(null, findViewById(R.id.layoutControls), index, true);
                selectedIndex = index;
            }
        } else if (-0.1f < ry && ry < 0.1f) {
            indexReady = true;
        }

        if (focusReady) {
            if (focusedView != null) {
                // rx moves a focused SeekBar by one step, which passes through its listener and so
                // through the speed clamp, or it turns a Switch on or off.
                if (rx > 0.9f) {
                    if (focusedView instanceof SeekBar) {
                        ((SeekBar) focusedView).incrementProgressBy(1);
                    } else if (focusedView instanceof Switch) {
                        ((Switch) focusedView).setChecked(true);
                    }
                    focusReady = false;
                } else if (rx < -0.9f) {
                    if (focusedView instanceof SeekBar) {
                        ((SeekBar) focusedView).incrementProgressBy(-1);
                    } else if (focusedView instanceof Switch) {
                        ((Switch) focusedView).setChecked(false);
                    }
                    focusReady = false;
                } else {
                    return true;
                }
            }
        } else if (-0.1f < rx && rx < 0.1f) {
            focusReady = true;
        }
        return true;
    }

    /**
     * Each getter returns the field's last value. Read them after the dialog closes.
     */
    public float getSpeed() {
        return speed;
    }

    public float getRadius() {
        return radius;
    }

    public TrackingConfig.Side getDirection() {
        return direction;
    }

    public boolean isModeEnabled() {
        return modeEnabled;
    }
}

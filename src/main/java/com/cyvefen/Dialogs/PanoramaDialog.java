/*
 * Edits the number of cuts for a panorama and shows the angle each cut covers. configure sets the
 * mode and the starting cuts before the dialog is shown. populate maps cuts onto a seek bar whose
 * progress is cuts - 7, so 7 is the lowest value the bar can produce. Stick input navigates and
 * changes the enabled controls the same way as in the orbit dialog. The result is read with
 * getCuts and isCancelled after the dialog closes.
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
import com.cyvefen.utils.AppLogger;

public class PanoramaDialog extends BaseDialog {
    public enum PanoramaMode {
        EDITING,
        RUN
    }

    /**
     * Null until configure is called. While it is null, the cancel button acts as a plain cancel.
     */
    private PanoramaMode mode;
    private boolean indexReady;
    private boolean focusReady;
    private int focusCounter;
    private int selectedIndex = 0;
    private int selectableCount = 0;
    private View focusedView = null;
    /**
     * Used as 7 whenever no positive count is given.
     */
    private int cuts = 7;

    public PanoramaDialog(Context context, int themeResId) {
        super(context, R.style.NoTitledDialog);
    }

    /**
     * Only enabled SeekBars and Switches are counted, adding to selectableCount, which wraps the
     * stick focus index.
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
     * In every recursive call, prevView is the control's direct parent, so the focus frame lands
     * on that container. The counter moves only on enabled controls, in the same order as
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

    public void configure(PanoramaMode radiusMode, int cuts) {
        mode = radiusMode;
        // Zero or negative cuts fall back to 7.
        this.cuts = cuts <= 0 ? 7 : cuts;
    }

    @Override
    public void populate(boolean focused) {
        getWindow().setDimAmount(0.1f);
        setContentView(R.layout.dialog_panorama);

        SeekBar seekBarCuts = (SeekBar) findViewById(R.id.seekBarCuts);

        final TextView cutsText = (TextView) findViewById(R.id.textCuts);
        final TextView angleText = (TextView) findViewById(R.id.textAngle);

        // Moved to max (or to 0 when the cuts reach max) before the listener is attached, so the
        // later setProgress(cuts - 7) changes the value and fires the listener, which fills both
        // texts.
        seekBarCuts.setProgress(this.cuts - 7 >= seekBarCuts.getMax() ? 0 : seekBarCuts.getMax());

        seekBarCuts.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                cuts = progress + 7;
                cutsText.setText(String.format("%d", cuts));
                // Integer division: 7 cuts give 51 and 12 cuts give 30.
                int angle = 360 / cuts;
                angleText.setText(String.format("%d", angle));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The bar clamps progress into its range. Cuts 3 gives -4, which is stored as progress 0,
        // and the listener then sets cuts to 7. A count above max + 7 is likewise reduced to max +
        // 7.
        seekBarCuts.setProgress(this.cuts - 7);

        Button buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cuts is already current from the listener, so OK only closes the dialog.
                dismiss();
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

        if (mode == PanoramaMode.EDITING) {
            buttonCancel.setText(R.string.clear);
        }

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In EDITING the button stores 0 cuts and closes with cancelled false. In any
                // other mode, cancelled marks the close.
                if (mode == PanoramaMode.EDITING) {
                    cuts = 0;
                } else {
                    cancelled = true;
                }

                // Uses dismiss rather than cancel, so the base cancel listener and onCancelled do
                // not run.
                dismiss();
            }
        });

        // Counted after the content is set, so the traversal sees the final enabled states.
        countEnabled(findViewById(R.id.layoutControls));
        if (focused) {
            focusControl(null, findViewById(R.id.layoutControls), selectedIndex, true);
        }
    }

    @Override
    public boolean onStickInput(float lx, float ly, float rx, float ry, int buttonState) {
        // indexReady starts false, so the stick must rest near the centre before the first step.
        // Only one step is taken per push, and it is re-armed when ry returns inside -0.1..0.1.
        if (indexReady) {
            int index = selectedIndex;

            if (ry > 0.9f) {
                index++;
                // Wraps forward, so with 2 controls index 1 goes to 0. At least one enabled
                // control is needed, or the modulo throws ArithmeticException.
                index %= selectableCount;
                indexReady = false;
            } else if (ry < -0.9f) {
                index--;
                index %= selectableCount;
                // Java's % keeps the sign, so -1 stays -1 and is replaced by the last index.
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
                // A focused SeekBar moves one step through its listener, which updates cuts and
                // both texts. A Switch is turned on or off.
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
     * Returns 0 after a clear in EDITING. Otherwise it returns the count last set by the bar or by
     * configure.
     */
    public int getCuts() {
        return cuts;
    }
}

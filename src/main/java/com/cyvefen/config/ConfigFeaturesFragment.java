/*
 * Binds the switches, seek bars and axis spinner of a features settings screen to fields of the
 * application's config, and writes each change back as soon as a control moves. setApp has to run
 * before the view is created, since onViewCreated and every listener read app.getConfig(). The
 * rate, expo and dead-band seek bars share one listener. It edits the config arrays at
 * selectedAxis and redraws a curve that drawExpoGraph builds by sampling applyExpo over the whole
 * stick range. A button starts runFaceDetectionCheck, which polls a face detector from a Handler
 * while a modal progress dialog shows the outcome.
 */
package com.cyvefen.config;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.google.android.gms.vision.face.FaceDetector;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.ProgressWheel;
import com.cyvefen.d.tracking.FaceTracker;

import java.util.Locale;

public class ConfigFeaturesFragment extends Fragment {
    /**
     * Application object whose config every control reads and writes; it stays null until setApp
     * is called, and onViewCreated dereferences it, so setApp must come first.
     */
    private WiFiConApp    app                  = null;

public void setApp(WiFiConApp _app) {
    app = _app;
}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates without attaching to the container, because the fragment machinery adds the
    // returned view itself.
    return inflater.inflate(R.layout.config_btcon_sub_features, container, false);
}

// index of the axis chosen in the axis spinner
private int selectedAxis = 0;

// Waits for the face detector to become operational and reports the result in a progress dialog
private void runFaceDetectionCheck() {
    // The Handler is bound to the looper of the calling thread, which is the UI thread when
    // reached from the button click, so the posted runnables may touch the dialog's views.
    final android.os.Handler handler = new android.os.Handler();
    // One detector is created per check and released on both the ready path and the give-up path.
    final FaceDetector detector = new FaceTracker(app).newFaceDetector();
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.main_dlg_progress);
    Window window =dialog.getWindow();
    // The dialog window gets the same immersive system-UI flags as the rest of the app, and the
    // transparent background leaves only the layout's own drawing visible.
    window.getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
// with ProgressWheel
    final ProgressWheel wheel  = (ProgressWheel) dialog.findViewById(R.id.progressBarTwo);
    wheel.setText(getResources().getString(R.string.main_mobile_vision_check));
    wheel.startSpinning();
    // The user cannot dismiss the dialog while the check runs; it becomes cancelable only on the
    // give-up path, while the ready path closes it by itself.
    dialog.setCancelable(false);
    dialog.show();
    // Closes the dialog after the ready message; an IllegalArgumentException from dismiss is
    // logged instead of propagating.
    final Runnable runnableToRun = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ie) {
                    AppLogger.logError(ie.toString());
                }
            }
        }
    };
    // Polls the detector, first after 1000 ms and then every 2000 ms while it is not operational.
    // checkCount counts polls, so the give-up branch runs on the sixth failed poll, about 1 + 5 ×
    // 2 = 11 seconds after the dialog opens. A ready result at any poll ends the chain.
    handler.postDelayed(new Runnable() {
        private int checkCount = 0;
        @Override
        public void run() {
            boolean live = detector.isOperational();
            checkCount++;
            if (live) {
                if (dialog != null) {
                    wheel.setText("");
                    wheel.stopSpinning();
                    dialog.findViewById(R.id.layoutOK).setVisibility(View.VISIBLE);
                    ((TextView)dialog.findViewById(R.id.textViewOK)).setText(R.string.main_mobile_vision_ready);
                    detector.release();
                    // Leaves the ready message visible for 2 seconds before runnableToRun
                    // dismisses the dialog.
                    handler.postDelayed(runnableToRun, 2000);
                }
                // ready to go!
            } else {
                if (dialog != null) {
                    if (checkCount > 5) {
                        wheel.setText("");
                        wheel.stopSpinning();
                        dialog.findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
                        ((TextView)dialog.findViewById(R.id.textViewError)).setText(R.string.main_mobile_vision_error);
                        detector.release();
                        // On failure no further poll is posted, and the error message stays up
                        // until the user cancels the dialog.
                        dialog.setCancelable(true);
                    } else {
                        handler.postDelayed(this, 2000);
                    }
                }
                // not available
            }
        }
    }, 1000);
}

// Maps an rc value through the expo table, applying the dead band around the center
private int applyExpo(int _table[], int _rc, int _center, int _dead) {
    // Half of the 0..1000 stick range. Distances from the center beyond it are clamped, which also
    // keeps the lookup inside the five-entry table.
    int max = 500; // rcRange /2
    int absRc = Math.abs(_rc - _center);
    absRc = Math.min(absRc, max);
    // The dead band is subtracted from the distance rather than only cutting it off, so the output
    // rises from zero right at the band's edge; with dead 40, a distance of 100 becomes 60.
    if (absRc > _dead) {
        absRc -= _dead;
    } else {
        absRc = 0;
    }
    // Splits the distance into 128-wide segments: >>7 picks the segment and the low 7 bits give
    // the position inside it. The largest distance, 500, gives index 3, so index + 1 never goes
    // past entry 4.
    int tableIndex = absRc >> 7;
    // Linear interpolation between two neighbouring table entries. The multiply binds tighter than
    // >>7, so the whole product is scaled down. For example, entries 384 and 512 with distance 500
    // give 384 + (116 × 128 >> 7) = 500.
    int rcCommand = _table[tableIndex] +
            ((absRc - (tableIndex << 7)) *
                    (_table[tableIndex + 1] - _table[tableIndex]) >> 7);
    // Restores the side of the center the input came from, so the curve is symmetric about the
    // center.
    return (_rc < _center ? -rcCommand : rcCommand) + _center;
}

// <editor-fold desc="IN GRAPH">
private void drawExpoGraph(View _parent, int _rcExpo, int _rcRate, int _rcDeadBand) {
    // 51 points give 50 equal steps across the 0..1000 input range.
    GraphView.GraphViewData[] graphPoints = new GraphView.GraphViewData[51];
    AppLogger.logDebug("rcExpo:%d, rcRate:%d, rcDeadBand:%d", _rcExpo, _rcRate, _rcDeadBand);
    int    expoTable[] = new int[5];
    for (int i = 0; i < 5; i++) {
        // Builds the entries for distances 0, 128, 256, 384 and 512 in integer math, evaluated
        // left to right, and entry 0 is always 0. With expo 0 and rate 100 the entries come out as
        // 0, 128, 256, 384 and 512, a straight line, so output equals input. A nonzero expo
        // changes each entry by (i² − 15) × expo before the scaling.
        expoTable[i] = ((i * i - 15) * _rcExpo + 1526) * i * _rcRate / 1192;
    }
    int max = 1000;
    // 1000 / 50 = 20, so samples fall at inputs 0, 20, …, 1000 and both ends of the range are
    // drawn.
    int _unit = max / (graphPoints.length - 1);
    for (int i = 0; i < graphPoints.length; i++) {
        int _x = i * _unit;
        float x = _x / 1000.0F;
        // Both axes are divided by 1000, so the graph spans 0..1. With the straight-line table
        // from rate 100 and no dead band, input 200 returns 200 and plots at (0.2, 0.2).
        float y = applyExpo(expoTable, _x, 500, _rcDeadBand) / 1000.0F;
        graphPoints[i] = new GraphView.GraphViewData(x, y);
    }
    GraphViewSeries expoGraphSeries = new GraphViewSeries(graphPoints);
    // The view passed in must be a LinearLayout, or this cast throws.
    LinearLayout layoutExpoGraphContainer = (LinearLayout)_parent;
    LineGraphView mapGraph = (LineGraphView)layoutExpoGraphContainer.findViewWithTag("Mapping Graph");
    // The graph is created once and found again by its tag. Later calls only swap the series, so
    // repeated seek bar moves do not stack new graphs in the container.
    if (mapGraph == null) {
        mapGraph = new LineGraphView(app, "Mapping Graph");
        mapGraph.setTag("Mapping Graph");
        mapGraph.setDrawDataPoints(false);
        // Fixes the Y axis at 0..1, maximum first and then minimum, instead of fitting it to the
        // data.
        mapGraph.setManualYAxisBounds(1.0d, 0.0d);
        mapGraph.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                return String.format("%1.1f", value);
            }
        });
        GraphViewStyle graphStyle = mapGraph.getGraphViewStyle();
        graphStyle.setHorizontalLabelsColor(Color.BLACK);
        graphStyle.setVerticalLabelsColor(Color.BLACK);
        graphStyle.setNumHorizontalLabels(11);
        graphStyle.setNumVerticalLabels(11);
        mapGraph.addSeries(expoGraphSeries);
        layoutExpoGraphContainer.addView(mapGraph);
    } else {
        mapGraph.removeAllSeries();
        mapGraph.addSeries(expoGraphSeries);
    }
}
// </editor-fold>

// <editor-fold desc="UI Utils">
private void setTextById(View _view, int _id, String _text) {
    TextView tv = (TextView)_view.findViewById(_id);
    // A missing view is skipped silently, so callers need not check that the label exists.
    if (tv == null) return;
    tv.setText(_text);
}

private void hideSystemUi() {
    final Activity activity = getActivity();
    if (activity != null) {
        // Reapplies the app's immersive flags, and the listener below sets them again whenever the
        // system UI visibility changes.
        int uiOptions = WiFiConApp.getImmersiveFlags();
        int newUiOptions = uiOptions;
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(newUiOptions);
        //Make sure UI gets hidden if it comes back.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                activity.getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
    }

}
// </editor-fold>

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    final View fView = view;
    Switch swVidRec = (Switch)view.findViewById(R.id.switchVidRawRec);
    final Switch swAudioRec = (Switch)view.findViewById(R.id.switchAudioRec);
    final Switch swTTS = (Switch)view.findViewById(R.id.switchTTS);
    final Switch swVideoProcess = (Switch)view.findViewById(R.id.switchVideoProcess);
    final Switch swSavePOI = (Switch)view.findViewById(R.id.switchSavePOI);
    Spinner spAxis = (Spinner)view.findViewById(R.id.spinnerAxis);
    // Each switch is set from the config before its listener is attached, so loading the screen
    // writes nothing back to the config.
    swVidRec.setChecked(app.getConfig().flagQ);
    // Raw video recording and audio recording exclude each other. Turning flagQ on disables the
    // audio switch and unchecks it, and that uncheck runs the audio listener, which stores flagR =
    // false.
    swVidRec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            app.getConfig().flagQ = isChecked;
            swAudioRec.setEnabled(!isChecked);
            if (isChecked) swAudioRec.setChecked(false);
        }
    });
    swAudioRec.setChecked(app.getConfig().flagR);
    // The lock also holds when the screen opens with raw video recording on.
    swAudioRec.setEnabled(!app.getConfig().flagQ);
    swAudioRec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            app.getConfig().flagR = isChecked;
        }
    });
    swTTS.setChecked(app.getConfig().flagT);
    swTTS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            app.getConfig().flagT = isChecked;
        }
    });
    swSavePOI.setChecked(app.getConfig().flagU);
    swSavePOI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            app.getConfig().flagU = isChecked;
        }
    });
    // Homing altitude: the progress is stored unchanged, and the label shows it in metres using
    // the default locale.
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setTextById(fView, R.id.textHomingAlt, String.format(Locale.getDefault(), "%d m", progress));
            app.getConfig().homingAltitude = progress;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    final SeekBar sbHAlt = (SeekBar)view.findViewById(R.id.seekBarHomingAlt);
    sbHAlt.setOnSeekBarChangeListener(seekListener);
    // Set after the listener is attached, so the change callback can fill in the altitude label
    // from the stored value.
    sbHAlt.setProgress(app.getConfig().homingAltitude);
    swVideoProcess.setChecked(app.getConfig().flagV);
    swVideoProcess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            app.getConfig().flagV = isChecked;
        }
    });
    Button btnCheckFD = (Button)view.findViewById(R.id.buttonCheckFD);
    btnCheckFD.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            runFaceDetectionCheck();
        }
    });
    // Reuses the variable for a second listener shared by the rate, expo and dead-band bars. It
    // picks the config array by the seek bar's id and writes the value at selectedAxis.
    seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBarDead:
                    app.getConfig().offsets[selectedAxis] = progress;
                    break;
                case R.id.seekBarExpo:
                    app.getConfig().scales[selectedAxis] = progress;
                    break;
                case R.id.seekBarRate:
                    app.getConfig().limits[selectedAxis] = progress;
                    break;
            }
            // Redraws from all three stored values of the axis, passing scales as expo, limits as
            // rate and offsets as the dead band.
            drawExpoGraph(fView.findViewById(R.id.containerGraph),
                    app.getConfig().scales[selectedAxis],
                    app.getConfig().limits[selectedAxis],
                    app.getConfig().offsets[selectedAxis]);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    final SeekBar sbRate = (SeekBar)view.findViewById(R.id.seekBarRate);
    sbRate.setOnSeekBarChangeListener(seekListener);
    final SeekBar sbExpo = (SeekBar)view.findViewById(R.id.seekBarExpo);
    sbExpo.setOnSeekBarChangeListener(seekListener);
    final SeekBar sbDead = (SeekBar)view.findViewById(R.id.seekBarDead);
    sbDead.setOnSeekBarChangeListener(seekListener);
    spAxis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            // selectedAxis must change before the seek bars move. Each setProgress fires the
            // shared listener, which writes the progress into the arrays at selectedAxis; with the
            // old index still set, the new axis's values would overwrite those of the previous
            // axis.
            selectedAxis = pos;
            AppLogger.logDebug("SEL:%d", pos);
            sbRate.setProgress(app.getConfig().limits[selectedAxis]);
            sbExpo.setProgress(app.getConfig().scales[selectedAxis]);
            sbDead.setProgress(app.getConfig().offsets[selectedAxis]);
            hideSystemUi();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });
}
}

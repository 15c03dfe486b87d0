/*
 * Binds the settings on this screen to fields of the config's pid object: the photo quality switch
 * to invert, battery warning to p, EV to i, video bitrate to d, altitude limit to limit, log to
 * enabled and the default video switch to reversed. Each seek bar stores its progress plus an
 * offset: 10 for battery, 1 for altitude, and none for the index-based EV and bitrate. The initial
 * setProgress subtracts the same offset. Listeners are attached before the initial values are set,
 * so a change callback can fill in each label, which it looks up in the root view passed to
 * onViewCreated.
 */
package com.cyvefen.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;

import java.util.Locale;

public class TelloConfigFragment extends Fragment {
/**
 * Must be set through setApp before the view is created, because every control reads and writes
 * app.getConfig().pid.
 */
private WiFiConApp    app                  = null;

public void setApp(WiFiConApp _app) {
    app = _app;
}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.config_btcon_sub_tello, container, false);
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    /* Show Tello only configs */
        view.findViewById(R.id.containerTello).setVisibility(View.VISIBLE);
        Switch swPhotoQual = (Switch)view.findViewById(R.id.switchPhotoQual);
        // Switches are set from the config before their listeners are attached, so loading the
        // screen writes nothing back.
        swPhotoQual.setChecked(app.getConfig().pid.invert);
        swPhotoQual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getConfig().pid.invert = isChecked;
            }
        });
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBarBattWarn);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is offset by 10, so the warning level is never below 10 percent; progress
            // 20 shows "30%" and stores p = 30.
            String sVal = String.format("%d%%", progress + 10);
            switch (seekBar.getId()) {
                case R.id.seekBarBattWarn:
                    app.getConfig().pid.p = progress + 10;
                    ((TextView)view.findViewById(R.id.textViewBattWarn)).setText(sVal);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Reverses the offset, so a stored p of 30 puts the bar at 20.
        seekBar.setProgress(app.getConfig().pid.p - 10);
        seekBar = (SeekBar)view.findViewById(R.id.seekBarEV);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds 19 labels from −3.0 to 3.0, with 0.0 at index 9; i stores the index, not the
            // EV value.
            final float textEV[] = {-3.0F, -2.7F, -2.3F, -2.0F, -1.7F, -1.3F, -1.0F, -0.7F, -0.3F, 0.0F, 0.3F, 0.7F, 1.0F, 1.3F, 1.7F, 2.0F, 2.3F, 2.7F, 3.0F};

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress indexes the table directly, so it must stay within 0..18; progress 9
                // shows "0.0".
                String sEV = String.format("%3.1f", textEV[progress]);
                switch (seekBar.getId()) {
                    case R.id.seekBarEV:
                        ((TextView) view.findViewById(R.id.textViewEV)).setText(sEV);
                        app.getConfig().pid.i = progress;
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar.setProgress(app.getConfig().pid.i);
        // Seven labels indexed by the bitrate progress, with index 0 meaning Auto. d stores the
        // index, so progress must stay within 0..6.
        final String[] bitrate = new String[] {"Auto", "0.5Mb", "1Mb", "1.5Mb", "2Mb", "3Mb", "4Mb"};
        seekBar = (SeekBar)view.findViewById(R.id.seekBarVidBitrate);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String sBR = bitrate[progress];
            switch (seekBar.getId()) {
                case R.id.seekBarVidBitrate:
                    ((TextView)view.findViewById(R.id.textViewVidBitrate)).setText(sBR);
                    app.getConfig().pid.d = progress;
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        seekBar.setProgress(app.getConfig().pid.d);
        seekBar = (SeekBar)view.findViewById(R.id.seekBarAltLimit);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBarAltLimit:
                    ((TextView)view.findViewById(R.id.textViewAltLimit)).setText(String.format(Locale.getDefault(), "%d", progress + 1));
                    app.getConfig().pid.limit = progress + 1;
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Reverses the offset, so a stored limit of 30 puts the bar at 29.
        seekBar.setProgress(app.getConfig().pid.limit - 1);
        Switch swLog = (Switch)view.findViewById(R.id.switchLog);
        swLog.setChecked(app.getConfig().pid.enabled);
        swLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getConfig().pid.enabled = isChecked;
            }
        });
        Switch swVidDefault = (Switch)view.findViewById(R.id.switchVidDefault);
        swVidDefault.setChecked(app.getConfig().pid.reversed);
        swVidDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getConfig().pid.reversed = isChecked;
            }
        });
        }
        }

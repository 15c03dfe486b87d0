/*
 * Lets the user pick the receiver device and choose whether the radio auto-connects, keeping three
 * config fields consistent: macAddress, the auto-connect flag flagW, and flagX, which is
 * recomputed as flagW || macAddress != null whenever either changes. The device button starts a
 * WiFi or Bluetooth scan activity for a result, depending on the manager's isValidMode().
 * onActivityResult reads the picked device from the returned intent's action string, and
 * showDevice prints it on the button. setApp has to run before the view is created.
 */
package com.cyvefen.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.cyvefen.aTelloPilot.ActivityBluetoothConfig;
import com.cyvefen.aTelloPilot.ActivityWiFiConfig;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;

public class ReceiverConfigFragment extends Fragment {
    private WiFiConApp    app                  = null;

public void setApp(WiFiConApp _app) {
    app = _app;
}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    AppLogger.logError("Activity result : %d, result code : %d", requestCode, resultCode);
    // Canceled or failed scans leave the config untouched.
    if (resultCode != Activity.RESULT_OK) {
        return;
    }
    String addr = null;
    // A result intent without an action is ignored. A missing intent leaves addr null; for the
    // Bluetooth request that clears macAddress, while the WiFi request keeps the old value.
    if (data != null) {
        addr = data.getAction();
        if (addr == null) return;
    }
    // Request codes match those set by the device button: 0 for the Bluetooth scan and 1 for WiFi.
    // Other codes store nothing but still refresh flagX and the button.
    switch (requestCode) {
        case 0: // Bluetooth device scan
            app.getConfig().macAddress = addr;
            break;
        case 1: // WiFi device scan
            if (addr != null) app.getConfig().macAddress = addr;
            break;
    }
    // a picked device (or auto connect) makes the stored config valid
    app.getConfig().flagX = app.getConfig().flagW || app.getConfig().macAddress != null;
    showDevice();
}

private void showDevice() {
    String dName = app.getConfig().macAddress;
    AppLogger.logDebug("device : %s", dName);
    // With no stored device, the button shows the find-device prompt instead.
    if (dName == null || dName.isEmpty()) {
        dName =  app.getResources().getString(R.string.config_find_dev);
    } else {
        // keep only the part before the first ';' or line break
        int i = dName.indexOf(';');
        // The check i > 0 means a separator at position 0 is not cut. For "DEV1;00:11\nx" the
        // button shows "DEV1".
        if (i > 0) dName = dName.substring(0, i);
        i = dName.indexOf('\n');
        if (i > 0) dName = dName.substring(0, i);
    }
    deviceButton.setText(dName);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.config_btcon_sub_receiver, container, false);
}

/**
 * Assigned in onViewCreated; showDevice writes to it, so showDevice must not run before the view
 * exists.
 */
private Button deviceButton = null;

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    deviceButton = (Button)view.findViewById(R.id.buttonDevice);
    Switch swRadioAutoConnect = (Switch) view.findViewById(R.id.switchRadioAutoConnect);
    swRadioAutoConnect.setChecked(app.getConfig().flagW);
    // The manual device button stays disabled while auto-connect is on.
    deviceButton.setEnabled(!app.getConfig().flagW);
    swRadioAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            deviceButton.setEnabled(!isChecked);
            app.getConfig().flagW = isChecked;
            // Same rule for flagX as in onActivityResult, so switching auto-connect off without a
            // stored device clears it.
            app.getConfig().flagX = isChecked || app.getConfig().macAddress != null;
        }
    });
    Spinner rcvrType = (Spinner)view.findViewById(R.id.spinnerRcvrOption);
    rcvrType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            // Returning when the position already matches the stored mode keeps the setSelection
            // call at the end of onViewCreated, and any reselection, from wiping the address and
            // password. A real mode change clears both.
            if (pos == app.getManager().indexOfMode(app.getConfig().channel)) return;
            app.getConfig().channel = app.getManager().modeAt(pos);
            app.getConfig().macAddress = null;
            app.getConfig().password = null;
            AppLogger.logError("--------------- SEL : %d --------------", pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    });
    // The user cannot change the mode here, but setSelection still applies it from code.
    rcvrType.setEnabled(false);
    showDevice();
    deviceButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int requestCode;
            Intent scanIntent;
            // requestCode 1 or 0 selects the branch taken later in onActivityResult.
            if (app.getManager().isValidMode()) {
                requestCode = 1;
                scanIntent = new Intent(app, ActivityWiFiConfig.class);
            } else {
                requestCode = 0;
                scanIntent = new Intent(app, ActivityBluetoothConfig.class);
            }
            startActivityForResult(scanIntent, requestCode);
        }
    });
    // Done last, after the listener is attached; the early return in that listener leaves the
    // stored config alone.
    rcvrType.setSelection(app.getManager().indexOfMode(app.getConfig().channel));
}
}

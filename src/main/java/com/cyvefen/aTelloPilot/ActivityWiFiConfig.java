/*
 * Lets the user pick a Wi-Fi network from a scan and returns it to the calling activity. onCreate
 * switches Wi-Fi on if it is off, registers a receiver and starts a scan; each broadcast the
 * receiver gets rebuilds scanItems, the list the adapter shows, from the latest results. Picking a
 * network without WPA in its summary finishes with its SSID as the result Intent's action, while
 * one that mentions WPA first asks for a password and returns "ssid;password". The scan button is
 * disabled while a scan is pending and re-enabled by the receiver.
 */
package com.cyvefen.aTelloPilot;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvefen.menu.MenuAdapter;
import com.cyvefen.menu.MenuEntry;
import com.cyvefen.menu.MenuItem2;
import com.cyvefen.menu.SectionHeader;
import com.cyvefen.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class ActivityWiFiConfig extends AppCompatActivity {
    private ListView listView;
    private WifiManager wifiManager;
    private ScanResultReceiver scanReceiver;
    /**
     * Shared by the adapter and the receiver; the receiver replaces its contents and notifies the
     * adapter, so items and list positions match.
     */
    private final ArrayList<MenuItem2> scanItems = new ArrayList<>();
    private MenuAdapter adapter;

    /**
     * Shows a cancelable password prompt; OK joins the SSID and the typed text with a semicolon,
     * so "MyNet" and "secret" give "MyNet;secret", sets it as the result action and finishes.
     * Cancelling just closes the prompt and keeps the list open with no result set.
     */
    public void showPasswordDialog(final String ssid) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.config_wifi_password);

        dialog.setContentView(R.layout.config_btcon_wifi_password);
        dialog.setCancelable(true);
        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.editPassword);

        Button button = (Button) dialog.findViewById(R.id.buttonOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = ssid+";"+passwordEdit.getText();
                setResult(Activity.RESULT_OK, new Intent().setAction(result));
                finish();
            }
        });

        dialog.show();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for scan results and, with the onCreate filter, for network state changes;
            // either way it rebuilds the list from the last results the manager holds.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Entry ids start at 1 and count only listed networks, so skipped results leave no
            // gap.
            int i = 1;

            scanItems.clear();
            scanItems.add(new SectionHeader(getString(R.string.wifi_config_devices)));
            adapter.notifyDataSetChanged();

            for (ScanResult result : scanResults) {
                // Results with an empty SSID are left out, as there is no name to pick.
                if (result.SSID.isEmpty())
                    continue;

                // Maps signal strength onto four levels, 0 to 3; 3 picks the fullest icon and 0 or
                // anything else the emptiest.
                int rank = WifiManager.calculateSignalLevel(result.level, 4);
                int resource;

                if (rank == 3)
                    resource = R.drawable.bb_icn_wifi4_48;
                else if (rank == 2)
                    resource = R.drawable.bb_icn_wifi3_48;
                else if (rank == 1)
                    resource = R.drawable.bb_icn_wifi2_48;
                else
                    resource = R.drawable.bb_icn_wifi1_48;

                // The summary holds BSSID, level in dBm and the capabilities string; the click
                // handler later searches it for WPA.
                scanItems.add(new MenuEntry(resource, result.SSID, String.format("%s, %ddBm, %s", result.BSSID, result.level, result.capabilities), i++));
                adapter.notifyDataSetChanged();
            }
            // Re-enables the button disabled by onClickScan or onCreate once results arrive.
            findViewById(R.id.button_scan).setEnabled(true);
        }
    }

    /**
     * Disables the button until the receiver runs, so a second scan cannot be requested from it
     * while one is pending.
     */
    public void onClickScan(View view) {
        view.setEnabled(false);
        wifiManager.startScan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_wifi);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.bb_icn_wifi4_48);
        }

        listView = (ListView) findViewById(R.id.wifi_devices);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scanning needs Wi-Fi on, so it is switched on here when off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        IntentFilter filters = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        scanReceiver = new ScanResultReceiver();
        registerReceiver(scanReceiver, filters);

        adapter = new MenuAdapter(this, scanItems, R.layout.list_item_entry_main );
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes scanItems directly; entries of type 1 are not selectable and
                // are ignored.
                MenuItem2 entry = scanItems.get(position);
                if (entry.getType() == 1) {
                    return ;
                }
                MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
                MenuEntry item = (MenuEntry)adapter.getItem(position);

                AppLogger.logDebug("SEL : %s", item.title);

                // A contains check, so WPA2 and WPA3 capability strings also take the password
                // path; any other network returns just its SSID.
                if (item.summary.contains("WPA"))
                    showPasswordDialog(item.title);
                else {
                    String result = item.title;
                    setResult(Activity.RESULT_OK, new Intent().setAction(result));
                    finish();
                }
            }
        });
        // The button starts disabled for the first scan started here; the receiver enables it.
        findViewById(R.id.button_scan).setEnabled(false);
        wifiManager.startScan();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration made in onResume.
        unregisterReceiver(scanReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        super.onResume();

        View decorView = getWindow().getDecorView();
        int uiOptions = WiFiConApp.getImmersiveFlags();
        decorView.setSystemUiVisibility(uiOptions);
        // Reapply the flags whenever the system changes the UI visibility
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                    }
                });
    }
}

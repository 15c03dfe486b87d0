/*
 * Shows a Bluetooth device picker. onStart reads three filters from the launching intent: a device
 * type mask, a name prefix and a scan-only flag. It then either asks the system to turn Bluetooth
 * on or calls populateDeviceLists directly. populateDeviceLists fills the paired list from bonded
 * devices and registers discoveryReceiver, which adds devices found by a search to the second list
 * and restores the search controls when discovery ends. Both lists use the same type and prefix
 * filters and the same row text. Tapping a real device row stops discovery and finishes with that
 * row text as the action of the result intent.
 */
package com.cyvefen.aTelloPilot;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.utils.AppLogger;

import java.util.Set;

public class ActivityBluetoothConfig extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter       bluetoothAdapter = null;
    private ArrayAdapter<String>   newDevicesAdapter;
    private ArrayAdapter<String>   pairedDevicesAdapter;
    /**
     * Set once the discovery receiver is registered in populateDeviceLists. onDestroy unregisters
     * only when this is true, because unregistering a receiver that was never registered throws.
     */
    private boolean                receiverRegistered = false;
    /**
     * Bitmask of BluetoothDevice types to keep, filled from the intent in onStart. A device passes
     * when its type shares at least one bit with this mask.
     */
    private int                    deviceTypeFilter;
    /**
     * Name prefix filter taken from the intent; null lets any name through.
     */
    private String                 nameFilter;
    /**
     * When true, the paired list is hidden and never filled, bonded devices may show up among the
     * found ones, and a search starts as soon as the lists are built.
     */
    private boolean                scanOnly;

    /**
     * Handles the found and discovery-finished broadcasts registered in populateDeviceLists. It
     * runs on the main thread, so it may touch the views directly.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Outside scan-only mode, bonded devices are skipped here because they already
                // appear in the paired list.
                if (scanOnly || device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String name = device.getName();
                    int    type = device.getType();

                    // Example: with FILTER_BT set to DEVICE_TYPE_LE (2), a classic device of type
                    // 1 gives 2 & 1 = 0 and is dropped, while a dual device of type 3 gives 3 & 2
                    // = 2 and is kept.
                    if ((deviceTypeFilter & type) == 0)
                        return;

                    // A device that reports no name passes the prefix filter.
                    if (nameFilter != null && name != null) {
                        if (name.startsWith(nameFilter) == false)
                            return;
                    }
                    // DEVICE_TYPE_DUAL (3) contains the LE bit as well, so dual-mode devices also
                    // get the tag.
                    if ((type & BluetoothDevice.DEVICE_TYPE_LE) == BluetoothDevice.DEVICE_TYPE_LE)
                        name += " [BLE]";

                    // This exact row text (name, newline, space, address) is what onItemClick
                    // hands back to the caller.
                    String info = name + "\n " + device.getAddress();
                    // The same device can be reported more than once during one search, so a row
                    // equal to an existing one is not added again.
                    if (newDevicesAdapter.getPosition(info) < 0)
                        newDevicesAdapter.add(info);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // An empty result gets the none-found placeholder row, which onItemClick ignores.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
                // Hides the progress bar shown by startScan and re-enables the search button that
                // onClickScan disabled.
                findViewById(R.id.progressBarSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_search).setEnabled(true);
            }
        }
    };

    /**
     * Cancels any discovery already running and empties the found list before starting, so each
     * search begins with no rows; results arrive later through discoveryReceiver.
     */
    private void startScan() {
        findViewById(R.id.progressBarSearch).setVisibility(View.VISIBLE);
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        newDevicesAdapter.clear();
        newDevicesAdapter.notifyDataSetChanged();
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Must run only once Bluetooth is on; it is called from onStart or, after the enable request,
     * from onActivityResult. The found-devices adapter is created before the receiver is
     * registered because onReceive writes into it.
     */
    public void populateDeviceLists() {
        newDevicesAdapter = new ArrayAdapter<>(this, R.layout.config_bluetooth_device_name);

        if (scanOnly == false) {
            pairedDevicesAdapter = new ArrayAdapter<>(this, R.layout.config_bluetooth_device_name);
            ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
            pairedListView.setAdapter(pairedDevicesAdapter);
            pairedListView.setOnItemClickListener(this);
        }

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;

        // The none-paired placeholder appears only when there are no bonded devices at all, so if
        // every bonded device is filtered out the paired list stays empty.
        if (scanOnly == false) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    int    type = device.getType();

                    if ((deviceTypeFilter & type) == 0)
                        continue;

                    if (nameFilter != null && name != null) {
                        if (name.startsWith(nameFilter) == false)
                            continue;
                    }

                    if ((type & BluetoothDevice.DEVICE_TYPE_LE) == BluetoothDevice.DEVICE_TYPE_LE)
                        name += " [BLE]";
                    String info = name + "\n " + device.getAddress();
                    pairedDevicesAdapter.add(info);
                }
            } else {
                String noDevices = getResources().getText(R.string.none_paired).toString();
                pairedDevicesAdapter.add(noDevices);
            }
        }

        // In scan-only mode the search starts at once, through onClickScan so that the search
        // button is disabled too.
        if (scanOnly)
            onClickScan(findViewById(R.id.button_search));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the Bluetooth enable request made in onStart.
        switch (requestCode) {
            // request to enable bluetooth
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    AppLogger.logError("BT is enabled");
                    populateDeviceLists();
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The button stays disabled until the discovery-finished broadcast turns it back on.
     */
    public void onClickScan(View v) {
        startScan();
        v.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_bluetooth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.fn_flypad_48);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logError("onDestroy");

        if (receiverRegistered)
            this.unregisterReceiver(discoveryReceiver);
    }

    /**
     * Passes the raw row text, not a parsed address, as the result action, so the caller must
     * split name and address at the newline.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        String info = ((TextView) v).getText().toString();
        // the "none found" and "none paired" rows name no device
        if (info.equals(getString(R.string.none_found)) || info.equals(getString(R.string.none_paired)))
            return;
        bluetoothAdapter.cancelDiscovery();

        Intent intent = new Intent().setAction(info);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        AppLogger.logError("onPause");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Applies the immersive flags, then re-applies them whenever system UI visibility changes
        // so the bars hide again after appearing.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The filters are read again on each start; with no FILTER_BT extra, both classic and LE
        // types pass.
        deviceTypeFilter = getIntent().getIntExtra("FILTER_BT", BluetoothDevice.DEVICE_TYPE_CLASSIC | BluetoothDevice.DEVICE_TYPE_LE);
        nameFilter       = getIntent().getStringExtra("FILTER_NAME");
        scanOnly         = getIntent().getBooleanExtra("FILTER_SCAN", false);

        // Scan-only mode has no paired list, so its label and list view are removed from the
        // layout.
        if (scanOnly) {
            findViewById(R.id.textViewPaired).setVisibility(View.GONE);
            findViewById(R.id.paired_devices).setVisibility(View.GONE);
        }
        if (bluetoothAdapter.isEnabled() == false) {
            // Bluetooth comes on later: the lists are filled (and the search started) when the
            // user's answer comes back to onActivityResult
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
            return;
        }
        populateDeviceLists();
    }
}

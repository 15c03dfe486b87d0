/*
 * Robolectric tests that drive the Settings screen as a user would and then check where the chosen
 * values land. openSettings reaches the screen from the start screen and returns its controller,
 * and tab, click, seek, select and clickRow operate its views. restart then closes the screen and
 * re-runs the application's onCreate, so values are read back from the saved file rather than from
 * the live object. Other tests cover the profile menu, the WiFi and Bluetooth pickers handing
 * results back, and the flight screen's pad search unregistering its receiver.
 */
package com.cyvefen.aTelloPilot;

import static com.cyvefen.aTelloPilot.ActivityMainTest.byText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.*;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LineGraphView;
import com.cyvefen.Dialogs.TuneDialog;
import com.cyvefen.controller.BleRemoteController;
import com.cyvefen.drone.*;
import com.cyvefen.sim.DroneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * One application instance is shared by the helpers; restart re-runs its onCreate, which
     * replaces the object that getConfig returns.
     */
    final WiFiConApp app = (WiFiConApp) RuntimeEnvironment.getApplication();

    /** The user opens Settings from the start screen. */
    static ActivityController<ActivityWiFiConConfig> openSettings() {
        // ActivityMain is built and set up first so that the Settings intent comes from the real
        // button rather than being made by hand.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityMainTest.started(main, ActivityHistory.class);
        byText(main.getWindow().getDecorView(), "Settings").performClick();
        // Returns the controller rather than the activity so that restart can pause, stop and
        // destroy it, which is when the screen saves.
        return Robolectric.buildActivity(ActivityWiFiConConfig.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static void tab(Activity s, int t) {
        ((TabLayout) s.findViewById(R.id.tabLayout)).getTabAt(t).select();
        // the pager's scroll ends as drawing would end it; then it drops the pages out of reach
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 2; i++)
            s.findViewById(R.id.viewPager).computeScroll();
        // A last idle runs whatever work the page removal posted, so the new tab's views are in
        // place before the caller looks them up.
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity s, int... ids) { for (int id : ids) s.findViewById(id).performClick(); }
    static void seek(Activity s, int id, int p) { ((SeekBar) s.findViewById(id)).setProgress(p); }
    /**
     * Spinner selection listeners run from the main looper, so the idle is needed before the
     * config holds the new choice.
     */
    static void select(Activity s, int id, int p) { ((Spinner) s.findViewById(id)).setSelection(p); ShadowLooper.idleMainLooper(); }
    static String text(Activity s, int id) { return ((TextView) s.findViewById(id)).getText().toString(); }

    static void clickRow(ListView lv, int pos) {
        // The row view comes from the adapter, and the id from the list itself, so the click
        // reaches the same listener a real tap would.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the screen (it saves) and the app restarts: a new ConfigManager loads default.cfg. */
    Settings restart(ActivityController<?> c) {
        Settings before = app.getConfig();
        // Destroying the screen is what saves it; skipping these steps would reload a file without
        // the user's changes.
        c.pause().stop().destroy();
        app.onCreate();
        // A different object proves that the values asserted afterwards were loaded from disk, not
        // left over in memory.
        assertNotSame(before, app.getConfig());
        return app.getConfig();
    }

    @Test
    public void eachTabKeepsWhatTheUserSetWhereItsReaderLooks() {
        ActivityController<ActivityWiFiConConfig> c = openSettings();
        ActivityWiFiConConfig s = c.get();
        click(s, R.id.switchRadioAutoConnect);
        assertFalse(s.findViewById(R.id.buttonDevice).isEnabled());
        tab(s, 1);
        click(s, R.id.switchRadioStick);
        seek(s, R.id.seekBarSensitivity, 8);
        select(s, R.id.spinnerShiftButton1, 2);
        select(s, R.id.spinnerButton1, 3);
        tab(s, 2);
        click(s, R.id.switchVidRawRec, R.id.switchTTS, R.id.switchSavePOI, R.id.switchVideoProcess);
        seek(s, R.id.seekBarHomingAlt, 12);
        select(s, R.id.spinnerAxis, 1);
        seek(s, R.id.seekBarRate, 80);
        seek(s, R.id.seekBarExpo, 40);
        seek(s, R.id.seekBarDead, 20);
        // Pressing check opens a dialog; after one second it reports that face detection is ready,
        // and two seconds later it has closed on its own.
        click(s, R.id.buttonCheckFD);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog fd = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.main_mobile_vision_ready), ((TextView) fd.findViewById(R.id.textViewOK)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(fd.isShowing());
        tab(s, 3);
        click(s, R.id.switchPhotoQual, R.id.switchLog, R.id.switchVidDefault);
        seek(s, R.id.seekBarBattWarn, 15);
        seek(s, R.id.seekBarEV, 12);
        seek(s, R.id.seekBarVidBitrate, 4);
        seek(s, R.id.seekBarAltLimit, 19);

        Settings cfg = restart(c);
        assertTrue(cfg.flagW && cfg.flagQ && !cfg.flagR && !cfg.flagT && cfg.flagU && cfg.flagV);
        // The packed button value is shift << 4 | button, so shift 2 and button 3 give 0x23; rate,
        // expo and dead band land at index 1 because axis 1 was chosen first.
        assertEquals(Arrays.asList(1, 8, 0x23, 12, 80, 40, 20), Arrays.asList(cfg.radioStickMode, cfg.mapIndex,
                cfg.channelValues[0], cfg.homingAltitude, cfg.limits[1], cfg.scales[1], cfg.offsets[1]));
        DroneLink link = app.getManager().createController(app, new Handler());
        // The Tello tab's three switches come back as invert, not enabled and reversed. The
        // battery warning is stored with 10 added (15 becomes p 25), EV and bitrate are kept as
        // given, and the altitude limit 19 becomes 20.
        Settings.PidSettings pid = ((TelloController2) link).getSettings().pid;
        assertTrue(pid.invert && !pid.enabled && pid.reversed);
        assertEquals(Arrays.asList(25, 12, 4, 20), Arrays.asList(pid.p, pid.i, pid.d, pid.limit));
        // The tune dialog is a second reader of the same config and must show the EV and bitrate
        // progress set on the Tello tab.
        TuneDialog tune = new TuneDialog(s, 0);
        tune.setCallbacks(null, cfg);
        tune.show();
        assertEquals(12, ((SeekBar) tune.findViewById(R.id.seekBarEV)).getProgress());
        assertEquals(4, ((SeekBar) tune.findViewById(R.id.seekBarVidBitrate)).getProgress());

        // The reopened screen reads the saved state: TTS stays off and the audio recording switch
        // is disabled.
        ActivityWiFiConConfig again = openSettings().get();
        tab(again, 2);
        assertFalse(((Switch) again.findViewById(R.id.switchTTS)).isChecked());
        assertFalse(again.findViewById(R.id.switchAudioRec).isEnabled());
    }

    /** The Features tab draws, for each axis, the curve that the drone link applies to that stick. */
    @Test
    public void stickCurveFromStoredValues() {
        // Only axis 1 gets these values; axis 0 keeps its defaults, so the loop below checks both
        // a changed curve and an unchanged one.
        app.getConfig().limits[1] = 80;
        app.getConfig().scales[1] = 40;
        app.getConfig().offsets[1] = 20;
        app.getManager().saveDefault();
        // Saving and re-running onCreate makes the screen and the link read the values from the
        // file.
        app.onCreate();
        ActivityWiFiConConfig s = openSettings().get();
        tab(s, 2);
        DroneLink link = app.getManager().createController(app, new Handler());
        for (int axis = 0; axis < 2; axis++) {
            select(s, R.id.spinnerAxis, axis);
            LineGraphView graph = (LineGraphView) ((ViewGroup) s.findViewById(R.id.containerGraph)).findViewWithTag("Mapping Graph");
            // Each graph point's x, scaled by 1000, is fed to the link as stick input; its output
            // divided by 1000 must equal the point's y, so the graph and the flight path share one
            // curve.
            for (GraphView.GraphViewData p : graph.getSeries().get(0).getData()) {
                link.setChannel(axis, true, (int) Math.round(p.x * 1000));
                assertEquals(p.y, link.getChannel(axis) / 1000.0, 1e-6);
            }
        }
        int[][] inOut = {{0, 750, 750}, {1, 515, 500}, {1, 1000, 879}}; // straight line; dead band; rate 80
        // Each triple is axis, stick input and the expected output of the link.
        for (int[] t : inOut) {
            link.setChannel(t[0], true, t[1]);
            assertEquals(t[2], link.getChannel(t[0]));
        }
    }

    /** A map set in the Controller tab stays in the table and the config after the other tabs are browsed, and after a restart. */
    @Test
    public void buttonMapSurvivesBrowsingTheTabs() {
        ActivityController<ActivityWiFiConConfig> c = openSettings();
        ActivityWiFiConConfig s = c.get();
        int[][] map = {{0, 2, 3}, {2, 1, 1}, {12, 0, 6}}; // function, shift, button: Take off R1+A, Photo L1+X, Return home R1
        tab(s, 1);
        for (int[] m : map) {
            // The shift spinner is set before the button spinner, and the idle after both lets
            // their listeners write the packed value.
            mapRow(s, m[0])[0].setSelection(m[1]);
            mapRow(s, m[0])[1].setSelection(m[2]);
            ShadowLooper.idleMainLooper();
        }
        // Going to the last tab and back takes the Controller page out of reach and builds it
        // again, so the spinners are restored from the config.
        tab(s, 3);
        tab(s, 1);
        for (int[] m : map) {
            // For function 2 with shift 1 and button 1 this is 1 << 4 | 1 = 17; for function 12
            // with shift 0 and button 6 it is 6.
            assertEquals(m[1] << 4 | m[2], app.getConfig().channelValues[m[0]]);
            assertEquals(m[1], mapRow(s, m[0])[0].getSelectedItemPosition());
            assertEquals(m[2], mapRow(s, m[0])[1].getSelectedItemPosition());
        }
        Settings cfg = restart(c);
        for (int[] m : map)
            assertEquals(m[1] << 4 | m[2], cfg.channelValues[m[0]]);
    }

    /** The shift and button spinners of an even function f: the left half of the table's row f / 2 + 1 (after the title). */
    static Spinner[] mapRow(Activity s, int f) {
        // Function 12 gives row 7 and function 0 gives row 1, because row 0 holds the title.
        ViewGroup row = (ViewGroup) ((TableLayout) s.findViewById(R.id.tblButtonMapping)).getChildAt(f / 2 + 1);
        return new Spinner[]{row.findViewById(R.id.spinnerShiftButton1), row.findViewById(R.id.spinnerButton1)};
    }

    /** A loaded or the default profile shows at once in the open tab, and browsing every tab writes none of the old values back. */
    @Test
    public void profileMenuSavesLoadsAndResets() {
        ActivityController<ActivityWiFiConConfig> c = openSettings();
        ActivityWiFiConConfig s = c.get();
        tab(s, 3);
        seek(s, R.id.seekBarEV, 3); // EV -2.0
        seek(s, R.id.seekBarBattWarn, 10); // warning at 20 %
        menu(s, R.id.menuSaveProfile);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editFileName)).setText("low");
        d.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        // The name typed is "low"; the saved file gets the .cfg suffix and is the only one in the
        // folder.
        assertArrayEquals(new String[]{"low.cfg"}, new File(app.getProfilesDir()).list());

        seek(s, R.id.seekBarEV, 15);
        seek(s, R.id.seekBarBattWarn, 25);
        // Opening the save and load dialogs and cancelling them must write nothing: the config
        // keeps the live EV of 15 and the folder still holds one file.
        for (int item : new int[]{R.id.menuSaveProfile, R.id.menuLoadProfile}) {
            menu(s, item);
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(15, app.getConfig().pid.i);
        assertEquals(1, new File(app.getProfilesDir()).list().length);

        menu(s, R.id.menuLoadProfile);
        // The chooser's first row is low.cfg, the only profile saved.
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listFile), 0);
        shows(s, 3, 10);
        Settings cfg = restart(c);
        // After loading, the values in the file are EV 3 and battery 10 + 10 = 20; the 15 and 25
        // set before must not have been written back by the tab visits in shows.
        assertEquals(Arrays.asList(3, 20), Arrays.asList(cfg.pid.i, cfg.pid.p));

        c = openSettings();
        tab(c.get(), 3);
        menu(c.get(), R.id.menuDefaultProfile);
        // The default profile shows EV 9 and battery progress 0, which is saved as p 10; the
        // network name falls back to the app's version name.
        shows(c.get(), 9, 0);
        cfg = restart(c);
        assertEquals(Arrays.asList(9, 10), Arrays.asList(cfg.pid.i, cfg.pid.p));
        assertEquals(app.getVersionName(), cfg.networkName);
    }

    /** A profile folder that cannot be listed (a file took its name) opens an empty chooser. */
    @Test
    public void unlistableProfileFolderOpensAnEmptyChooser() throws Exception {
        ActivityWiFiConConfig s = openSettings().get();
        File folder = new File(app.getProfilesDir());
        // The folder is replaced by a plain file of the same path, so listing it cannot succeed.
        assertTrue(folder.delete() && folder.createNewFile());
        menu(s, R.id.menuLoadProfile);
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listFile)).getCount());
    }

    /** The Tello tab shows EV index and battery warning progress at once, and again after every tab is visited. */
    static void shows(Activity s, int ev, int battWarn) {
        // Tab 3 is checked on arrival and again after pages 0 to 2 were visited, so a value
        // rebuilt from stale state would fail the second check.
        for (int t : new int[]{3, 0, 1, 2, 3}) {
            tab(s, t);
            if (t == 3) assertEquals(Arrays.asList(ev, battWarn), Arrays.asList(((SeekBar) s.findViewById(R.id.seekBarEV)).getProgress(),
                    ((SeekBar) s.findViewById(R.id.seekBarBattWarn)).getProgress()));
        }
    }

    /** Picks an item of the profile menu that the toolbar shows. */
    static void menu(Activity s, int id) {
        // performIdentifierAction returns false when no item handles the id, so the assert fails
        // if the menu lacks the item.
        assertTrue(((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void wifiPickerReturnsTheNetworkToTheDeviceTab() {
        ActivityController<ActivityWiFiConConfig> c = openSettings();
        ActivityWiFiConConfig s = c.get();
        click(s, R.id.buttonDevice);
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        // One network has an empty SSID; the list count of 3 below shows it is listed as well.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Open", "00:11:22:33:44:55", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("", "00:11:22:33:44:56", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("Drone", "00:11:22:33:44:57", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        ActivityWiFiConfig w = Robolectric.buildActivity(ActivityWiFiConfig.class, r.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = w.findViewById(R.id.wifi_devices);
        assertEquals(3, list.getCount());
        assertTrue(w.findViewById(R.id.button_scan).isEnabled());
        // Row 2 is the WPA2 network, so choosing it opens the password dialog instead of returning
        // at once.
        clickRow(list, 2);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editPassword)).setText("secret");
        d.findViewById(R.id.buttonOK).performClick();
        assertTrue(w.isFinishing());
        // The picker's result is passed back by hand, since Robolectric does not route results
        // between activities built apart.
        shadowOf(s).receiveResult(r.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        assertEquals("Drone", text(s, R.id.buttonDevice));
        // The stored value joins the SSID and the password with a semicolon.
        assertEquals("Drone;secret", restart(c).macAddress);
    }

    @Test
    public void bluetoothPickerListsPairedAndFoundDevices() throws Exception {
        ActivityWiFiConConfig s = openSettings().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Type 2 is BluetoothDevice.DEVICE_TYPE_LE; Paired below is type 3 (dual) and Phone is
        // type 1 (classic).
        BluetoothDevice pad = device("AA:BB:CC:DD:EE:FF", "Pad", 2);
        shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED); // paired before: still listed in the scan-only search
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(device("11:22:33:44:55:66", "Paired", 3), pad)));
        tab(s, 1);
        click(s, R.id.buttonFlyPad);
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        // Bluetooth is turned off before the picker is built so that it takes the enable-request
        // path.
        shadowOf(adapter).setEnabled(false);
        ActivityBluetoothConfig b = Robolectric.buildActivity(ActivityBluetoothConfig.class, r.intent).setup().get();
        // Bluetooth is off: the picker asks to turn it on and searches once the user agrees
        Intent ask = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertFalse(adapter.isDiscovering());
        adapter.enable();
        shadowOf(b).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());
        // Opened from the Flight pad button, the picker searches only and hides the paired list.
        assertFalse(b.findViewById(R.id.paired_devices).isShown());
        for (BluetoothDevice dev : new BluetoothDevice[]{pad, device("AA:BB:CC:DD:EE:00", "Phone", 1)})
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        ListView found = b.findViewById(R.id.new_devices);
        // Of the two devices found, only Pad is kept; the classic-only Phone is left out.
        assertEquals(1, found.getCount());
        assertTrue(b.findViewById(R.id.button_search).isEnabled());
        clickRow(found, 0);
        shadowOf(s).receiveResult(r.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        // The picked device is stored as its name, " [BLE]", a newline and a space, then its
        // address, and the button shows the name alone.
        assertEquals("Pad [BLE]\n AA:BB:CC:DD:EE:FF", app.getConfig().ssid);
        assertEquals("Pad", text(s, R.id.buttonFlyPad));

        // Opened with a plain intent, the picker lists paired devices, and the dual-mode device is
        // labelled [BLE] too.
        ActivityBluetoothConfig all = Robolectric.buildActivity(ActivityBluetoothConfig.class, new Intent(app, ActivityBluetoothConfig.class)).setup().get();
        assertEquals("Paired [BLE]\n 11:22:33:44:55:66", ((ListView) all.findViewById(R.id.paired_devices)).getItemAtPosition(0));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        DroneStandIn drone = new DroneStandIn(0);
        ActivityController<ActivityMultiWiiController> flight = FlightScreenTest.fly(drone);
        // The stored pad makes the flight screen use the BLE remote controller instead of another
        // input.
        assertTrue(ReflectionHelpers.getField(flight.get(), "controller") instanceof BleRemoteController);
        // the pad is out of reach: the second search that ends without it gives up, and stops listening
        BroadcastReceiver search = padSearch(flight.get());
        assertTrue(listening(search));
        // Two finished searches are sent because the first that ends without the pad does not give
        // up.
        for (int i = 0; i < 2; i++)
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertFalse(listening(search));
        flight.pause().stop().destroy();
        // a screen that closes while it searches stops listening too (the Controller button again)
        flight = Robolectric.buildActivity(ActivityMultiWiiController.class, flight.getIntent()).setup();
        search = padSearch(flight.get());
        flight.pause().stop().destroy();
        assertFalse(listening(search));
        drone.close();
    }

    private static BroadcastReceiver padSearch(ActivityMultiWiiController flight) {
        // Follows the controller's serialPort field to the receiver it registered for discovery
        // broadcasts.
        Object connection = ReflectionHelpers.getField(ReflectionHelpers.getField(flight, "controller"), "serialPort");
        return ReflectionHelpers.getField(connection, "discoveryReceiver");
    }

    private boolean listening(BroadcastReceiver r) {
        // Compares by identity, so a receiver registered again as a new object would not count.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == r);
    }

    static BluetoothDevice device(String address, String name, int type) {
        // The shadow sets the name and type that the pickers read to label and filter devices.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        return d;
    }
}

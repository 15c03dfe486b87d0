package com.cyvefen.aTelloPilot;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvefen.drone.DroneLink;
import com.cyvefen.sim.DroneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.andengine.entity.Entity;

/** The flight screen opened from the start screen, flying the drone's stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FlightScreenTest {
    /**
     * PAD is the device id given to the fake gamepad and to every event it sends. A and L1 are bit
     * positions in the button mask passed to onInputState; stored in channelValues, a button is
     * its position plus one, so A is 3.
     */
    private static final int PAD = 7, A = 2, L1 = 4;
    private DroneStandIn drone;
    private WiFiConApp app;
    /**
     * This stays null until open() runs, and a test that destroys the screen itself sets it back
     * to null, so close() destroys each screen only once.
     */
    private ActivityController<ActivityMultiWiiController> screen;
    private ActivityMultiWiiController flight;

    @Before
    public void standIn() throws Exception {
        drone = new DroneStandIn(0);
        app = (WiFiConApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO);
    }

    @After
    public void close() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        Thread.sleep(250); // the next datagram lets the link's reader see that it was stopped
        drone.close();
    }

    @Test
    public void controllerButtonFollowsStoredConfigAndOpensConnectedScreen() throws Exception {
        // A fresh start screen has the Controller button disabled; fly() turns auto-connect on and
        // then expects it enabled.
        assertFalse(Robolectric.buildActivity(ActivityMain.class).setup().get().findViewById(R.id.buttonController).isEnabled());
        open();
        assertEquals("Connected", text(R.id.textState));
        assertTrue(drone.z == 0 && text(R.id.textTelemetry).startsWith("87%"));
    }

    @Test
    public void stickTouchIsSent() throws Exception {
        open();
        int w = flight.getResources().getDisplayMetrics().widthPixels, h = flight.getResources().getDisplayMetrics().heightPixels;
        // side is one third of the shorter screen side, with the division done on ints. Take the
        // right stick as a square of that side in the bottom-right corner: the point is a quarter
        // side right of and above its centre, halfway to the edge, so roll and pitch of 0.5 are
        // expected.
        float side = Math.min(w, h) / 3, x = w - side / 4, y = h - side * 3 / 4; // right stick: roll right, pitch up
        flight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        until(() -> near(drone.rollStick, 0.5) && near(drone.pitchStick, 0.5) && near(drone.yawStick, 0));
        // Lifting the finger must bring the roll and pitch sticks back to centre.
        flight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> near(drone.rollStick, 0) && near(drone.pitchStick, 0));
    }

    @Test
    public void gamepadAxisAndMappedButtonReachTheDrone() throws Exception {
        addGamepad();
        app.getConfig().channelValues[0] = A + 1; // Take off on A
        open();
        // AXIS_Z and AXIS_RZ are the right stick here; a y of -0.5 (pushed up) must arrive as
        // pitch +0.5, so the sign is flipped on the way.
        flight.dispatchGenericMotionEvent(axes(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, 0.5f, -0.5f)); // right stick: roll right, pitch up
        until(() -> near(drone.rollStick, 0.5) && near(drone.pitchStick, 0.5));
        flight.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        until(() -> drone.z >= 1);
    }

    /** Shift + button as the Controller tab stores them; a function runs once per press. */
    @Test
    public void buttonMapping() throws Exception {
        // 16 | 3 = 19 is stored. Land sits on A alone, so this also checks that L1 + A takes off
        // without also landing.
        app.getConfig().channelValues[0] = (1 << 4) | (A + 1); // Take off on L1 + A
        app.getConfig().channelValues[1] = A + 1;              // Land on A
        open();
        // L1 is held before A is added, matching a shift that is pressed first.
        flight.onInputState(0, 0, 0, 0, 1 << L1);
        flight.onInputState(0, 0, 0, 0, 1 << L1 | 1 << A);
        until(() -> drone.z >= 1);
        // The same mask repeated must not fire again, because functions trigger on a new press
        // rather than while held.
        flight.onInputState(0, 0, 0, 0, 1 << L1 | 1 << A); // held: nothing more
        run(300);
        assertTrue(drone.z >= 1);
        assertEquals("Motors on", spoken());
        // All buttons are released first, so the following A counts as a new press and triggers
        // Land.
        flight.onInputState(0, 0, 0, 0, 0);
        flight.onInputState(0, 0, 0, 0, 1 << A);
        until(() -> drone.z == 0 && "Motors off".equals(spoken()));
    }

    /** The Controller tab offers only functions that the flight screen performs; Follow mapped there to R1 starts from the pad. */
    @Test
    public void autopilotFunctionMappedInControllerTabRuns() throws Exception {
        ActivityController<ActivityWiFiConConfig> c = SettingsScreenTest.openSettings();
        SettingsScreenTest.tab(c.get(), 1);
        List<String> names = new ArrayList<>();
        ViewGroup table = c.get().findViewById(R.id.tblButtonMapping);
        // Child 0 of the table is skipped. Each further row gives two function names, and the
        // expected list of 16 is 8 rows.
        for (int i = 1; i < table.getChildCount(); i++)
            for (int id : new int[] {R.id.function1, R.id.function2})
                names.add(((TextView) table.getChildAt(i).findViewById(id)).getText().toString());
        assertEquals(Arrays.asList("Take off", "Land", "Photo", "Video", "Flip", "Speed", " ", " ",
                "Orbit", "Panorama", "Follow", "Route", "Return home", "Stop", "Heading orbit", " "), names);
        // Selection 6 is R1 under the same position-plus-one numbering, R1 being bit 5 in the mask
        // sent below.
        SettingsScreenTest.mapRow(c.get(), 10)[1].setSelection(6); // R1
        c.pause().stop().destroy();
        open();
        // The button is pressed only once telemetry has arrived.
        until(() -> ReflectionHelpers.getField(flight, "telemetry") != null);
        flight.onInputState(0, 0, 0, 0, 1 << 5);
        assertTrue(ReflectionHelpers.getField(flight, "tracker") instanceof com.cyvefen.control.mode.FollowMission);
    }

    /** DroneLink's curve: rate/expo/dead band per channel (0 yaw, 1 roll, 2 pitch) as the sticks are sent. */
    @Test
    public void stickCurveAndDeadBand() throws Exception {
        // Offsets 0 and 1 are the dead bands of yaw and roll, and scale 2 is the expo of pitch.
        // With those expectations, roll comes out at (650×1.3−650)/650 = 0.3 and pitch at
        // (731×1.3−650)/650 ≈ 0.462.
        app.getConfig().offsets[0] = app.getConfig().offsets[1] = 100;
        app.getConfig().scales[2] = 10;
        open();
        flight.onInputState(0.5f, -0.5f, 0.1f, 0, 0);
        // roll 750 - dead band 100 -> 650; pitch 750 on the expo curve -> 731; yaw 550 inside the dead band
        until(() -> near(drone.rollStick, (650 * 1.3 - 650) / 650) && near(drone.pitchStick, (731 * 1.3 - 650) / 650)
                && near(drone.yawStick, 0));
    }

    @Test
    public void telemetryMovesOsd() throws Exception {
        open();
        flight.onInputState(0, -0.5f, 0.5f, 0, 0); // pitch up 10 degrees, turn right
        Entity horizon = ReflectionHelpers.getField(ReflectionHelpers.getField(flight, "attitude"), "touchArea");
        Entity dial = ReflectionHelpers.getField(ReflectionHelpers.getField(flight, "compass"), "bottomSprite");
        // (int)(10/90f×125/2) = (int)6.94 = 6, so the horizon must be rotated by exactly 6. The
        // compass dial turns negative as the heading grows to the right.
        until(() -> horizon.getRotation() == (int) (10 / 90f * 125 / 2) && dial.getRotation() < -5);
        flight.onInputState(0, -0.5f, 0, 0, 0); // stop turning
        run(400);
        assertEquals(-drone.heading, dial.getRotation(), 0.5);
    }

    @Test
    public void photoButtonEndsInPhotoFolder() throws Exception {
        open();
        flight.findViewById(R.id.buttonPhoto).performClick();
        until(() -> text(R.id.textStatus).startsWith(app.getPhotoDir()));
        assertArrayEquals(drone.photo, Files.readAllBytes(new File(text(R.id.textStatus)).toPath()));
    }

    @Test
    public void lowBatteryIsSpoken() throws Exception {
        open();
        drone.battery = 5;
        until(() -> "Battery low".equals(spoken()));
    }

    /** Phone fixes during a flight become the map's line and markers (the airplane last) and, on closing, the KML track. */
    @Test
    public void flightTrackOnMapAndInKml() throws Exception {
        open();
        flight.findViewById(R.id.buttonTakeOff).performClick();
        until(() -> text(R.id.textTelemetry).contains(" 1.0 m"));
        // Each row holds latitude, longitude and altitude.
        double[][] fixes = {{37.5, 127.25, 1}, {37.500125, 127.250375, 1}};
        for (int i = 0; i < fixes.length; i++) {
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(fixes[i][0]);
            fix.setLongitude(fixes[i][1]);
            // The fixes are stamped 0 s and 2 s apart, so the second is not dropped by the
            // per-second limit.
            fix.setElapsedRealtimeNanos(i * 2000_000_000L); // one fix per second at most
            shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            flight.onInputState(0, -0.5f, 0, 0, 0); // some pitch between the fixes
            run(100);
        }
        com.google.android.gms.maps.GoogleMap map = ReflectionHelpers.getField(flight.getSupportFragmentManager()
                .findFragmentById(R.id.mapView), "map");
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(1, map.getPolylines().size());
        for (int i = 0; i < fixes.length; i++) {
            assertEquals(fixes[i][1], map.getPolylines().get(0).getPoints().get(i).longitude, 0);
            assertEquals(fixes[i][0], map.getMarkers().get(i).getPosition().latitude, 0);
        }
        // The last marker, the second fix, carries the airplane icon; earlier markers do not.
        assertEquals(R.drawable.airplane_48, map.getMarkers().get(1).getOptions().getIcon().getResourceId());
        java.util.Locale language = java.util.Locale.getDefault();
        // The screen is destroyed under a comma-decimal locale, and the KML is then parsed with
        // Double.parseDouble. Writing a point such as 37,5 would break that parse.
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // a decimal comma
        try {
            screen.pause().stop().destroy();
        } finally {
            // The default locale is restored in finally, so later tests run under the original one
            // even if destroy throws.
            java.util.Locale.setDefault(language);
        }
        // The screen is already destroyed, so close() must skip it.
        screen = null;
        File[] kml = new File(android.os.Environment.getExternalStorageDirectory(), flight.getString(R.string.app_name))
                .listFiles((d, n) -> n.endsWith(".kml"));
        // The split is on "<coordinates>" plus newline, or on optional tabs plus "</coordinates>".
        // doc[1] is therefore the text between the first pair of tags.
        String[] doc = new String(Files.readAllBytes(kml[0].toPath())).split("<coordinates>\n|\t*</coordinates>");
        String[] points = doc[1].trim().split("\\s+");
        assertEquals(fixes.length, points.length);
        for (int i = 0; i < fixes.length; i++) {
            String[] c = points[i].split(",");
            // Points are written as longitude,latitude,altitude, so c[1] and c[0] are swapped
            // back. Integer.parseInt requires the altitude to be written without decimals.
            assertArrayEquals(fixes[i], new double[] {Double.parseDouble(c[1]), Double.parseDouble(c[0]), Integer.parseInt(c[2])}, 1e-6);
        }
    }

    /** EV from the tune dialog, first by its slider, then by the gamepad that the open dialog takes over. */
    @Test
    public void tuneDialogEvReachesDrone() throws Exception {
        addGamepad();
        open();
        flight.findViewById(R.id.buttonTune).performClick();
        Dialog tune = ShadowDialog.getLatestDialog();
        SeekBar ev = tune.findViewById(R.id.seekBarEV);
        ev.setProgress(12);
        until(() -> drone.ev == 3);
        // Each stick push goes up to -1 and back to 0, so it counts as one step. The two steps
        // move the dialog's focus as the inline note says.
        for (float y : new float[] {0, -1, 0, -1, 0}) // left stick up twice: bitrate, then EV again
            tune.dispatchGenericMotionEvent(axes(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, 0, y));
        tune.dispatchGenericMotionEvent(axes(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, 1, 0)); // EV + 1, no yaw
        until(() -> drone.ev == 4);
        // While the dialog holds the gamepad, the stick moves change settings and send no yaw to
        // the drone.
        assertEquals(0, drone.yawStick, 0.01);
        // X pressed and released acts as OK and closes the dialog.
        tune.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)); // OK
        tune.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        assertFalse(tune.isShowing());
        // 13 is the slider's position 12 plus the gamepad's one step.
        assertEquals(13, app.getConfig().pid.i);
    }

    /** The view's queue goes to the link when the stream starts; recording starts and stops as MP4 or raw H.264. */
    @Test
    public void videoQueueAndRecording() throws Exception {
        open();
        VideoController video = flight.findViewById(R.id.videoView);
        DroneLink link = ReflectionHelpers.getField(flight, "link");
        // The listener is set only once the stream starts, so the test waits for it before
        // comparing.
        until(() -> ReflectionHelpers.getField(link, "listener") != null);
        assertSame(video.getVideoQueue(), ReflectionHelpers.getField(link, "listener"));
        run(500); // SPS and PPS reach the decoder

        for (boolean raw : new boolean[] {false, true}) {
            // flagQ chooses raw H.264 (true) or MP4 (false) for the next recording.
            app.getConfig().flagQ = raw;
            flight.findViewById(R.id.buttonRecord).performClick();
            run(500);
            flight.findViewById(R.id.buttonRecord).performClick();
            until(() -> text(R.id.textStatus).endsWith(raw ? ".h264" : ".mp4"));
            File file = new File(text(R.id.textStatus));
            assertEquals(app.getVideoDir(), file.getParent());
            assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1")
                    .contains(new String(DroneStandIn.FRAME, 0, raw ? DroneStandIn.FRAME.length : 8, "ISO-8859-1")));
        }
    }

    /** Opens the flight screen with the start screen's Controller button and waits until the link is up. */
    private void open() throws Exception {
        screen = fly(drone);
        flight = screen.get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine's init listener is called by hand with SUCCESS, so the screen treats
        // speech as ready and spoken() has text to report.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        until(() -> text(R.id.textTelemetry).length() > 0);
    }

    /**
     * As a user: Settings from the start screen, "Connect automatically" on, back, then the enabled Controller
     * button. The device key, which Settings sets from its preset, points at the stand-in on this machine.
     */
    static ActivityController<ActivityMultiWiiController> fly(DroneStandIn drone) {
        ActivityController<ActivityWiFiConConfig> settings = SettingsScreenTest.openSettings();
        // Auto-connect is switched on and the settings screen destroyed before the start screen
        // opens, so the start screen sees the stored setting.
        settings.get().findViewById(R.id.switchRadioAutoConnect).performClick();
        settings.pause().stop().destroy();
        ((WiFiConApp) RuntimeEnvironment.getApplication()).getConfig().password = "127.0.0.1:" + drone.getPort();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(main.findViewById(R.id.buttonController).isEnabled());
        main.findViewById(R.id.buttonController).performClick();
        Intent next;
        // Each call pops one started intent, so intents the start screen launched before the
        // flight screen are passed over.
        do next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(ActivityMultiWiiController.class.getName()));
        // The flight screen is built from the captured intent, so it gets whatever extras the
        // start screen put in.
        return Robolectric.buildActivity(ActivityMultiWiiController.class, next).setup();
    }

    private String text(int id) {
        return ((TextView) flight.findViewById(id)).getText().toString();
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 0.01;
    }

    private void addGamepad() {
        InputDevice.Builder pad = new InputDevice.Builder().setId(PAD).setName("pad").setSources(InputDevice.SOURCE_JOYSTICK);
        // Each of the four axes ranges from -1 to 1 with zero flat, fuzz and resolution.
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ})
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        // Registering the device lets the screen and dialogs look up PAD as a joystick when its
        // events arrive.
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad.build());
    }

    /** A gamepad stick move. */
    private static MotionEvent axes(int axisX, int axisY, float x, float y) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
        c[0].setAxisValue(axisX, x);
        c[0].setAxisValue(axisY, y);
        // One pointer, device PAD, source joystick; every axis not set above stays 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static KeyEvent key(int action, int code) {
        // Device PAD, source gamepad and zero repeats, so each call is a single fresh press or
        // release.
        return new KeyEvent(0, 0, action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** Runs the main looper (control tick, link messages) for ms milliseconds. */
    private static void run(int ms) throws InterruptedException {
        // ms / 10 is integer division, so run(5) does nothing and run(15) runs one step.
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // 500 steps of run(10) give about 5 s of looper time. The condition is checked once more
        // afterwards and asserted, so a timeout fails the test here.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            run(10);
        assertTrue(done.getAsBoolean());
    }
}

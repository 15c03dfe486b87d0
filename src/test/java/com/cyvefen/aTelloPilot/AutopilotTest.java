package com.cyvefen.aTelloPilot;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.FlaggedPose;
import com.cyvefen.geometry.PathStore;
import com.cyvefen.sim.DroneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The autopilot modes of the flight screen flying the drone's stand-in. The stand-in keeps x north and y east;
 * the app's map x east and y north.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutopilotTest {
    private DroneStandIn drone;
    private WiFiConApp app;
    private ActivityController<ActivityMultiWiiController> screen;
    private ActivityMultiWiiController flight;
    private final List<double[]> shots = new ArrayList<>();
    private final List<Double> headings = new ArrayList<>();
    private byte[] lastPhoto;

    @Before
    public void open() throws Exception {
        drone = new DroneStandIn(0);
        app = (WiFiConApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        screen = FlightScreenTest.fly(drone);
        flight = screen.get();
        assertTrue(until(() -> telemetry() != null, 5));
    }

    @After
    public void close() throws Exception {
        screen.pause().stop().destroy();
        Thread.sleep(250);
        drone.close();
    }

    @Test
    public void followFliesToTouchedPoint() throws Exception {
        takeOff();
        mode(R.id.imageFollow);
        GraphicOverlay overlay = flight.findViewById(R.id.overlayFlight);
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        // 100 px a metre from the map's centre: 1.5 m east, 1 m north
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2 + 150, overlay.getHeight() / 2 - 100, 0));
        assertTrue(until(() -> Math.hypot(drone.x - 1, drone.y - 1.5) < 0.2, 40));
    }

    /** After take-off home is the point of interest: the radius is locked at the distance to it. */
    @Test
    public void orbitAroundHomeOnceAndBack() throws Exception {
        takeOff();
        drone.x = 1; // north of home, facing it
        drone.heading = 180;
        assertTrue(until(() -> telemetry().getY() > 0.9, 5));
        mode(R.id.imageOrbit);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(" 1.0 m", ((TextView) d.findViewById(R.id.textRadius)).getText());
        ((SeekBar) d.findViewById(R.id.seekBarSpeed)).setProgress(0); // the fastest for 1 m the other way: -0.5 m/s
        d.findViewById(R.id.buttonOK).performClick();
        run(100);
        double[] far = {0};
        assertTrue(until(() -> {
            far[0] = Math.max(far[0], Math.hypot(drone.x - 1, drone.y));
            assertEquals(1, Math.hypot(drone.x, drone.y), 0.4);
            return completed();
        }, 60));
        assertEquals(2, far[0], 0.3); // round the far side
        assertEquals(180, Math.abs(telemetry().getHeading()), 2);
    }

    /** The orbit at the pilot's heading: the phone's compass at 90°, then 180°, leads the drone round home to its east, then south side. */
    @Test
    public void headingOrbitFollowsThePhonesCompass() throws Exception {
        takeOff();
        drone.x = 1; // north of home
        assertTrue(until(() -> telemetry().getY() > 0.9, 5));
        compass(45); // the phone reports its heading all along
        mode(R.id.imageOrbitMode);
        compass(90); // the pilot turns east
        assertTrue(until(() -> Math.hypot(drone.x, drone.y - 1) < 0.2 && Math.abs(drone.heading - 90) < 10, 40));
        compass(180);
        assertTrue(until(() -> Math.hypot(drone.x + 1, drone.y) < 0.2, 40));
        flight.findViewById(R.id.buttonAutopilot).performClick(); // stop
        assertEquals(null, ReflectionHelpers.getField(flight, "tracker"));
        flight.onInputState(0.5f, 0, 0, 0, 0); // the pilot rolls right
        assertTrue(until(() -> drone.rollStick > 0.4, 2));
        flight.findViewById(R.id.buttonAutopilot).performClick(); // the modes again, as the pilot sees them
        ActivityMainTest.saveScreen(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0, 0, "autopilot-dialog");
        ActivityMainTest.saveScreen(flight.getWindow().getDecorView(), 800, 480, "flight-screen");
    }

    /** The phone's rotation vector for a compass heading: a turn about the vertical by minus that angle. */
    private void compass(double degrees) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        double half = Math.toRadians(-degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    @Test
    public void returnHomeClimbsThenFliesHome() throws Exception {
        app.getConfig().homingAltitude = 2;
        takeOff();
        drone.x = 1;
        drone.y = -1;
        assertTrue(until(() -> telemetry().getY() > 0.9, 5));
        mode(R.id.imageHome);
        assertTrue(until(() -> {
            assertTrue("climbs first", drone.z > 1.7 || Math.hypot(drone.x - 1, drone.y + 1) < 0.2);
            return Math.hypot(Math.hypot(drone.x, drone.y), drone.z - 2) < 0.3;
        }, 40));
    }

    /** Photos at two waypoints (offsets from where the drone is), each taken there, then complete. */
    @Test
    public void planTakesPhotoAtEachWaypoint() throws Exception {
        takeOff();
        plan(point(1, 0, 1, 0), point(1, 1, 1, 0));
        assertTrue(until(this::completed, 60));
        assertEquals(2, shots.size());
        assertEquals(0, Math.hypot(shots.get(0)[0] - 1, shots.get(0)[1]), 0.2);
        assertEquals(0, Math.hypot(shots.get(1)[0] - 1, shots.get(1)[1] - 1), 0.2);
        assertEquals(app.getPlanDir() + "/test.path", app.getConfig().missionFile);
    }

    /**
     * From the menu the panorama takes as many shots as its dialog gives (7 at least); a plan's panorama after
     * its take-off takes 3 shots a third of a turn apart. Each shot is renamed <time>_pano_NN.jpg.
     */
    @Test
    public void panoramaOfThreeShots() throws Exception {
        mode(R.id.imagePanorama);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("7", ((TextView) d.findViewById(R.id.textCuts)).getText());
        d.findViewById(R.id.buttonOK).performClick();
        assertTrue(until(() -> new File(app.getPhotoDir()).list().length == 1, 5));
        assertTrue(new File(app.getPhotoDir()).listFiles()[0].getName().endsWith("_pano_00.jpg"));
        flight.findViewById(R.id.buttonAutopilot).performClick(); // stop
        assertTrue(new File(app.getPhotoDir()).listFiles()[0].delete());
        lastPhoto = drone.photo;

        plan(point(0, 0, 0x10000000, 0), point(0, 0, 32, 3));
        assertTrue(until(this::completed, 90));
        String[] names = new File(app.getPhotoDir()).list();
        Arrays.sort(names);
        assertEquals(3, names.length);
        for (int i = 0; i < 3; i++) assertTrue(names[i], names[i].matches("\\d{4}-\\d\\d-\\d\\d_\\d{4}_pano_0" + i + "\\.jpg"));
        assertArrayEquals(drone.photo, Files.readAllBytes(new File(app.getPhotoDir(), names[2]).toPath()));
        assertEquals(3, headings.size());
        assertEquals(120, Math.IEEEremainder(headings.get(1) - headings.get(0), 360), 2);
        assertEquals(-120, Math.IEEEremainder(headings.get(2) - headings.get(0), 360), 2);
    }

    /** A plan's actions one after the other, as the drone and the screen carry them out. */
    @Test
    public void planActionsInOrder() throws Exception {
        plan(point(0, 0, 0x10000000, 0), point(0, 0, 1, 0), point(0, 0, 2, 1), point(0, 0, 2, 0),
                point(0, 0, 0x20000000, 0));
        List<String> seen = new ArrayList<>();
        String[] steps = {"take-off", "photo", "record", "stop", "land", "complete"};
        until(() -> {
            boolean recording = ((ImageToggle) ReflectionHelpers.getField(flight, "recordButton")).isChecked();
            boolean flying = ReflectionHelpers.getField(flight, "flying"); // as the drone reports
            boolean[] now = {flying, drone.photo != null, recording, seen.contains("record") && !recording,
                    seen.contains("take-off") && !flying, completed()};
            for (int i = 0; i < steps.length; i++)
                if (now[i] && !seen.contains(steps[i])) seen.add(steps[i]);
            return seen.size() == steps.length;
        }, 60);
        assertEquals(Arrays.asList(steps), seen);
    }

    /** Whether the mode has ended; notes where the drone is at each photo it takes (east north) and its heading. */
    private boolean completed() {
        if (drone.photo != lastPhoto) {
            lastPhoto = drone.photo;
            shots.add(new double[] {drone.y, drone.x});
            headings.add(drone.heading);
        }
        return ReflectionHelpers.getField(flight, "tracker") == null;
    }

    private static FlaggedPose point(float east, float north, int flags, int mode) {
        FlaggedPose p = new FlaggedPose(east, north);
        p.setFlags(flags, mode);
        return p;
    }

    /** Saves the plan in the Plan folder and flies it by the Route mode, choosing it in the file dialog. */
    private void plan(FlaggedPose... points) throws Exception {
        PathStore.writeFile(app.getPlanDir() + "/test", new LinkedList<>(Arrays.asList(points)));
        mode(R.id.imageRoute);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listFile);
        list.measure(0, 0);
        list.layout(0, 0, 320, 240);
        shadowOf(list).clickFirstItemContainingText("test.path");
        run(100);
    }

    private void takeOff() throws Exception {
        flight.findViewById(R.id.buttonTakeOff).performClick();
        assertTrue(until(() -> ((PathStore) ReflectionHelpers.getField(flight, "markers")).size() == 1, 5));
    }

    /** Picks a mode in the autopilot dialog. */
    private void mode(int view) throws Exception {
        flight.findViewById(R.id.buttonAutopilot).performClick();
        ShadowDialog.getLatestDialog().findViewById(view).performClick();
        run(300);
    }

    private Body telemetry() {
        return ReflectionHelpers.getField(flight, "telemetry");
    }

    private static void run(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the screen until done (at most about the given seconds) and tells whether it is done. */
    private static boolean until(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++)
            run(100);
        return done.getAsBoolean();
    }
}

/*
 * Checks, under Robolectric, rules the autopilot modes rely on: a heading plan turns the short
 * way, a Body's active and frozen flags, where a one-waypoint plan puts its orbit centre, how a
 * stopped or halted panorama ends, and how a restarted orbit picks up a new radius. Mission tests
 * write a plan file into a temporary folder and load and start it through plan(). They then drive
 * it with fly(), which feeds telemetry until a condition holds. Private state such as the
 * navigator, its mode and its orbit centre is read by reflection. One listener is shared by every
 * mission and mode, and it counts tracking updates and events with id 1.
 */
package com.cyvefen.control.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.drone.Command;
import com.cyvefen.editor.GridOverlay;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Borders;
import com.cyvefen.geometry.FlaggedPose;
import com.cyvefen.geometry.PathStore;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.TrackingConfig;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.motion.MotionPlanner;
import com.cyvefen.tracking.TrackingController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The rules the autopilot modes rest on. */
@RunWith(RobolectricTestRunner.class)
public class AutopilotRulesTest {
    /**
     * Each test gets a fresh root folder for its plan files and shot paths, and JUnit deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final WiFiConApp app = (WiFiConApp) RuntimeEnvironment.getApplication();
    private final GraphicOverlay overlay = new GraphicOverlay(app, null);
    /**
     * updates counts every onTrackingUpdate call and photos counts each onEvent call with eventID
     * 1. Tests reset them before measuring because the listener outlives each loop iteration.
     */
    private final AtomicInteger updates = new AtomicInteger(), photos = new AtomicInteger();
    private final TrackingController.TrackingListener listener = new TrackingController.TrackingListener() {
        public void onTrackingUpdate(float pan, float depth, float y, float rot, int flag) { updates.incrementAndGet(); }
        public void onTrackingChanged(boolean active) {}
        public void onEvent(int eventID, Object data) { if (eventID == 1) photos.incrementAndGet(); }
    };

    @Test
    public void headingTurnsTheShortWayBothWays() {
        // From 170 the target heading is -170, and from -170 it is 170. The short turn crosses
        // ±180, so the sample at 1 should have a heading of magnitude about 180. A turn through 0
        // would be near 0 there.
        for (float from : new float[] {170, -170}) {
            Body start = new Body();
            start.setHeading(from);
            MotionPlanner planner = new MotionPlanner();
            planner.planWithDuration(start, new Pose(new Vector32(), -from), 2, 0);
            // The start heading is the message, so a failure shows which direction went wrong.
            assertEquals(from + "", 180, Math.abs(planner.sampleAt(1).getHeading()), 0.5);
        }
    }

    @Test
    public void bodyActiveWhenMadeFrozenWhenConfigured() {
        // The six-argument constructor gives an active, unfrozen body. configure() keeps it active
        // but freezes it, and reset() clears both flags.
        Body b = new Body(new Vector32(), new Vector32(), new Vector32(), new Vector32(), new Vector3(), 0);
        assertTrue(b.isActive() && !b.isFrozen());
        b.configure(new Vector32(), new Vector32(), new Vector32(), new Vector3(), 0);
        assertTrue(b.isActive() && b.isFrozen());
        b.reset();
        assertFalse(b.isActive() || b.isFrozen());
    }

    /**
     * An orbit waypoint facing east with radius 2: the centre lies 2 m east, where the editor draws it, whether
     * the drone faces it (INNER) or turns away from it first (OUTER). The drone here is always where the plan
     * wants it.
     */
    @Test
    public void planOrbitCentreAheadOfTheWaypointOnBothSides() throws Exception {
        // Runs once for every Side value, so INNER and OUTER get the same centre check.
        for (TrackingConfig.Side side : TrackingConfig.Side.values()) {
            Borders.Border orbit = new Borders.Border(0);
            orbit.pack(0.5f, side, 2);
            FlaggedPose p = new FlaggedPose(0, 0);
            p.setHeading(90);
            // Heading 90 faces east, so a centre 2 m ahead lies at x = 2, y = 0.
            p.setFlags(4, orbit.bits);
            TargetSequenceMission mission = plan(p);
            Tracker2 navigator = ReflectionHelpers.getField(mission, "navigator");
            // Flies until the navigator has set orbitCenter; fly() fails the test if it never
            // does.
            fly(mission, () -> ReflectionHelpers.getField(navigator, "orbitCenter") != null);
            Vector32 centre = ReflectionHelpers.getField(navigator, "orbitCenter");
            // The mission is stopped before the assertions, so it ends even when an assertion
            // fails.
            mission.stop();
            assertEquals(side + "", 2, centre.x, 0.1);
            assertEquals(side + "", 0, centre.y, 0.1);
        }
    }

    /** A plan stopped or halted at its panorama waypoint: the panorama stops turning the drone with it. */
    @Test
    public void planStopOrHaltEndsItsPanorama() throws Exception {
        for (boolean halt : new boolean[] {false, true}) {
            FlaggedPose p = new FlaggedPose(0, 0);
            p.setFlags(32, 4);
            TargetSequenceMission mission = plan(p);
            // Reset because the counter is shared with the previous iteration.
            photos.set(0);
            // Flies until the mission raises its first event with id 1.
            fly(mission, () -> photos.get() > 0);
            if (halt) mission.halt(0);
            else mission.stop();
            // Delivers a photo result after the stop, as an IndexedCommand with index 4 and a file
            // path, the form the link uses for a finished photo. This checks that a late photo
            // does not restart the turn.
            mission.onFlightData(new Command.IndexedCommand(4, dir.getRoot() + "/shot.jpg"));
            // Counting starts here, so only updates after the stop or halt count.
            updates.set(0);
            // Ten telemetry frames about 200 ms apart in all. Any tracking update the mission
            // makes during them fails the test.
            for (int i = 0; i < 10; i++) {
                mission.onTelemetry(new Body());
                Thread.sleep(20);
            }
            assertEquals("halt " + halt, 0, updates.get());
        }
    }

    /** An orbit stopped and started again takes the radius given meanwhile, though its rate stays the same. */
    @Test
    public void orbitRestartTakesTheNewRadius() {
        OrbitMode orbit = new OrbitMode(app, overlay, listener);
        // Event 3 carries the radius: 5 before the first start and 7 before the second.
        orbit.handleEvent(3, 5f);
        orbit.start();
        // One telemetry frame after each start lets the mode pass its parameters to the controller
        // before it is stopped.
        orbit.onTelemetry(new Body());
        orbit.stop();
        orbit.handleEvent(3, 7f);
        orbit.start();
        orbit.onTelemetry(new Body());
        orbit.stop();
        // The x of getOrbitParams holds the radius, and it must be exactly 7, not the first
        // start's 5.
        assertEquals(7, ((Tracker2) ReflectionHelpers.getField(orbit, "controller")).getOrbitParams().x, 0);
    }

    /** A one-waypoint plan, loaded and started as the flight screen does. */
    private TargetSequenceMission plan(FlaggedPose p) throws Exception {
        LinkedList<FlaggedPose> plan = new LinkedList<>();
        plan.add(p);
        PathStore.writeFile(dir.getRoot() + "/plan", plan);
        TargetSequenceMission mission = new TargetSequenceMission(app, overlay, listener);
        // Event 1 hands the mission a GridOverlay over the shared overlay and event 2 the plan
        // file. Both events come before start().
        mission.handleEvent(1, new GridOverlay(overlay));
        mission.handleEvent(2, dir.getRoot() + "/plan.path");
        mission.start();
        return mission;
    }

    /** Telemetry of a drone that is always where the plan's navigator wants it, until done. */
    private static void fly(TargetSequenceMission mission, BooleanSupplier done) throws InterruptedException {
        Tracker2 navigator = ReflectionHelpers.getField(mission, "navigator");
        Body at = new Body();
        // At most 250 frames 20 ms apart, about 5 s, stopping early once done holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // The body moves to the navigator's position and orientation only while its mode is
            // active. Otherwise the last body, at first a default Body, is sent again.
            if (((TrackingConfig) ReflectionHelpers.getField(navigator, "mode")).isActive())
                at = new Body(navigator.getState().getPosition(), new Vector32(), new Vector32(), new Vector32(),
                        navigator.getState().getOrientation(), 0);
            mission.onTelemetry(at);
            Thread.sleep(20);
        }
        // Fails if the condition never held within the frame limit.
        assertTrue(done.getAsBoolean());
    }
}

/*
 * Runs a DroneLink on channel 2 against a DroneStandIn bound to a free port on 127.0.0.1. The
 * config's channel, host:port and battery threshold are set before the manager creates and
 * connects the link. Every message the link posts to the main-looper handler is copied into got,
 * and every unit it puts into the frame queue is counted. until() polls while idling the
 * Robolectric main looper so posted messages get handled. await() and find() pick out the first
 * message with what 2 whose obj is the given command type and passes a predicate.
 */
package com.cyvefen.drone;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.geometry.Body;
import com.cyvefen.sim.DroneStandIn;
import com.cyvefen.video.FrameQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Channel 2 against the drone's stand-in on 127.0.0.1, the link made as the app makes it. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    /**
     * Message.obtain(msg) keeps a copy, because the looper recycles the original after
     * handleMessage returns.
     */
    private final List<Message> got = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
    };
    private final AtomicInteger units = new AtomicInteger();
    /**
     * Counts each put but still calls the queue's own put, so take() returns the units later.
     */
    private final FrameQueue queue = new FrameQueue() {
        @Override
        public void put(ByteBuffer content) { super.put(content); units.incrementAndGet(); }
    };
    private DroneStandIn drone;
    private WiFiConApp app;
    private DroneLink link;

    @Before
    public void connect() throws Exception {
        drone = new DroneStandIn(0);
        app = (WiFiConApp) RuntimeEnvironment.getApplication();
        app.getConfig().channel = 2;
        app.getConfig().password = "127.0.0.1:" + drone.getPort();
        // settingsReachTheDrone expects this 25 to reach drone.threshold once the link is up.
        app.getConfig().pid.p = 25; // the battery threshold of the Tello tab
        link = app.getManager().createController(app, ui);
        link.setListener(queue);
        link.connect();
        // The link is taken as ready once a BoolCommand with enabled true arrives, and every test
        // starts after that.
        await(Command.BoolCommand.class, c -> c.enabled);
    }

    @After
    public void stop() throws Exception {
        // The link is stopped first, the sleep lets its threads end, and only then is the drone's
        // socket closed.
        link.stop();
        Thread.sleep(250); // lets the link's threads end
        drone.close();
    }

    @Test
    public void connectReachesState3() {
        // Connecting must post a message with what 3 and arg1 3.
        assertTrue(got.stream().anyMatch(m -> m.what == 3 && m.arg1 == 3));
        assertTrue(link.isStarted());
    }

    @Test
    public void settingsReachTheDrone() throws Exception {
        until(() -> drone.threshold == 25);
    }

    @Test
    public void stopEndsTheLinkThreadsWithoutAnotherDatagram() throws Exception {
        // The reader thread is taken before stopping. Closing the drone first means no further
        // datagram can arrive, so the reader must end from stop() alone.
        Thread reader = ReflectionHelpers.getField(link.getConnection(), "readerThread");
        drone.close();
        link.stop();
        until(() -> !reader.isAlive());
    }

    @Test
    public void sticksMoveTheBody() throws Exception {
        // buildAction(2, 0) then sends the sticks. The drone should report throttle 1 and pitch
        // 0.5, so it climbs and moves north along x.
        link.setTargets(1000, 500, 750, 500); // throttle full, pitch half, yaw and roll centred
        link.buildAction(2, 0);
        until(() -> drone.x > 0.2 && drone.z > 0.2);
        assertEquals(1, drone.throttleStick, 0.001);
        assertEquals(0.5, drone.pitchStick, 0.001);
        assertEquals(0, drone.yawStick, 0.001);
        assertEquals(0, drone.rollStick, 0.001);
    }

    @Test
    public void statusGivesBatteryHeightPitch() throws Exception {
        link.takeOff();
        link.setTargets(500, 500, 750, 500);
        link.buildAction(2, 0);
        // After take-off the awaits expect a height of 1, a 10 that matches the 10-degree tilt
        // from half pitch at 20 degrees per full stick, and battery 87 times 100.
        await(Command.FloatCommand.class, c -> c.value == 1f);
        await(Command.ScaleCommand.class, c -> c.scale == 10f);
        await(Command.IntCommand.class, c -> c.number == 87 * 100);
    }

    @Test
    public void logGivesTelemetry() throws Exception {
        link.takeOff();
        link.setTargets(500, 500, 750, 500);
        link.buildAction(2, 0);
        // By then the speed has settled near the 0.5 m/s that half pitch asks for, with 10 degrees
        // of tilt.
        Body body = await(Command.SensorCommand.class, c -> c.sensor.getY() > 1.2).sensor; // north, at full speed
        assertEquals(1, body.getElevation(), 0.001);
        assertEquals(0.5, body.getForward().y, 0.001);
        assertEquals(10, body.getOrientation().y, 0.01);
    }

    @Test
    public void takeOffAndLandAreAcknowledged() throws Exception {
        link.takeOff();
        // Index 1 acknowledges take-off and index 2 a landing.
        await(Command.IndexedCommand.class, c -> c.index == 1);
        link.land(0);
        await(Command.IndexedCommand.class, c -> c.index == 2);
        assertEquals(0, drone.z, 0);
        // Cleared so the palm-land await cannot match the first landing's message.
        got.clear();
        link.land(1); // palm land
        await(Command.IndexedCommand.class, c -> c.index == 2);
    }

    @Test
    public void photoEndsInThePhotoFolder() throws Exception {
        link.takePhoto();
        // The index-4 photo message carries the saved file path. The file must match the drone's
        // last JPEG byte for byte.
        String path = (String) await(Command.IndexedCommand.class, c -> c.index == 4).data;
        assertEquals(app.getPhotoDir(), new File(path).getParent());
        assertArrayEquals(drone.photo, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void videoGivesNalUnitsAndRawFile() throws Exception {
        // FRAME holds three start codes, so three units taken back to back must rebuild it
        // exactly, start codes included.
        until(() -> units.get() >= 3);
        ByteBuffer frame = ByteBuffer.allocate(DroneStandIn.FRAME.length);
        for (int i = 0; i < 3; i++) frame.put(queue.take());
        assertArrayEquals(DroneStandIn.FRAME, frame.array());

        app.getConfig().flagQ = true;
        File raw = new File(app.getVideoDir(), "raw.h264");
        assertTrue(link.startRecording(raw.getPath()));
        // Waits until more than two frames' worth of bytes are on disk.
        until(() -> raw.length() > 2 * DroneStandIn.FRAME.length);
        link.stopRecording();
        until(() -> got.stream().anyMatch(m -> m.what == 4 && raw.getPath().equals(m.obj)));
        // ISO_8859_1 maps each byte to one char, so contains() works as a byte-sequence search.
        assertTrue(new String(Files.readAllBytes(raw.toPath()), ISO_8859_1)
                .contains(new String(DroneStandIn.FRAME, ISO_8859_1)));
    }

    private <T> T await(Class<T> type, Predicate<T> ok) throws InterruptedException {
        until(() -> find(type, ok) != null);
        return find(type, ok);
    }

    private <T> T find(Class<T> type, Predicate<T> ok) {
        for (Message m : got)
            if (m.what == 2 && type.isInstance(m.obj) && ok.test(type.cast(m.obj))) return type.cast(m.obj);
        return null;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. Each round first runs whatever the link posted to
        // the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}

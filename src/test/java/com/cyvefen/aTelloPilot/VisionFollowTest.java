package com.cyvefen.aTelloPilot;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.media.Image;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.cyvefen.sim.DroneStandIn;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.video.VideoDecoder;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import georegression.struct.shapes.Quadrilateral_F64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

/** Object and face follow in the flight screen: decoded frames reach the tracker, which flies the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisionFollowTest {
    private static final int W = 960, H = 720;
    private DroneStandIn drone;
    private ActivityController<ActivityMultiWiiController> screen;
    private ActivityMultiWiiController flight;
    private GraphicOverlay overlay;
    private float sx, sy; // overlay view pixels per frame pixel

    @Before
    public void open() throws Exception {
        drone = new DroneStandIn(0);
        WiFiConApp app = (WiFiConApp) RuntimeEnvironment.getApplication();
        app.getConfig().flagV = true; // Settings: video processing
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO);
        screen = FlightScreenTest.fly(drone);
        flight = screen.get();
        overlay = flight.findViewById(R.id.overlayFlight);
        until(() -> ReflectionHelpers.getField(flight.findViewById(R.id.videoView), "player") != null);
        flight.onInputState(0.5f, 0, 0, 0, 0); // the pilot holds roll right
    }

    @After
    public void close() throws Exception {
        FaceDetector.setDetectedFaces(new SparseArray<>());
        screen.pause().stop().destroy();
        Thread.sleep(250);
        drone.close();
    }

    /** A box drawn round the pattern follows it 64 px right and 32 px down; the drone yaws right, the pilot keeps roll. */
    @Test
    public void objectFollowMovesBoxAndYaws() throws Exception {
        TrackingController tracker = followPattern();
        Quadrilateral_F64 box = ReflectionHelpers.getField(area(tracker), "area");
        assertEquals(400 + 64, box.getA().x, 8);
        assertEquals(280 + 32, box.getA().y, 8);
        assertEquals(0.5, drone.rollStick, 0.01);
    }

    /** Sticks as the flag bits say; the target is lost after 62 frames in a row without it: label, sticks centred. */
    @Test
    public void lostTargetAfter62Misses() throws Exception {
        TrackingController tracker = followPattern();
        BlockingQueue<?> queue = ReflectionHelpers.getField(ReflectionHelpers.getField(tracker, "trackingThread"), "frameQueue");
        Image empty = pattern(W, 0);
        for (int i = 0; i <= 62; i++) { // each frame is taken before the next comes, so none is dropped
            while (!queue.isEmpty()) Thread.sleep(1);
            Thread.sleep(i == 0 || i >= 61 ? 300 : 20);
            assertEquals(i < 62, tracker.isRunning());
            if (i < 62) frame(empty);
        }
        assertEquals("MISSING", ReflectionHelpers.getField(area(tracker), "state").toString());
        until(() -> Math.abs(drone.yawStick) < 0.01 && Math.abs(drone.rollStick) < 0.01);
    }

    /** A face handed to the detector is tapped, locks, and moving right turns the drone right. */
    @Test
    public void faceFollowLocksAndYaws() throws Exception {
        mode(R.id.imageFace);
        Image frame = pattern(0, 0);
        face(400, 300);
        until(() -> { // the face's box on the overlay
            frame(frame);
            synchronized (ReflectionHelpers.getField(overlay, "lock")) {
                return ((java.util.List<?>) ReflectionHelpers.getField(overlay, "graphics")).stream().anyMatch(g ->
                        g.getClass().getSimpleName().equals("FaceLockOverlay") && ReflectionHelpers.getField(g, "face") != null);
            }
        });
        draw();
        touch(MotionEvent.ACTION_DOWN, 450, 360);
        face(460, 300);
        until(() -> {
            frame(frame);
            return drone.yawStick > 0.02;
        });
        assertTrue(((ImageToggle) ReflectionHelpers.getField(flight, "autopilotButton")).isChecked());
        assertEquals(0.5, drone.rollStick, 0.01);
    }

    /** Picks object follow, drags a box round the pattern and taps go; the pattern then moves until the drone yaws. */
    private TrackingController followPattern() throws Exception {
        mode(R.id.imageObject);
        TrackingController tracker = ReflectionHelpers.getField(flight, "tracker");
        Image before = pattern(0, 0), after = pattern(64, 32);
        frame(before);
        draw();
        touch(MotionEvent.ACTION_DOWN, 400, 280);
        touch(MotionEvent.ACTION_MOVE, 480, 360);
        touch(MotionEvent.ACTION_UP, 560, 440);
        draw();
        touch(MotionEvent.ACTION_DOWN, 570, 290); // on the go label at the box's top right
        frame(before);
        Thread.sleep(500);
        assertFalse(drone.yawStick > 0.02);
        until(() -> {
            frame(after);
            return drone.yawStick > 0.02;
        });
        return tracker;
    }

    private static Object area(TrackingController tracker) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(tracker, "trackingThread"), "overlay");
    }

    private void mode(int view) {
        flight.findViewById(R.id.buttonAutopilot).performClick();
        ShadowDialog.getLatestDialog().findViewById(view).performClick();
        run(300);
    }

    /** A decoded frame as the decoder hands it to the video view. */
    private void frame(Image image) {
        VideoDecoder.FrameListener decoded = ReflectionHelpers.getField(
                ReflectionHelpers.getField(flight.findViewById(R.id.videoView), "player"), "listener");
        decoded.onFrame(image);
    }

    private static void face(int x, int y) {
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(5, new Face(x, y, 100, 120));
        FaceDetector.setDetectedFaces(faces);
    }

    /** Draws the overlay as the screen would, which sets its scale from the frame size. */
    private void draw() {
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        sx = overlay.getWidth() / (float) W;
        sy = overlay.getHeight() / (float) H;
    }

    /** A touch at a point of the frame. */
    private void touch(int action, float x, float y) {
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * sx, y * sy, 0));
    }

    /** A photo of 60 black and white squares in 160 x 160 px from (400 + dx, 280 + dy), as the Y plane of a frame. */
    private static Image pattern(int dx, int dy) {
        Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        Random random = new Random(3);
        for (int i = 0; i < 60; i++) {
            paint.setColor(random.nextBoolean() ? Color.WHITE : Color.BLACK);
            int x = 400 + dx + random.nextInt(140), y = 280 + dy + random.nextInt(140);
            canvas.drawRect(x, y, x + 20, y + 20, paint);
        }
        int[] pixels = new int[W * H];
        photo.getPixels(pixels, 0, W, 0, 0, W, H);
        byte[] luma = new byte[W * H];
        for (int i = 0; i < luma.length; i++) luma[i] = (byte) Color.green(pixels[i]);
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return W; }
            public int getHeight() { return H; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() { }
            public Plane[] getPlanes() {
                return new Plane[] {new Plane() {
                    public int getRowStride() { return W; }
                    public int getPixelStride() { return 1; }
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap(luma); }
                }};
            }
        };
    }

    private static void run(int ms) {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            run(20);
        assertTrue(done.getAsBoolean());
    }
}

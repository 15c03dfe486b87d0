/*
 * Detects faces in camera frames on a background thread and turns the locked face's position into
 * flight commands. processFrame copies each image into a shared buffer under lock and signals
 * frameReady. DetectionThread takes its own copy and feeds it to a Mobile Vision FaceDetector,
 * whose MultiProcessor creates one FaceTrackerItem per face, each driving a FaceLockOverlay. The
 * overlays report back through FrameListener: onFace updates the lock state guarded by faceLock
 * and sets PID targets, and onPose runs the PID update that AxisController sends to the listener.
 * Construct with an overlay, call start once, push frames, then call stop.
 */
package com.cyvefen.d.tracking;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.Image;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.utils.AppLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FaceTracker extends TrackingController {

    /**
     * Guards currentFrame and the shared buffer between processFrame and the detection thread;
     * frameReady is its condition.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Copy target for camera planes, filled by FrameBuffer's constructor and reallocated only when
     * the needed capacity changes.
     */
    private ByteBuffer buffer = null;

    /**
     * Consumer loop: waits for a signalled frame, copies it, reconciles the locked face with the
     * live trackers, then hands the frame to the detector.
     */
    class DetectionThread extends Thread {

        private FaceDetector detector;
        private volatile boolean running;
        private FaceTrackerItem currentItem = null;
        private boolean enabled;

        public DetectionThread() {

            running = true;
            enabled = false;
        }

        /**
         * Builds the detector lazily if none exists yet; returns false when none could be built,
         * otherwise whether it is operational.
         */
        public boolean isReady() {
            if (detector == null) {
                detector = newFaceDetector();
            }
            if (detector != null) {
                return detector.isOperational();
            }
            return false;
        }

        public void enable() {
            enabled = true;
        }

        /**
         * Removes every tracker's overlay from the screen; the trackers themselves stay in the
         * list until the detector reports them done.
         */
        public void disable() {

            synchronized (trackers) {
                for(FaceTrackerItem item:trackers) {
                    item.detach();
                }
            }

            enabled = false;
        }

        /**
         * Stops the loop through both the running flag and an interrupt, which also breaks a
         * pending await; waits at most 300 ms for the thread to end.
         */
        public void shutdown() {
            running = false;
            interrupt();
            try {
                join(300);
            } catch (InterruptedException ex) {
                AppLogger.logError(ex.toString());
            }
        }

        @Override
        public void run() {

            Thread.currentThread().setName("FDThread");

            int lastWidth = 0, lastHeight = 0;
            int stride = 0;
            int lastId = -1;
            int trackId = -1;
            // this thread's copy of the frame: processFrame refills the shared buffer meanwhile
            ByteBuffer pixels = null;

            while (!Thread.currentThread().isInterrupted() && running) {

                lock.lock();
                FrameBuffer data = null;
                try {
                    // Blocks until processFrame signals; a signal sent while this thread is busy
                    // detecting is not kept, so that frame is skipped and the next signalled one
                    // is taken.
                    frameReady.await();

                    data = currentFrame;
                    if (data != null) {
                        ByteBuffer shared = data.getData();
                        // The private copy matches the shared buffer's capacity and directness and
                        // is reallocated only when that capacity changes.
                        if (pixels == null || pixels.capacity() != shared.capacity())
                            pixels = shared.isDirect() ? ByteBuffer.allocateDirect(shared.capacity()) : ByteBuffer.allocate(shared.capacity());
                        ((Buffer) pixels).clear();
                        pixels.put(shared.duplicate());
                        ((Buffer) pixels).rewind();
                    }

                } catch (InterruptedException ex) {
                    // Released here because the break skips the normal unlock below.
                    lock.unlock();
                    AppLogger.logError(ex.toString());
                    break;
                }
                lock.unlock();

                if (data != null) {

                    // Recreate the detector whenever the frame size changes
                    if (data.width() != lastWidth || data.height() != lastHeight) {
                        // The old detector is released before a new one with a fresh
                        // MultiProcessor replaces it. The first frame always takes this path
                        // because the last size starts at 0; the row stride becomes the width
                        // given to the detector, and the overlay gets the new dimensions.
                        if (detector != null) {
                            detector.release();
                        }
                        detector = newFaceDetector();
                        MultiProcessor<Face> processor = new MultiProcessor.Builder<>(new TrackerFactory()).build();
                        detector.setProcessor(processor);

                        lastWidth = data.width();
                        lastHeight = data.height();
                        stride = data.rowStride();

                        getOverlay().setDimensions(lastWidth, lastHeight);
                    }

                    synchronized (faceLock) {

                        // Start from the stored lock; if its tracker is gone, fall back to the
                        // first tracker and classify by how many remain.
                        trackId = trackedId;

                        FaceTrackerItem item = null;
                        for (FaceTrackerItem ii : trackers) {
                            if (ii.trackId() == trackedId) {
                                item = ii;
                                break;
                            }
                        }
                        // Both flags stay false when the locked face is still present or no
                        // tracker exists, leaving the lock as it was. With trackers 3 and 5 and a
                        // stored lock on 7, multi is set and every overlay is unlocked.
                        boolean single = false, multi = false;
                        if (item == null) {
                            item = trackers.size() > 0 ? trackers.getFirst() : null;
                            single = trackers.size() == 1;
                            multi = trackers.size() > 1;
                        }

                        if (single) {
                            // The locked face was lost but one face remains: move the lock to it
                            if (trackedId != -1 && item != null) {
                                trackId = item.trackId();
                                if (trackId != lastId) {
                                    AppLogger.logDebug("waslocked - alt face :%d", trackId);
                                    item.applyLock(true, faceCenter, faceScale);
                                }
                            }

                        } else if (multi) {
                            // With several faces and none holding the lock, the lock is dropped
                            // and every overlay is shown unlocked.
                            trackedId = -1;
                            faceCenter.set(0, 0);
                            faceScale = 0;
                            synchronized (trackers) {
                                for (FaceTrackerItem ll : trackers) {
                                    ll.applyLock(false, faceCenter, faceScale);
                                }
                            }
                        }
                    }

                    // setFocus is called only when the lock moved to a different id, so later
                    // frames of the same face don't repeat it.
                    if (trackId >= 0 && trackId != lastId) {
                        detector.setFocus(trackId);
                        AppLogger.logDebug("locked face ID:%d", trackId);
                            lastId = trackId;
                    }

                    // The frame uses the stride as width, the frame height and NV21 layout over
                    // this thread's copy.
                    Frame tmp = new Frame.Builder().setImageData(pixels, stride, lastHeight, ImageFormat.NV21).build();
                    if (detector != null) {
                        detector.receiveFrame(tmp);
                    }
                }
            }

            // Reached after shutdown or interruption; the detector is released from this thread.
            if (detector != null) {
                detector.release();
            }
            AppLogger.logDebug("FDThread finished");
        }
    }

    /**
     * Latest frame from processFrame, or null; read by the detection thread under lock.
     */
    private FrameBuffer currentFrame;

    private class FrameBuffer {

        private int width = 0;
        private int height = 0;
        private int rowStride = 0;

        /**
         * Copies plane 0 into the shared buffer, sized to the larger of the plane's capacity and
         * rowStride times height; stride 1280 and height 720 need 921600 bytes. If the image is
         * null or its planes can't be read, width stays 0, which processFrame treats as no frame.
         */
        public FrameBuffer(Image image) {
            ByteBuffer data = null;

            if (image != null) {
                try {
                    data = image.getPlanes()[0].getBuffer().asReadOnlyBuffer();
                    width = image.getWidth();
                    height = image.getHeight();
                    rowStride = image.getPlanes()[0].getRowStride();
                } catch (IllegalStateException ex) {
                    AppLogger.logError(ex.toString());
                }
                if (data != null) {
                    int capacity = data.capacity();
                    if (rowStride * height > capacity) {
                        capacity = rowStride * height;
                    }
                    if (buffer == null || buffer.capacity() != capacity) {
                        buffer = data.isDirect() ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
                    }
                    ((Buffer) buffer).clear();
                    buffer.put(data);
                    ((Buffer) buffer).rewind();
                }
            }
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int rowStride() {
            return rowStride;
        }

        public ByteBuffer getData() {
            return buffer;
        }
    }

    /**
     * Per-face tracker made by the MultiProcessor; it owns one FaceLockOverlay and passes the
     * detector's lifecycle calls on to it.
     */
    private class FaceTrackerItem extends Tracker<Face> {

        private GraphicOverlay overlay;
        private FaceLockOverlay lockOverlay;

        FaceTrackerItem(GraphicOverlay overlay) {
            this.overlay = overlay;

            lockOverlay = new FaceLockOverlay(overlay, frameListener);
        }

        public void detach() {
            overlay.remove(lockOverlay);
        }

        public void assign(int id, Face face) {

            lockOverlay.setTrackId(id, face);
            overlay.add(lockOverlay);
        }

        /**
         * Position updates are ignored while detection is switched off.
         */
        public void refresh(Detector.Detections<Face> detections, Face face) {
            if (detecting == false) {
                return;
            }
            lockOverlay.trackFace(face, overlay.getDimensionWidth(), overlay.getDimensionHeight());
        }

        public void applyLock(boolean hasLock, PointF facePosture, float size) {
            lockOverlay.setLock(hasLock, facePosture, size);
        }

        public int trackId() {
            return lockOverlay.getTrackId();
        }

        /**
         * When the detector drops the face, the overlay is unlocked, the item leaves the tracker
         * list and its overlay is removed.
         */
        @Override
        public void onDone() {
            AppLogger.logDebug("Done");
            lockOverlay.unlock();
                synchronized (trackers) {
                    trackers.remove(this);
                }
            overlay.remove(lockOverlay);
        }

        @Override
        public void onNewItem(int id, Face face) {
            assign(id, face);
        }

        @Override
        public void onMissing(Detector.Detections<Face> detections) {

        }

        @Override
        public void onUpdate(Detector.Detections<Face> detections, Face face) {
            refresh(detections, face);
        }
    }

    /**
     * Callbacks from FaceLockOverlay: onFace reports a face's position, size and presence, and
     * onPose reports the errors and vector used for the yaw command.
     */
    public interface FrameListener {
        void onPose(int id, float yawError, float pitchError, float depthError, float vx, float vy, float vz);
        void onFace(int id, float nx, float ny, float ns, boolean hasFace);
    }

    private class TrackerFactory implements MultiProcessor.Factory<Face> {

        /**
         * Each new face gets an item that is registered in trackers before the detector calls it.
         */
        public Tracker<Face> createTracker(Face face) {
            FaceTrackerItem tracker = new FaceTrackerItem(getOverlay());
            synchronized (trackers) {
                    trackers.add(tracker);
            }

            return tracker;
        }

        @Override
        public Tracker<Face> create(Face face) {
            return createTracker(face);
        }
    }

    /**
     * Live trackers in creation order; the first entry is the fallback when the locked face
     * disappears.
     */
    private LinkedList<FaceTrackerItem> trackers = new LinkedList<>();

    /**
     * Four PID loops, one per flight axis, whose targets come from onFace and whose outputs are
     * computed in onPose.
     */
    private class AxisController {

        private PidController horizontal;
        private PidController vertical;
        private PidController depth;
        private PidController rotation;
        private boolean enabled;

        public AxisController() {
            horizontal = new PidController("HORI", 1.0, 0.3, 0.7);
            vertical =   new PidController("VERT", 4.0, 0.5, 0.2);
            depth =      new PidController("DIST", 3.0, 0.5, 0.2);
            rotation =   new PidController("YAW", true, 6.0, 0.5, 0.2);
        }

        /**
         * Index 1 gives the vertical loop and 2 the depth loop; any index other than 0, 1 or 2
         * gives null, and the horizontal loop is never returned.
         */
        public PidController getAxis(int axis) {
            // The horizontal axis is served by the yaw controller
            switch (axis) {
                case 0:
                    return rotation;
                case 1:
                    return vertical;
                case 2:
                    return depth;
            }
            return null;
        }

        public void reset() {
            horizontal.reset();
            vertical.reset();
            depth.reset();
            rotation.reset();
        }

        /**
         * Enabling resets all four loops, and the listener hears every call even when the flag is
         * unchanged; onFace calls this on each report.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (enabled) {
                reset();
            }
            if (getListener() != null) {
                getListener().onTrackingChanged(enabled);
            }
        }

        public void feed(float[] params) {
            horizontal.setTarget(params[0]);
            vertical.setTarget(params[1]);
            depth.setTarget(params[2]);
            rotation.setTarget(params[3]);
        }

        /**
         * Updates each loop with the measured values against the targets set by feed, then scales
         * them: horizontal, vertical and depth divide by 1000 and yaw by 360, each clamped to
         * -1..1 with its own deadband. A yaw output of 90 becomes 0.25 before clamping and is then
         * negated; roll and throttle are negated before clamping.
         */
        public void sendMove(float[] params) {

            float valX = (float)horizontal.update(params[0]);
            float valY = (float)vertical.update(params[1]);
            float valZ = (float)depth.update(params[2]);
            float valR = (float)rotation.update(params[3]);

            float roll = clampWithDeadband(-(valX/1000.0f), -1.0f, 1.0f, 0.10f);
            float throttle = clampWithDeadband(-(valY/1000.0f), -1.0f, 1.0f, 0.05f);
            float pitch = clampWithDeadband(valZ/1000.0f, -1.0f, 1.0f, 0.02f);
            float yaw = -clampWithDeadband(valR/360.0f, -1.0f, 1.0f, 0.02f);

            AppLogger.logDebug("xxxx_move: (%6.2f, %6.2f, %6.2f, %6.2f) out=(%6.2f, %6.2f, %6.2f, %6.2f) rtpy=(%6.2f, %6.2f, %6.2f, %6.2f)", params[0],  params[1], params[2], params[3], valX, valY, valZ, valR, roll, throttle, pitch, yaw);

            // Mode 1 steers with yaw and sends roll 0; any other mode sends roll and yaw 0.
            if (getListener() != null) {
                if (getMode() == 1) {
                    getListener().onTrackingUpdate(0, pitch, yaw, throttle, 14);
                } else {
                    getListener().onTrackingUpdate(roll, pitch, 0, throttle, 11);
                }
            }

        }

        public boolean isEnabled() {
            return enabled;
        }

    }

    private AxisController controller;
    private DetectionThread detectThread;

    /**
     * Guards the detecting flag read by processFrame and changed by setRunning.
     */
    private Object runLock = new Object();
    private boolean detecting = false;

    private FrameListener frameListener = null;

    /**
     * Lock state: the locked face's centre, size and id, where -1 means no lock; shared by the
     * detection thread and onFace under faceLock.
     */
    private PointF faceCenter = new PointF();
    private float faceScale = 0f;
    private int trackedId = -1;
    private Object faceLock = new Object();


    private Condition frameReady = lock.newCondition();

    /**
     * Acts only on a change: turning on enables the thread, and turning off detaches overlays and
     * drops the lock.
     */
    private void setRunning(boolean detecting) {

        synchronized (runLock) {

            if (this.detecting == false && detecting) {
                detectThread.enable();
            } else if (this.detecting && detecting == false) {
                detectThread.disable();

                synchronized (faceLock) {
                    faceScale = 0f;
                    faceCenter.set(0,0);
                    trackedId = -1;
                }
            }

            this.detecting = detecting;
        }
    }

    public FaceTracker(WiFiConApp app) {
        super(app);
    }

    public FaceTracker(WiFiConApp app, GraphicOverlay overlay, TrackingListener listener) {
        super(app, overlay, listener);

        controller = new AxisController();

        frameListener = new FrameListener() {

            private float[] values = new float[6];

            @Override
            public void onPose(int id, float yawError, float pitchError, float depthError, float vx, float vy, float vz) {
                if (controller != null) {
                    // Yaw angle derived from the pose vector, mirrored around +/-PI
                    float radian = (float)Math.atan2(vx,  vz-(overlay.getDimensionHeight() * 2.0f));
                    float rot = (float) ((radian > 0 ? Math.PI : -Math.PI) - radian);

                    // values[3], in degrees, is the measured yaw; sendMove compares each slot with
                    // the targets from feed.
                    values[0] = yawError;
                    values[1] = pitchError;
                    values[2] = depthError;
                    values[3] = (float) Math.toDegrees(rot);
                    controller.sendMove(values);
                }
            }

            @Override
            public void onFace(int id, float nx, float ny, float ns, boolean hasFace) {
                float xx = nx;
                float yy = ny;
                float area = ns;

                synchronized (faceLock) {
                    // id -1 without a face clears the lock; any other id without a face leaves the
                    // stored lock untouched.
                    if (id == -1 && hasFace == false) { // lock off
                        faceScale = 0f;
                        faceCenter.set(0,0);
                        trackedId = -1;
                    } else if (hasFace) {
                        faceScale = ns;
                        faceCenter.set(xx, yy);
                        trackedId = id;
                    }
                }
                if (controller != null) {
                    values[0] = xx;
                    values[1] = yy;
                    values[2] = area;
                    // The yaw target is 0, so the rotation loop drives the measured angle toward
                    // zero.
                    values[3] = 0;

                    controller.setEnabled(hasFace);
                    if (hasFace) {
                        controller.feed(values);
                    }
                }
            }
        };

        detectThread = new DetectionThread();
    }

    @Override
    public PidController getController(int axis) {
        return controller.getAxis(axis);
    }

    /**
     * The thread starts only when an overlay exists, and a Thread can be started once, so start
     * serves a single run per instance.
     */
    @Override
    public void start() {
        super.start();

        if (detectThread != null && getOverlay() != null) {
            detectThread.start();
            setRunning(true);
        }
    }

    @Override
    public void processFrame(Image image) {

        synchronized (runLock) {
            if (detecting == false) {
                return;
            }
        }

        lock.lock();
        currentFrame = new FrameBuffer(image);
        if (currentFrame.width() != 0) {
            frameReady.signal();
        } else {
            currentFrame = null;
        }
        lock.unlock();
    }

    /**
     * Detection is switched off first, detaching overlays and dropping the lock, then the thread
     * is shut down.
     */
    @Override
    public void stop() {
        super.stop();
        if (detectThread != null) {
            setRunning(false);
            detectThread.shutdown();
        }
    }

    /**
     * True only when the base tracker runs, the detector is operational and a present face has
     * enabled the controller; isReady may build the detector as a side effect.
     */
    @Override
    public boolean isRunning() {
        return detectThread != null && super.isRunning() && detectThread.isReady() && controller.isEnabled();
    }

    /**
     * Fast mode with no landmark or classification work.
     */
    public FaceDetector newFaceDetector() {

        FaceDetector.Builder builder = new FaceDetector.Builder(getApp());
        builder.setClassificationType(FaceDetector.NO_CLASSIFICATIONS);
        builder.setLandmarkType(FaceDetector.NO_LANDMARKS);
        builder.setMode(FaceDetector.FAST_MODE);
        return builder.build();
    }


}

/*
 * Takes a panorama by turning the drone in equal yaw steps and photographing at each heading.
 * Telemetry drives a state machine. The first update fixes the starting attitude and asks the
 * listener for a photo. The controller then waits until onFlightData reports the saved image,
 * renames it and adds its thumbnail, and only then advances the yaw target and lets the attitude
 * tracker turn the drone. handleEvent must set the shot count before start, because start passes
 * it to the strip overlay and the yaw step is derived from it.
 */
package com.cyvefen.flight.panorama;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.drone.Command;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.utils.AppLogger;

import java.io.File;

public class PanoramaController extends TrackingController {

    private String outputPrefix;
    private int shotIndex;
    private Tracker2 attitudeHelper = new Tracker2();

    private PanoramaOverlay stripOverlay;

    private enum PanoramaState {IDLE, START, YAWING, PHOTO, PHOTO_WAITING, PHOTO_DONE, COMPLETE}

    private PanoramaState state = PanoramaState.IDLE;
    /**
     * Guards the hand-off between onTelemetry entering PHOTO_WAITING and onFlightData moving it on
     * to PHOTO_DONE.
     */
    private Object lock = new Object();
    private int totalShots;
    private int yawStep;
    private Body targetAttitude = new Body();

    public PanoramaController(WiFiConApp app, GraphicOverlay overlay, TrackingListener listener) {
        super(app, overlay, listener);

        stripOverlay = new PanoramaOverlay(overlay);
    }

    @Override
    public int handleEvent(int event, Object o) {
        boolean eventHandled = false;

        switch (event) {
            case 1:
                totalShots = (int) o;
                // Integer division: 8 shots give 45 degrees, and 7 give 51, so the steps add up to
                // less than 360. Zero shots throw ArithmeticException.
                yawStep = 360 / totalShots;
                eventHandled = true;
                break;
        }

        return eventHandled ? 1 : 0;
    }

    @Override
    public PidController getController(int control) {
        return attitudeHelper.getGain(control);
    }

    @Override
    public void start() {
        super.start();

        getOverlay().add(stripOverlay);
        state = PanoramaState.START;
        shotIndex = 0;
        // Every photo of this run shares a prefix built from the start time, and each shot adds
        // _pano_ and a two-digit index to it.
        String timeStamp = AppLogger.formatDate("yyyy-MM-dd_HHmm", System.currentTimeMillis());
        outputPrefix = getApp().getPhotoFile(timeStamp);
        stripOverlay.setShotCount(totalShots);

        setRunning(true);
    }

    @Override
    public void processFrame(Image image) {

    }

    @Override
    public void onTelemetry(Body state) {
        attitudeHelper.setState(state);

        switch (this.state) {
            case START:
                targetAttitude.copyFrom(state);
                this.state = PanoramaState.PHOTO;
                // falls through to take the first photo right away
            case PHOTO:
                if (getListener() != null) {
                    AppLogger.logInfo("photo %f", state.getHeading());
                    // Event 1 asks the listener to take a photo, and the state then waits for
                    // onFlightData.
                    getListener().onEvent(1, 0);
                }
                synchronized (lock) {
                    this.state=PanoramaState.PHOTO_WAITING;
                }
                break;

            case PHOTO_DONE:
                shotIndex ++;
                if (shotIndex == totalShots) {
                    setRunning(false);
                    this.state = PanoramaState.COMPLETE;
                } else {
                    // Advances the target heading by one step and wraps it into ±180; for example,
                    // 170 plus 45 gives -145.
                    targetAttitude.getOrientation().z = Vector3.wrapDegrees180(targetAttitude.getOrientation().z + yawStep);
                    attitudeHelper.trackFor(targetAttitude, 20f / (float)totalShots);
                    this.state = PanoramaState.YAWING;
                }
                break;
            case YAWING:
                AppLogger.logDebug("yawing %f => %f", state.getHeading(), targetAttitude.getHeading());
                // A new photo is only requested once the heading is within 2 degrees of the target
                // and the tracker's yaw-limit check also passes.
                if (Pose.headingDifference(targetAttitude, state) < 2f) {
                    if (attitudeHelper.isWithinYawLimit(0.5f, 2f)) {
                        this.state = PanoramaState.PHOTO;
                    }
                }
                break;
        }
    }

    @Override
    public void onFlightData(Command cmd) {
        // Type 19 with index 4 carries the path of a saved photo. The file is renamed with the
        // current zero-based shot index, so the third shot becomes prefix_pano_02.jpg, and the new
        // path is written back into the command.
        if (cmd.getType() == 19) {
            Command.IndexedCommand fcmd = (Command.IndexedCommand) cmd;
            if (fcmd.index == 4) {
                String sourceFile = (String)fcmd.data;
                String targetFile = outputPrefix + String.format("_pano_%02d.jpg", shotIndex);
                File source = new File(sourceFile);
                File target = new File(targetFile);
                source.renameTo(target);
                stripOverlay.addThumbnail(targetFile);
                fcmd.data = targetFile;
                AppLogger.logInfo("photo done !! : %s", targetFile);

                synchronized (lock) {
                    // Only a photo that arrives while waiting advances the sequence. Otherwise the
                    // file is still renamed, but the state stays put.
                    if (this.state == PanoramaState.PHOTO_WAITING) {
                        this.state = PanoramaState.PHOTO_DONE;
                    }
                }
            }
        }
    }

    public void setRunning(boolean running) {
        if (running) {
            attitudeHelper.start(getListener(), getClass().getSimpleName());
        } else {
            attitudeHelper.stop();
        }
        if (getListener() != null) {
            getListener().onTrackingChanged(running);
        }
    }

    @Override
    public void stop() {
        super.stop();
        setRunning(false);

        if (stripOverlay != null) {
            getOverlay().remove(stripOverlay);
        }
    }

    @Override
    public boolean supportsTracking() {
        // Reports tracking support only after every shot has been taken.
        return this.state == PanoramaState.COMPLETE;
    }
}

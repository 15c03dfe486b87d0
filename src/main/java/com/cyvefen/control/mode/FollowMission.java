/*
 * Flies the drone toward a point touched on a FlightPathOverlay map, using a Tracker2 as
 * navigator. handleEvent 1 must hand over the overlay first; until then all telemetry is ignored.
 * Each telemetry sample goes to the navigator, and a pending touch target becomes a tracked pose,
 * which activates the navigator on the first target. Camera frames are not used.
 */
package com.cyvefen.control.mode;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.flight.map.FlightPathOverlay;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.Vector32;

public class FollowMission extends TrackingController {
    private FlightPathOverlay tracker;
    private Tracker2 navigator = new Tracker2();
    /**
     * Whether the navigator runs; changed only through setActive, which a touch target triggers,
     * not start.
     */
    private boolean active = false;

    public FollowMission(WiFiConApp app, GraphicOverlay overlay, TrackingListener listener) {
        super(app, overlay, listener);
    }

    @Override
    public int handleEvent(int eid, Object data) {
        switch (eid) {
            case 1:
                this.tracker = (FlightPathOverlay) data;
                break;

            case 2:
                boolean mode = (Boolean) data;
                // If the overlay has not arrived yet, the mode is dropped but the event still
                // reports 1 as handled.
                if (tracker != null) {
                    tracker.setTouchEnabled(mode);
                }

                return 1;
        }

        return 0;
    }

    @Override
    public PidController getController(int u) {
        return navigator.getGain(u);
    }

    @Override
    public void start() {
        super.start();
        navigator.resetGains();
    }

    @Override
    public void processFrame(Image image) {

    }

    @Override
    public void onTelemetry(Body telemetry) {
        if (tracker == null) {
            return;
        }

        navigator.setState(telemetry);
        Vector32 target = tracker.getTouchTarget();
        if (target != null) {
            // The target keeps the drone's current orientation and elevation, so only the
            // horizontal position changes.
            Pose poi = new Pose(target);
            poi.getOrientation().assign(telemetry.getOrientation());
            poi.setElevation(telemetry.getElevation());

            navigator.track(poi);

            // Runs on every sample that has a target, so gains restart each time the target is set
            // again.
            navigator.resetGains();
            if (!isActive()) {
                setActive(true);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            navigator.start(getListener(), getClass().getSimpleName());
        } else {
            navigator.stop();
        }

        if (getListener() != null) {
            getListener().onTrackingChanged(active);
        }
    }

    @Override
    public void stop() {
        super.stop();
        setActive(false);
    }

    public boolean isActive() {
        return active;
    }
}

/*
 * Flies the drone back to a stored home point in phases driven by telemetry. handleEvent stores
 * home (event 1), and start resets the tracker and enters START. When home.z is nonzero, the drone
 * first climbs to the home altitude above its current position. It then tracks to home at its
 * current elevation and waits until close enough before returning to IDLE. Each tracking step gets
 * a time estimate from Tracker2.track, and phase checks are held off until that time has passed.
 */
package com.cyvefen.control.mode;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.utils.AppLogger;

public class ReturnHomeMode extends TrackingController {
    private Tracker2 controller = new Tracker2();
    private Vector32 home = new Vector32();
    private Pose trajectory;

    private boolean active = false;
    private long phaseEndMs = 0;

    private enum ReturnPhase {
        IDLE,
        START,
        ELEVATING,
        HOMING,
        CHECKING
    }
    /**
     * onTelemetry walks START, ELEVATING, HOMING, CHECKING and then IDLE, skipping ELEVATING when
     * home.z is 0.
     */
    private ReturnPhase phase = ReturnPhase.IDLE;

    public ReturnHomeMode(final WiFiConApp context, GraphicOverlay overlay, TrackingListener listener) {
        super(context, overlay, listener);
    }
    @Override
    public int handleEvent(int event, Object o) {
        int ret = 0;
        switch(event) {
            case 1: // new home position
                ret = 1;
                home.setFrom((Vector32) o);
                break;
        }
        return ret;
    }
    @Override
    public PidController getController(int i) {
        return controller.getGain(i);
    }

    @Override
    public void start() {
        super.start();
        phase = ReturnPhase.START;
        controller.reset();
        // Activation is skipped when already active, so a restart neither restarts the tracker nor
        // notifies the listener again.
        if(!isActive())
            setActive(true);
    }

    @Override
    public void processFrame(Image image) {
    }

    @Override
    public void onTelemetry(Body body) {
        // Update state with new data
        controller.setState(body);

        // State is still updated above, but phase checks wait until the tracker's estimate runs
        // out; an estimate of 2.5 s delays the next check by 2500 ms.
        if(System.currentTimeMillis() < phaseEndMs)
            return;

        switch (phase) {
            case START: {
                if(home.z!=0) {
                    phase = ReturnPhase.ELEVATING;
                    trajectory = new Pose(new Vector32(body.getX(), body.getY(), home.z), body.getHeading());
                    float estSec = controller.track(trajectory);
                    phaseEndMs = System.currentTimeMillis() + (int)(estSec*1000f);
                    AppLogger.logError("elevating start !!");
                } else {
                    phase = ReturnPhase.HOMING;
                }
                break;
            }
            case ELEVATING: {
                float distance = Pose.distance3D(trajectory, body);
                // Arrival needs both the distance to the target under 0.3 and the tracker within
                // limits 0.5 and 0.3.
                if(distance < 0.3f && controller.isWithinLimits(0.5f, 0.3f)) {
                    phase = ReturnPhase.HOMING;
                    AppLogger.logError("elevating done !!");
                }
                break;
            }
            case HOMING: {
                phase = ReturnPhase.CHECKING;
                // Home's altitude is replaced by the current elevation, so the homing leg flies
                // level, and a later START uses this stored value unless handleEvent sets a new
                // home.
                home.z = body.getElevation();
                trajectory = new Pose(home, body.getHeading());
                float estSec = controller.track(trajectory);
                phaseEndMs = System.currentTimeMillis() + (int)(estSec*1000f);
                AppLogger.logError("go home !!");
                break;
            }
            case CHECKING: {
                float distance = Pose.distance3D(trajectory, body);
                if(distance < 0.3f && controller.isWithinLimits(0.5f, 0.3f)) {
                    phase = ReturnPhase.IDLE;
                    AppLogger.logError("arrived at home!!");
                }
                break;
            }
            case IDLE: {
                break;
            }
        }
    }
    public void setActive(boolean active) {
        this.active = active;
        if(this.active)
            controller.start(getListener(), this.getClass().getSimpleName());
        else
            controller.stop();
        if(getListener()!=null) getListener().onTrackingChanged(active);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void stop() {
        // The phase goes to IDLE first, so any telemetry that still arrives only updates the
        // tracker state.
        phase = ReturnPhase.IDLE;
        super.stop();
        setActive(false);
    }

}

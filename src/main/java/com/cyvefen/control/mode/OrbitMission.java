/*
 * Flies the drone in a circle around a set centre, as a state machine driven by telemetry. start
 * sets YAWING, which turns the drone in place to face the centre, or away from it for OUTER.
 * READY_TO_ORBIT waits for that heading, START_TO_ORBIT launches a velocity orbit on the
 * navigator, and a single orbit ends in COMPLETE once time and heading agree, while a looping
 * orbit runs until stopped. handleEvent and the state section of onTelemetry share this object's
 * monitor, so parameter changes restart the orbit between samples.
 */
package com.cyvefen.control.mode;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.FlaggedPose;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.TrackingConfig;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.utils.AppLogger;

import java.util.Locale;

public class OrbitMission extends TrackingController {
    private enum OrbitState {
        IDLE, YAWING, READY_TO_ORBIT, START_TO_ORBIT, ORBITING_ONCE, ORBITING_LOOP, COMPLETE
    }

    private Tracker2 navigator = new Tracker2();
    private TrackingConfig.Side orbitDirection = TrackingConfig.Side.INNER;

    private boolean loop = false;

    private float orbitRadius;
    private float orbitSpeed;
    private float yawInit;
    /**
     * Wall-clock millisecond time before which a single orbit cannot count as finished.
     */
    private long orbitDeadline;
    private boolean active = false;
    private OrbitState state = OrbitState.IDLE;
    private Vector32 orbitCenter = new Vector32();

    private HudOverlay overlaySubMission;
    private HudOverlay.HudItem infoOverlay;
    /**
     * The pose turned to before orbiting; its orientation z holds yawInit, against which a single
     * orbit's return to its start heading is also checked.
     */
    private FlaggedPose targetPoint;

    public OrbitMission(WiFiConApp app, GraphicOverlay overlay, TrackingListener listener) {
        super(app, overlay, listener);
        state = OrbitState.IDLE;
        targetPoint = new FlaggedPose();
        orbitDirection = TrackingConfig.Side.INNER;
        loop = false;
        overlaySubMission = new HudOverlay(overlay);
    }

    private void updateInfoText() {
        if (infoOverlay == null) {
            // Built once and reused; later calls only replace its text.
            infoOverlay = new HudOverlay.HudItem(Integer.MIN_VALUE, -160, null, false);
        }
        String speedText = getApp().getResources().getString(R.string.ap_poi_orbit_speed);
        String radiusText = getApp().getResources().getString(R.string.ap_poi_orbit_radius);
        // Two lines, speed above radius, each label padded to six characters and each value to one
        // decimal, e.g. 0.5 becomes " 0.5". The second argument is true when the orbit is not
        // looping.
        infoOverlay.setText(String.format(Locale.getDefault(), "%-6s %4.1f\n%-6s %4.1f", speedText, orbitSpeed, radiusText, orbitRadius), false == loop);
        overlaySubMission.addItem(infoOverlay);
    }

    @Override
    public int handleEvent(int eid, Object data) {
        synchronized (this) {
            switch (eid) {
                case 6:
                    // While active, a changed direction, radius, speed or loop setting sends the
                    // machine to START_TO_ORBIT, so the next sample starts a new orbit with it; a
                    // new centre from event 5 waits for the next orbit start.
                    orbitDirection = (TrackingConfig.Side) data;
                    if (isActive()) {
                        state = OrbitState.START_TO_ORBIT;
                    }

                    return 1;

                case 5:
                    orbitCenter.setFrom((Vector32) data);
                    return 1;

                case 3:
                    orbitRadius = (Float) data;
                    AppLogger.logFatal(", new radius, %6.2f", orbitRadius);
                    if (isActive()) {
                        state = OrbitState.START_TO_ORBIT;
                    }

                    updateInfoText();
                    return 1;

                case 1:
                    orbitSpeed = (Float) data;
                    AppLogger.logFatal(", new speed, %6.2f", orbitSpeed);
                    if (isActive()) {
                        state = OrbitState.START_TO_ORBIT;
                    }

                    updateInfoText();
                    return 1;

                case 7:
                    loop = (Boolean) data;
                    if (isActive()) {
                        state = OrbitState.START_TO_ORBIT;
                    }

                    updateInfoText();
                    return 1;
            }

            return 0;
        }

    }

    @Override
    public PidController getController(int u) {
        return navigator.getGain(u);
    }

    @Override
    public void start() {
        super.start();
        orbitDeadline = 0;
        state = OrbitState.YAWING;

        setActive(true);
        getOverlay().add(overlaySubMission);
    }

    @Override
    public void processFrame(Image image) {
    }

    @Override
    public void onTelemetry(Body telemetry) {
        // The navigator gets every sample, even in IDLE, before the monitor is taken.
        navigator.setState(telemetry);

        synchronized (this) {
            float time = 0;

            switch (state) {
                case IDLE:
                    return;

                case YAWING:
                    navigator.getState().assignFrom(telemetry);

                    // face the orbit centre (or away from it for the outer side)
                    float diffX = telemetry.getX() - orbitCenter.x;
                    float diffY = telemetry.getY() - orbitCenter.y;
                    yawInit = telemetry.getHeading();
                    // With the drone exactly on the centre no direction exists, so the current
                    // heading is kept. Example: drone at (2, 0), centre at the origin: atan2(2, 0)
                    // is 90 degrees, and INNER subtracts 180 to give -90.
                    if (diffX != 0 || diffY != 0) {
                        yawInit = (float) Math.atan2(diffX, diffY);
                        if (orbitDirection == TrackingConfig.Side.INNER) {
                            yawInit -= Math.PI;
                        }
                        yawInit = Vector3.wrapDegrees180((float) Math.toDegrees(yawInit));
                    }

                    AppLogger.logFatal(", orbit yawing radius=%6.2f, yawinit=%6.2f", orbitRadius, yawInit);

                    targetPoint.getPosition().setFrom(telemetry.getPosition());
                    targetPoint.getOrientation().z = yawInit;
                    long timePoint = System.currentTimeMillis();
                    // The position stays the current one, so this step only changes heading; the
                    // state advances without waiting here.
                    time = navigator.trackFor(targetPoint, 1.5f);

                    state = OrbitState.READY_TO_ORBIT;
                    return;
            }

            switch (state) {
                case READY_TO_ORBIT:
                    float yawDiff = Pose.headingDifference(targetPoint, telemetry);
                    // Until heading is within 2 degrees and the navigator's yaw limits hold, each
                    // sample returns here; once both hold, the same sample falls through and
                    // starts the orbit.
                    if ((yawDiff < 2.0f) && navigator.isWithinYawLimit(0.5f, 2.0f)) {
                        state = OrbitState.START_TO_ORBIT;
                    } else {
                        return;
                    }
            }

            if (state == OrbitState.START_TO_ORBIT) {
                time = 0;
                if (0 != orbitSpeed) {
                    // Expected lap time in seconds: circumference times 1.2 over speed. Example:
                    // radius 2, speed 0.5 gives 2 × 6.2831855 × 1.2 / 0.5 ≈ 30.16 s, and the
                    // deadline below lands 800 × 30.16 ≈ 24127 ms ahead. Zero speed leaves time 0,
                    // so the deadline is now.
                    time = orbitRadius * 6.2831855f * 1.2f / Math.abs(orbitSpeed);
                }

                navigator.startVelocityOrbit(orbitCenter, orbitRadius, orbitSpeed, telemetry.getHeading(), orbitDirection);
                orbitDeadline = System.currentTimeMillis() + (int) (800.0f * time);

                // ORBITING_LOOP has no further handling, so a looping orbit continues until stop
                // or a parameter change.
                state = loop ? OrbitState.ORBITING_LOOP : OrbitState.ORBITING_ONCE;
                AppLogger.logFatal(", orbiting radius=%6.2f, yawinit=%6.2f, eta=%6.2f", orbitRadius, yawInit, time);

                return;
            }

            if (state == OrbitState.ORBITING_ONCE) {
                long timePoint = System.currentTimeMillis();

                // A single orbit ends only after the deadline and once the heading is again within
                // 2 degrees of yawInit.
                if ((timePoint < orbitDeadline) || (false == Pose.headingDifference(targetPoint, telemetry) < 2.0f)) {
                    return;
                }

                state = OrbitState.COMPLETE;
                AppLogger.logFatal(", orbiting completed = %d (eta:%d)", timePoint, orbitDeadline);
                setActive(false);
                if (getListener() != null) {
                    // Completion deactivates the navigator before the listener gets event
                    // 0x40000000.
                    getListener().onEvent(0x40000000, null);
                }
            }
        }
    }

    @Override
    public Object getValue(int eid) {
        // Reads use their own ids: 4 gives the radius and 2 the speed, unlike the ids 3 and 1 that
        // handleEvent uses to set them.
        switch (eid) {
            case 4:
                return orbitRadius;

            case 2:
                return orbitSpeed;
        }

        return null;
    }

    @Override
    public synchronized boolean isRunning() {
        return super.isRunning() && isActive();
    }

    @Override
    public boolean supportsTracking() {
        // True only after a single orbit has completed; a looping orbit never reaches this state.
        return state == OrbitState.COMPLETE;
    }

    public void setActive(boolean active) {
        // Starts or stops the navigator with the listener and this class's simple name, then
        // reports the new state to the listener.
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
        // IDLE makes onTelemetry return at once until start sets YAWING again.
        state = OrbitState.IDLE;

        if (overlaySubMission != null) {
            getOverlay().remove(overlaySubMission);
        }
    }

    public boolean isActive() {
        return active;
    }
}

/*
 * Flies a loaded waypoint plan in order, as a state machine run on each telemetry sample. READY
 * flies to a waypoint at the current heading, START waits for arrival and turns to the waypoint
 * heading, and YAWING picks the action from its flags: orbit, a PanoramaController sub-mission, a
 * photo wait, or none; FINISH advances the index. The field lock guards the sub-mission, which
 * takes all telemetry and flight data while running; this object's monitor guards PHOTO_WAITING,
 * which onFlightData can cut short. handleEvent 1 should supply the grid before 2 loads the plan
 * through it.
 */
package com.cyvefen.control.mode;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.flight.panorama.PanoramaController;
import com.cyvefen.drone.Command;
import com.cyvefen.editor.GridOverlay;
import com.cyvefen.editor.RouteEditorOverlay;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Borders;
import com.cyvefen.geometry.FlaggedPose;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.TrackingConfig;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;

public class TargetSequenceMission extends TrackingController {
    private enum MissionState {
        IDLE, READY, START, YAWING, ORBITING, ORBITING_RETURN, PHOTO_WAITING, FINISH
    }

    private GridOverlay missionConfig;
    private RouteEditorOverlay missionPlan;
    /**
     * Index into the plan's waypoint list; when it reaches the list size the mission completes.
     */
    private int targetIndex;
    /**
     * Wall-clock millisecond time that every state after READY waits for before it is evaluated.
     */
    private long stateDeadline;
    /**
     * Carries the last nonzero waypoint elevation forward to waypoints whose elevation is 0;
     * starts at 1.0.
     */
    private float approachSpeed = 1.0f;
    private boolean active = false;
    private MissionState state = MissionState.IDLE;

    private Tracker2 navigator = new Tracker2();
    private FlaggedPose targetPoint = new FlaggedPose();
    private long photoStartTime = 0;

    private TrackingController subMission = null;
    /**
     * Guards subMission between onTelemetry, onFlightData, stop and halt.
     */
    private Object lock = new Object();

    public TargetSequenceMission(WiFiConApp app, GraphicOverlay overlay, TrackingListener listener) {
        super(app, overlay, listener);
    }

    @Override
    public int handleEvent(int eid, Object data) {
        switch (eid) {
            case 1:
                missionConfig = (GridOverlay) data;
                break;
            case 2:
                // Created once and reused by later loads, but stop drops it, so a load after stop
                // builds a new one.
                if (missionPlan == null) {
                    missionPlan = new RouteEditorOverlay(getOverlay());
                }

                missionPlan.setEnabled(false);
                // Uses the grid from event 1; a load before that passes null.
                missionPlan.setMapper(missionConfig);
                getOverlay().add(1, missionPlan);
                // The origin is the navigator's latest position at load time; READY adds its x and
                // y to each waypoint.
                missionPlan.setOrigin(navigator.getLatestState().getPosition());
                missionPlan.loadPath((String) data);
                break;

            case 4:
                if (missionPlan != null) {
                    if ((Boolean) data) {
                        getOverlay().add(missionPlan);
                    } else {
                        getOverlay().remove(missionPlan);
                    }
                }
                break;
        }

        // Every event reports 0, handled or not.
        return 0;
    }

    @Override
    public void onFlightData(Command command) {
        synchronized (lock) {
            // While a sub-mission runs it receives all flight data and this mission reacts to none
            // of it.
            if (subMission != null) {
                subMission.onFlightData(command);
                return;
            }
        }

        // Relies on type 19 commands being IndexedCommand instances.
        if (command.getType() == 19 && ((Command.IndexedCommand) command).index == 4) {
            synchronized (this) {
                if (state == MissionState.PHOTO_WAITING) {
                    // 사진 찍기 생략 대기를 중단하고 강제로 다음 미션으로 진행
                    state = MissionState.FINISH;
                }
            }
        }
    }

    @Override
    public PidController getController(int index) {
        return navigator.getGain(index);
    }

    @Override
    public void start() {
        super.start();
        navigator.reset();
        targetIndex = 0;
        state = MissionState.READY;
        targetPoint.reset();
    }

    @Override
    public void processFrame(Image image) {
    }

    @Override
    public void onTelemetry(Body telemetry) {
        navigator.setState(telemetry);
        synchronized (lock) {
            if (subMission != null) {
                subMission.onTelemetry(telemetry);

                // The sub-mission keeps control until its supportsTracking reports true; then it
                // is stopped, the navigator that was stopped for it is reset and restarted, and
                // FINISH advances to the next waypoint.
                if (!subMission.supportsTracking()) {
                    return;
                }

                subMission.stop();
                subMission = null;
                navigator.reset();
                navigator.start(getListener(), getClass().getSimpleName());
                state = MissionState.FINISH;
            }
        }

        if (missionPlan == null || state == MissionState.IDLE) {
            return;
        }

        // An empty plan completes on the first telemetry after start. Completion reports event
        // 0x40000000 and deactivates.
        if (targetIndex >= missionPlan.getWaypoints().size()) {
            AppLogger.logError("Mission Completed : %d/%d", targetIndex, missionPlan.getWaypoints().size());
            if (getListener() != null) {
                getListener().onEvent(0x40000000, null);
            }

            if (isActive()) {
                setActive(false);
            }

            state = MissionState.IDLE;
            return;
        }

        switch (state) {
            case READY:
                // A null waypoint leaves the state at READY, so the same index is retried on the
                // next sample.
                FlaggedPose pose = missionPlan.getWaypoints().get(targetIndex);
                if (pose == null) {
                    return;
                }

                targetPoint.copyFrom(pose);
                targetPoint.getPosition().x += missionPlan.getOrigin().x;
                targetPoint.getPosition().y += missionPlan.getOrigin().y;

                int action = targetPoint.getFlags();
                // Flag 0x10000000 resets the inherited approach speed to 1.0 and is reported to the
                // listener before flying.
                if (BitUtils.containsAll(action, 0x10000000)) {
                    approachSpeed = 1.0f;
                    if (getListener() != null) {
                        getListener().onEvent(action, null);
                    }
                }

                // Example: elevations 1.5, 0, 0 fly at 1.5, 1.5, 1.5; if the second also has flag
                // 0x10000000, approachSpeed is reset first, so the second and third fly at 1.0.
                if (targetPoint.getElevation() == 0) {
                    targetPoint.setElevation(approachSpeed);
                } else {
                    approachSpeed = targetPoint.getElevation();
                }

                AppLogger.logError("%3d / %3d TARGET x:%5.2f, y:%5.2f, z:%5.2f, yaw:%5.2f, action:%8x, param:%8x",
                        targetIndex, missionPlan.getWaypoints().size(), targetPoint.getX(), targetPoint.getY(), targetPoint.getElevation(), targetPoint.getHeading(),
                        targetPoint.getFlags(), targetPoint.getMode());

                // The approach keeps the drone's current heading, so turning to the waypoint
                // heading happens only after arrival, in START.
                Pose shadow =
                        new Pose(targetPoint.getPosition(), telemetry.getHeading());

                long timePoint;
                float eta;
                if (BitUtils.containsAll(action, 0x10000000)) {
                    timePoint = System.currentTimeMillis();
                    eta = navigator.trackFor(shadow, 3.0f);
                } else {
                    timePoint = System.currentTimeMillis();
                    eta = navigator.track(shadow);
                }

                // eta is in seconds; e.g. 2.5 puts the deadline 2500 ms ahead.
                stateDeadline = timePoint + (int) (eta * 1000);

                // Activation happens only at index 0 and only when inactive.
                if (targetIndex == 0 && !isActive()) {
                    setActive(true);
                }
                state = MissionState.START;
                return;
        }

        // Gates every state below, so arrival, turn, orbit, photo and finish checks all wait until
        // the current move's time has passed.
        if (System.currentTimeMillis() <= stateDeadline) {
            return;
        }

        switch (state) {
            case START:
                // Arrival needs a distance under 0.2 and the navigator's limits; until then each
                // sample returns and START is checked again.
                if ((Pose.distance3D(targetPoint, telemetry) < 0.2f)
                        && navigator.isWithinLimits(0.5f, 0.2f)) {
                    AppLogger.logError("arrived !!");
                    if (BitUtils.containsAll(targetPoint.getFlags(), 4)) {
                        if (new Borders.Border(targetPoint.getMode()).side == TrackingConfig.Side.OUTER) {
                            // outer : update yaw to watch inside, inner : opposit
                            targetPoint.getOrientation().subtractHeading(180.0f);
                        }
                    }

                    // Tracking the full targetPoint now adds its heading, turned by 180 for an
                    // OUTER orbit.
                    float time = navigator.track(targetPoint);
                    stateDeadline = System.currentTimeMillis() + (int) (time * 1000);
                    state = MissionState.YAWING;
                } else {
                    return;
                }
                break;

            case YAWING:
                float diff = Pose.distance3D(targetPoint, telemetry);
                float yawDiff = Pose.headingDifference(targetPoint, telemetry);

                // All four conditions must hold; otherwise the state stays YAWING and is checked
                // again on the next sample.
                if ((diff < 0.2f)
                        && navigator.isWithinLimits(0.5f, 0.2f)
                        && (yawDiff < 2.0f)
                        && navigator.isWithinYawLimit(0.5f, 2.0f)) {

                    // Flag priority: 0x10000000 ends the waypoint with no action, then 4 orbits,
                    // then 32 runs a panorama. Only otherwise are flags reported and checked for
                    // photo flag 1.
                    if (BitUtils.containsAll(targetPoint.getFlags(), 0x10000000)) {
                        state = MissionState.FINISH;
                    } else if (BitUtils.containsAll(targetPoint.getFlags(), 4)) {
                        AppLogger.logError("orbiting !!");

                        // The waypoint mode is read as a border: depth is the orbit radius, width
                        // the speed, side the direction. Example: depth 2, width 0.5 gives 2 ×
                        // 6.2831855 × 1.2 / 0.5 ≈ 30.16 s, a deadline 30159 ms ahead.
                        Borders.Border border = new Borders.Border(targetPoint.getMode());
                        float duration = border.depth * 6.2831855f * 1.2f / Math.abs(border.width);

                        // orbit centre lies ahead of the drone along its heading (behind it for
                        // OUTER, whose heading was turned by 180 on arrival)
                        Vector32 centerPoint = new Vector32();
                        float ahead = (border.side == TrackingConfig.Side.OUTER) ? -border.depth : border.depth;
                        // Example: drone at (0, 0) with a heading of 0 radians and depth 2 gives
                        // centre (0, 2) for INNER and (0, -2) for OUTER.
                        centerPoint.x = (float) (telemetry.getX() + ahead * Math.sin(telemetry.getHeadingRadians()));
                        centerPoint.y = (float) (telemetry.getY() + ahead * Math.cos(telemetry.getHeadingRadians()));

                        navigator.startVelocityOrbit(centerPoint, border.depth, border.width, telemetry.getHeading(), border.side);
                        stateDeadline = System.currentTimeMillis() + (int) (duration * 1000);
                        state = MissionState.ORBITING;
                    } else if (BitUtils.containsAll(targetPoint.getFlags(), 32)) {
                        // Only the panorama drives the drone now; the FINISH set below is not
                        // acted on until the sub-mission is done, because onTelemetry returns
                        // early while it runs.
                        navigator.stop();

                        synchronized (lock) {
                            subMission = new PanoramaController(getApp(), getOverlay(), getListener());
                            // Event 1 passes the waypoint mode to the panorama before it starts.
                            subMission.handleEvent(1, targetPoint.getMode());
                            subMission.start();
                        }
                        state = MissionState.FINISH;
                    } else {
                        // Any nonzero flags reaching here go to the listener with the mode before
                        // the photo check.
                        if ((targetPoint.getFlags() > 0)) {
                            if (getListener() != null) {
                                getListener().onEvent(targetPoint.getFlags(), targetPoint.getMode());
                            }
                        }

                        if (BitUtils.containsAll(targetPoint.getFlags(), 1)) {
                            // Entering PHOTO_WAITING shares a monitor with onFlightData, which may
                            // skip the wait.
                            synchronized (this) {
                                photoStartTime = System.currentTimeMillis();
                                state = MissionState.PHOTO_WAITING;
                            }
                        } else {
                            state = MissionState.FINISH;
                        }
                    }
                }
                break;

            case ORBITING:
                // After the orbit's duration the drone flies back to the waypoint pose it orbited
                // from.
                float time = navigator.track(targetPoint);
                stateDeadline = System.currentTimeMillis() + (int) (time * 1000);
                state = MissionState.ORBITING_RETURN;
                break;

            case ORBITING_RETURN:
                diff = Pose.distance3D(targetPoint, telemetry);
                yawDiff = Pose.headingDifference(targetPoint, telemetry);

                // Unlike START and YAWING, the return needs no navigator limit check, only
                // distance under 0.2 and heading within 2 degrees.
                if ((diff < 0.2f) && (yawDiff < 2.0f)) {
                    state = MissionState.FINISH;
                } else {
                    return;
                }
                break;

            case PHOTO_WAITING:
                // Without a skip from onFlightData, the wait ends after 10 seconds.
                if ((System.currentTimeMillis() - photoStartTime) > 10000L) {
                    synchronized (this) {
                        state = MissionState.FINISH;
                    }
                }
                return;

            case FINISH:
                state = MissionState.READY;
                // The next sample runs READY for the new index, or completes the mission once the
                // index passes the last waypoint.
                targetIndex++;
                navigator.reset();
                break;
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
        stopSubMission();
        if (missionPlan != null) {
            getOverlay().remove(missionPlan);
            // Dropping the plan makes onTelemetry return at once until a new plan is loaded.
            missionPlan = null;
        }
        state = MissionState.IDLE;
    }

    /** Stops the panorama that flies for this mission at a waypoint, if one does. */
    private void stopSubMission() {
        synchronized (lock) {
            if (subMission != null)
                subMission.stop();
            subMission = null;
        }
    }

    @Override
    public Object getValue(int eid) {
        switch (eid) {
            case 3:
                // True only when a plan is loaded and has at least one waypoint.
                return (missionPlan != null && missionPlan.getWaypoints().size() > 0);
        }

        return null;
    }

    @Override
    public void halt(int aux) {
        // Same teardown as stop, but the plan reference is kept; with aux 1 it also stays on the
        // overlay, so start can fly it again from the first waypoint.
        super.stop();
        setActive(false);
        stopSubMission();
        if (aux != 1) {
            if (missionPlan != null) {
                getOverlay().remove(missionPlan);
            }
        }

        state = MissionState.IDLE;
    }

    public boolean isActive() {
        return active;
    }
}

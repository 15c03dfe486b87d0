/*
 * Runs a cascaded control loop on a 50 Hz timer, turning a reference body state and a measured
 * body into normalized roll, pitch, yaw-rate and vertical commands. Callers feed measurements
 * through setState and choose a reference with setModes, startOrbit, startVelocityOrbit, track or
 * trackFor. On each tick, TickTask holds lock and calls update. That sets a yaw target, then
 * position loops feed reference velocities, velocity loops feed roll/pitch targets, angle loops
 * feed rate targets and rate loops feed the setpoint handed to the listener. The field
 * currentState is the reference; same-named parameters carry the measured body.
 */
package com.cyvefen.geometry;

import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackedBox;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.motion.MotionPlanner;
import com.cyvefen.motion.MotionState;
import com.cyvefen.utils.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

public class Tracker2 {
    /**
     * Outputs of the vx/vy velocity loops from the last computeCommand, kept for the tracking log.
     */
    private float filteredVx;
    private float filteredVy;

    /**
     * Halves the input and clamps it to [0.1, 3.0]: 1.0 gives 0.5, 10 gives 3.0, and 0.1 gives
     * 0.1.
     */
    public static float scale(float angle) {
        float s = (float)(angle / 2.0);
        return Math.min(Math.max(s, 0.1f), 3.0f);
    }

    /**
     * Position loops: their targets come from the reference position, and their outputs become
     * reference velocities.
     */
    private PidController xLimit = new PidController(" X ", 2.0, 0.0, 0.0);
    private PidController yLimit = new PidController(" Y ", 2.0, 0.0, 0.0);
    private PidController zLimit = new PidController(" Z ", 2.0, 0.5, 0.0);

    /**
     * Velocity loops, whose outputs become the roll/pitch angle targets and the vertical command.
     */
    private PidController vxLimit = new PidController("VX ", 25.0, 1.0, 0.0);
    private PidController vyLimit = new PidController("VY ", 25.0, 1.0, 0.0);
    private PidController vzLimit = new PidController("VZ ", 25.0, 15.0, 0.0);

    /**
     * Angle loops, stepping from targetAngles to commandAngles.
     */
    private PidController rollLimit = new PidController("ROL", 6.0, 3.0, 0.0, 20.0);
    private PidController pitchLimit = new PidController("PIT", 6.0, 3.0, 0.0, 20.0);
    private PidController yawLimit = new PidController("YAW", true, 6.0, 0.1, 0.0, 360.0);

    /**
     * Rate loops, stepping from commandAngles to the normalized setpoint.
     */
    private PidController rollRateLimit = new PidController("RR ", 75.0, 0.2, 0.5, 33.3);
    private PidController pitchRateLimit = new PidController("PR ", 75.0, 0.2, 0.5, 33.3);
    private PidController yawRateLimit = new PidController("YR ", 110.0, 16.7, 0.0, 166.7);

    /**
     * Reference forward velocity captured by setModes when rotating is enabled; the rotating
     * branches turn it by the measured heading on every tick.
     */
    private Vector32 savedVelocity;
    /**
     * Orbit position in degrees; the FOLLOW yaw mode steps it and wraps it to ±180.
     */
    private float orbitAngle;
    private Vector32 orbitCenter;
    /**
     * Derived by startOrbit or taken as given by startVelocityOrbit; its magnitude is the limit
     * used in ORBIT mode.
     */
    private float orbitSpeed;
    /**
     * The yaw target is in z; x and y receive the roll/pitch targets from computeCommand, because
     * update passes this vector as cmd.
     */
    private Vector3 targetAngles = new Vector3();
    private Vector3 commandAngles = new Vector3();
    private boolean running = false;
    private TrackingController.TrackingListener listener = null;
    private Timer timer;
    private TickTask ticker = null;
    private Body currentState = new Body();
    /**
     * x holds the orbit radius and z a yaw rate in degrees per second, stepped ×0.02 per tick;
     * logTrajectory overwrites all three with the planner's reaction vector in degrees.
     */
    private Vector3 orbitParams = new Vector3();
    private TrackingConfig mode = new TrackingConfig();
    private Object lock = new Object();

    private MotionPlanner planner = new MotionPlanner();

    /**
     * Measured body, copied in by setState and handed to update on every tick.
     */
    private Body latestState = new Body();

    private TrackedBox setpoint = new TrackedBox();

    /**
     * Makes the next FOLLOW or VELOCITY yaw step snap to a start value instead of stepping.
     */
    private boolean resetPending = false;
    /**
     * Set by track and trackFor so update resamples the planner; the orbit starters clear it so
     * samples stop overriding the orbit modes.
     */
    private boolean trajectoryReady = false;

    /**
     * Writes reference velocities into currentState.getForward() according to each axis mode and
     * returns the vertical command from computeCommand. ABS axes run the position loop from the
     * measured position towards the reference one. ORBIT axes first place the reference point on
     * the circle. Rotating axes use savedVelocity turned by the heading. Axes in any other mode
     * keep the reference velocity they already have.
     */
    private float applyTracking(Vector3 cmd, Body actual) {
        float yaw = actual.getHeadingRadians();

        float savedVx = savedVelocity != null ? savedVelocity.x : 0;
        float savedVy = savedVelocity != null ? savedVelocity.y : 0;

        // In ORBIT mode the limit passed to clampedError is the orbit speed without its sign (the sign
        // picks the direction round the circle). Otherwise it comes from
        // the separation between reference and measured body, so it always lies in [0.1, 3.0].
        float angle = (mode.xMode == TrackingConfig.Mode.ORBIT) ? Math.abs(orbitSpeed) : scale(Pose.distance3D(getState(), actual));

        if (mode.xMode == TrackingConfig.Mode.ABS) {
                xLimit.setTarget(currentState.getPosition().x);
                // 0.02 is the tick length in seconds.
                currentState.getForward().x = (float) xLimit.clampedError(actual.getPosition().x, angle, 0.02F);
            }
            else if (mode.xMode == TrackingConfig.Mode.ORBIT) {
            float r = getOrbitParams().x;
            // the orbit angle also replaces the heading used by the rotating y branch below
            if (mode.yawMode == TrackingConfig.Mode.VELOCITY) {
                yaw = (float) Math.toRadians(cmd.z);
                if (mode.side == TrackingConfig.Side.INNER) yaw = (float) (yaw - Math.PI);
            }
            else {
                yaw = (float) Math.toRadians(orbitAngle);
            }
            // x uses sin and y uses cos of the same angle, so 0° puts the point at center + (0, r)
            // and 90° at center + (r, 0). orbitCenter is set only by startOrbit and
            // startVelocityOrbit and is cleared by setModes.
            currentState.getPosition().x = orbitCenter.x + (float) (r * Math.sin(yaw));

                xLimit.setTarget(currentState.getPosition().x);
                currentState.getForward().x = (float) xLimit.clampedError(actual.getPosition().x, angle, 0.02F);
            }
            else {
                if (mode.rotating) {
                    // Turns savedVelocity by the measured heading: at 90°, (vx, vy) becomes (−vy,
                    // vx).
                    currentState.getForward().x = (float) (savedVx * Math.cos(yaw) - savedVy * Math.sin(yaw));

                    currentState.getPosition().x = 0;

                    currentState.getOrientation().x = 0;
                }
            }

            if (mode.yMode == TrackingConfig.Mode.ABS) {
                yLimit.setTarget(currentState.getPosition().y);
                currentState.getForward().y = (float) yLimit.clampedError(actual.getPosition().y, angle, 0.02F);
            }
            else if (mode.yMode == TrackingConfig.Mode.ORBIT) {
                float r = getOrbitParams().x;
                float a;
                if (mode.yawMode == TrackingConfig.Mode.VELOCITY) {
                    a = (float) Math.toRadians(cmd.z);
                    if (mode.side == TrackingConfig.Side.INNER) a = (float) (a - Math.PI);
                }
                else {
                    a = (float) Math.toRadians(orbitAngle);
                }
                currentState.getPosition().y = orbitCenter.y + (float) (r * Math.cos(a));

                yLimit.setTarget(currentState.getPosition().y);
                currentState.getForward().y = (float) yLimit.clampedError(actual.getPosition().y, angle, 0.02F);
            }
            else {
                if (mode.rotating) {
                    currentState.getForward().y = (float) (savedVx * Math.sin(yaw) + savedVy * Math.cos(yaw));

                    if (mode.yawMode == TrackingConfig.Mode.VELOCITY) currentState.getForward().y = -currentState.getForward().y;

                    currentState.getPosition().y = 0;

                    currentState.getOrientation().y = 0;
                }
            }

            if (mode.zMode == TrackingConfig.Mode.ABS) {
                zLimit.setTarget(currentState.getElevation());
                // Vertical position uses a fixed 1.1 instead of the separation-based limit.
                currentState.getForward().z = (float) zLimit.clampedError(actual.getElevation(), 1.1F, 0.02F);
            }

            float z = computeCommand(cmd, actual);
            return z;
    }

    /**
     * Steps each angle loop from the measured orientation towards targetAngles and stores the rate
     * commands in commandAngles; the currentState parameter here is the measured body passed in by
     * update.
     */
    private void limitRates(Body currentState, Vector3 targetAngles, Vector3 commandAngles) {
        rollLimit.setTarget(targetAngles.x);
        commandAngles.x = (float) rollLimit.step(currentState.getOrientation().x, 0.02F);
        pitchLimit.setTarget(targetAngles.y);
        commandAngles.y = (float) pitchLimit.step(currentState.getOrientation().y, 0.02F);
        yawLimit.setTarget(targetAngles.z);
        commandAngles.z = (float) yawLimit.step(currentState.getOrientation().z, 0.02F);
    }

    /**
     * Runs the rate loops against the measured rates from getLateral and divides each output by
     * the same constant it was given as its limit, so an output equal to that limit maps to 1.0
     * and half of it to 0.5.
     */
    private void limitSetpoint(TrackedBox setpoint, Body currentState, Vector3 commandAngles) {
        Vector32 velocity = currentState.getLateral();
        rollRateLimit.setTarget(commandAngles.x);
        setpoint.x = (float) (rollRateLimit.clampedError(velocity.x, 16384.0, 0.02F)) / 16384.0F;
        pitchRateLimit.setTarget(commandAngles.y);
        setpoint.y = (float) (pitchRateLimit.clampedError(velocity.y, 16384.0, 0.02F)) / 16384.0F;
        yawRateLimit.setTarget(commandAngles.z);
        setpoint.width = (float) (yawRateLimit.clampedError(velocity.z, 32768.0, 0.02F)) / 32768.0F;
    }

    // the control loop runs at 50 Hz
    private boolean isDue(int freq, int tick) {
        // freq must lie between 1 and 50, because 50 / freq is integer division: 10 gives every
        // 5th tick, 50 every tick, and 30 also every tick (50 / 30 = 1). Anything above 50 divides
        // by zero.
        return (tick % (50 / freq)) == 0;
    }

    /**
     * Steps the vx/vy loops from the measured forward velocity towards the reference one. The
     * results are rotated by the measured heading into payload x/y, which are the roll/pitch
     * targets because update passes targetAngles, and clamped to ±27.5 with the given deadband.
     */
    private float computeCommand(Vector3 payload, Body state) {
        vxLimit.setTarget(currentState.getForward().x);
        filteredVx = (float) vxLimit.step(state.getForward().x, 0.02F);

        vyLimit.setTarget(currentState.getForward().y);
        filteredVy = (float) vyLimit.step(state.getForward().y, 0.02F);

        float yaw = state.getHeadingRadians();

        // At a heading of 90° this gives payload = (−vy, vx).
        payload.x = (float) (filteredVx * Math.cos(yaw) - filteredVy * Math.sin(yaw));
        payload.y = (float) (filteredVx * Math.sin(yaw) + filteredVy * Math.cos(yaw));

        payload.x = TrackingController.clampWithDeadband(payload.x, -27.5F, 27.5F, 0);
        payload.y = TrackingController.clampWithDeadband(payload.y, -27.5F, 27.5F, 0);

        vzLimit.setTarget(currentState.getForward().z);
        float vzCommand = (float) vzLimit.clampedError(state.getForward().z, 32.768F, 0.02F);
        // Dividing by the loop's own limit and flipping the sign turns an output of 16.384 into
        // −0.5.
        float height = -(vzCommand / 32.768F);

        return height;
    }

    /**
     * Samples the planner at tick × 0.02 s, the same clock elapsedSeconds gives the planner, logs
     * the sample and copies its position, velocity and heading into the reference. It then forces
     * every axis to ABS without rotation, which also clears savedVelocity and orbitCenter, so a
     * running orbit is dropped. A null sample changes nothing.
     */
    private void logTrajectory(int tick) {
        float elapsed = tick * 0.02F;
        MotionState s = planner.sampleAt(elapsed);
        if (s != null) {
            AppLogger.logInfo(
                    "TRAJECTORY, %7.3f => pos  (%7.3f, %7.3f, %7.3f), vel  (%7.3f, %7.3f, %7.3f), acc  (%7.3f, %7.3f, %7.3f), omga (%7.3f, %7.3f, %7.3f), yaw (%7.3f)",
                    elapsed, s.getPosition().x, s.getPosition().y, s.getPosition().z,
                    s.getVelocity().x, s.getVelocity().y, s.getVelocity().z,
                    s.getAcceleration().x, s.getAcceleration().y, s.getAcceleration().z,
                    s.getReaction().x, s.getReaction().y, s.getReaction().z, s.getHeading());
            currentState.getPosition().setFrom(s.getPosition());
            currentState.getForward().setFrom(s.getVelocity());
            currentState.getOrientation().z = s.getHeading();
            orbitParams.set((float) Math.toDegrees(s.getReaction().x), (float) Math.toDegrees(s.getReaction().y), (float) Math.toDegrees(s.getReaction().z));
            setModes(TrackingConfig.Mode.ABS, TrackingConfig.Mode.ABS, TrackingConfig.Mode.ABS, TrackingConfig.Mode.ABS, false);
        }
    }

    /**
     * Plans from the latest measured body to goal starting at the current elapsed time, applies
     * the first sample at once and sets trajectoryReady so update resamples every fifth tick;
     * returns the planner's result.
     */
    public float track(Pose goal) {
        synchronized (lock) {
            float t = planner.planTo(latestState, goal, elapsedSeconds());
            logTrajectory(tickCount());
            trajectoryReady = true;
            return t;
        }
    }

    public float trackFor(Pose goal, float seconds) {
        synchronized (lock) {
            // Same as track, except that the planner is given a fixed duration.
            float t = planner.planWithDuration(latestState, goal, seconds, elapsedSeconds());
            logTrajectory(tickCount());
            trajectoryReady = true;
            return t;
        }
    }

    public Vector3 getOrbitParams() {
        return orbitParams;
    }

    /**
     * Axes 0–3 map to the x, y, z and yaw loops; any other index returns null.
     */
    public PidController getGain(int axis) {
        switch (axis) {
            case 0:
                return xLimit;
            case 1:
                return yLimit;
            case 2:
                return zLimit;
            case 3:
                return yawLimit;
            default:
                return null;
        }
    }

    /**
     * TickTask passes latestState as currentState, so inside this method the bare name is the
     * measured body and this.currentState is the reference. The isDue(50, …) steps run on every
     * tick; the trajectory resample runs every fifth tick.
     */
    public void update(int tick, Body currentState, TrackedBox setpoint) {
        if (trajectoryReady && isDue(10, tick)) {
            logTrajectory(tick);
        }
        if (isDue(50, tick)) {
            switch (mode.yawMode) {
                case ABS:
                    targetAngles.z = this.currentState.getHeading();
                    break;
                case FOLLOW:
                    // On the first tick after resetPending, both the orbit angle and the yaw
                    // target snap to the measured values. After that they step towards the
                    // measured radius by orbitParams.z × 0.02 per tick, so z = 30 gives 0.6 per
                    // tick, the short way round (across ±180 too).
                    if (resetPending) {
                        orbitAngle = currentState.getRadius();
                        targetAngles.z = currentState.getOrientation().z;
                        resetPending = false;
                    } else {
                        if (Vector3.wrapDegrees180(currentState.getRadius() - orbitAngle) > 0) orbitAngle += getOrbitParams().z * 0.02F;
                        else orbitAngle -= getOrbitParams().z * 0.02F;

                        orbitAngle = Vector3.wrapDegrees180(orbitAngle);
                        if (Vector3.wrapDegrees180(currentState.getRadius() - targetAngles.z) > 0) targetAngles.z += getOrbitParams().z * 0.02F;
                        else targetAngles.z -= getOrbitParams().z * 0.02F;
                    }
                    break;
                case VELOCITY:
                    if (resetPending) {
                        // With an X orbit, the target starts at the reference yaw seeded by
                        // startVelocityOrbit; otherwise it starts at the measured yaw.
                        targetAngles.z = (mode.xMode == TrackingConfig.Mode.ORBIT) ? this.currentState.getOrientation().z : currentState.getOrientation().z;
                        resetPending = false;
                    } else targetAngles.z += getOrbitParams().z * 0.02F;
                    break;
                case DISABLE:
                default:
                    targetAngles.z = currentState.getHeading();
                    break;
            }

            targetAngles.z = Vector3.wrapDegrees180(targetAngles.z);
        }

        // applyTracking reads targetAngles.z and writes the roll/pitch targets into x and y before
        // limitRates uses them.
        if (isDue(50, tick)) setpoint.height = applyTracking(targetAngles, currentState);

        if (isDue(50, tick)) {
            limitRates(currentState, targetAngles, commandAngles);

            // A VELOCITY roll or pitch mode replaces that angle loop's output with orbitParams x
            // or y and resets the loop while it is bypassed.
            if (mode.rollMode == TrackingConfig.Mode.VELOCITY) {
                commandAngles.x = getOrbitParams().x;
                rollLimit.reset();
            }

            if (mode.pitchMode == TrackingConfig.Mode.VELOCITY) {
                commandAngles.y = getOrbitParams().y;
                pitchLimit.reset();
            }

            limitSetpoint(setpoint, currentState, commandAngles);
        }

        float x = currentState.getX();
        float y = currentState.getY();
        float homeAngle;
        // At the origin atan2 gives no direction, so the measured heading is used. Elsewhere the
        // angle runs from +y towards +x: (0, 1) gives 0° and (1, 0) gives 90°. The value is only
        // logged.
        if (y == 0 && x == 0) homeAngle = (float) Math.toRadians(currentState.getHeading());
        else homeAngle = (float) (Math.PI / 2) - (float) Math.atan2(y, x);
        homeAngle = (float) Math.toDegrees(homeAngle);
        homeAngle = Vector3.wrapDegrees180(homeAngle);

        // One row per tick, in the column order of the header printed by start.
        AppLogger.logFatal(
                "tracking, %10.3f,%6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %6.2f, %4.2f, %4.2f, %4.2f, %4.2f",
                tick * 0.02F, currentState.getX(), currentState.getY(), currentState.getElevation(), currentState.getForward().x, currentState.getForward().y, currentState.getForward().z,
                currentState.getOrientation().x, currentState.getOrientation().y, currentState.getOrientation().z, currentState.getRadius(), homeAngle, orbitAngle,
                currentState.getLateral().x, currentState.getLateral().y, currentState.getLateral().z, this.currentState.getX(), this.currentState.getY(),
                this.currentState.getElevation(), this.currentState.getForward().x, this.currentState.getForward().y, this.currentState.getForward().z, this.currentState.getOrientation().x, this.currentState.getOrientation().y, this.currentState.getOrientation().z,
                filteredVx, filteredVy,
                targetAngles.x, targetAngles.y, targetAngles.z,
                commandAngles.x, commandAngles.y, commandAngles.z,
                setpoint.x, setpoint.y, setpoint.width, setpoint.height);
    }

    public void setState(Body state) {
        synchronized (lock) {
            // Copying under lock means a tick never sees a half-updated measurement.
            latestState.copyFrom(state);
        }
    }

    /**
     * setAxesWithYaw resets every mode first, so roll and pitch return to DISABLE. Enabling
     * rotation snapshots the reference velocity and arms resetPending. Either way orbitCenter is
     * cleared, so ORBIT axes need startOrbit or startVelocityOrbit afterwards.
     */
    public void setModes(TrackingConfig.Mode xMode, TrackingConfig.Mode yMode, TrackingConfig.Mode zMode, TrackingConfig.Mode yawMode, boolean rotating) {
        synchronized (lock) {
            mode.setAxesWithYaw(xMode, yMode, zMode, yawMode);
            mode.setRotating(rotating);
            if (mode.rotating) {
                savedVelocity = new Vector32(currentState.getForward());
                resetPending = true;
            }
            else savedVelocity = null;
            orbitCenter = null;
        }
    }

    /**
     * Sets X/Y to ORBIT with FOLLOW yaw. orbitSpeed is 1.2 × circumference × speed / 360: pos 5
     * and speed 30 give 2π·5·1.2·30/360 ≈ 3.14. orbitParams.z = speed then serves as the FOLLOW
     * step in degrees per second.
     */
    public void startOrbit(Vector32 index, float pos, float speed) {
        synchronized (lock) {
            mode.setAxesWithYaw(TrackingConfig.Mode.ORBIT, TrackingConfig.Mode.ORBIT, TrackingConfig.Mode.ABS, TrackingConfig.Mode.FOLLOW);
            mode.setRotating(false);

            orbitSpeed = 2 * (float) Math.PI * pos * 1.2F * speed / 360;
            savedVelocity = null;
            orbitCenter = new Vector32(index);
            getOrbitParams().x = pos;
            getOrbitParams().z = speed;
            resetPending = true;
            trajectoryReady = false;
        }
    }

    /**
     * The yaw rate is 360° divided by the time one lap of 1.2 × circumference takes at |speed|,
     * negative for positive speed. Radius 5 and speed 2 give 37.7 / 2 ≈ 18.85 s, so the rate is ≈
     * −19.1 °/s; zero speed leaves the rate at 0. initialYaw seeds the reference yaw that the
     * VELOCITY branch snaps to.
     */
    public void startVelocityOrbit(Vector32 center, float radius, float speed, float initialYaw, TrackingConfig.Side side) {
        synchronized (lock) {
            mode.setAxesWithYaw(TrackingConfig.Mode.ORBIT, TrackingConfig.Mode.ORBIT, TrackingConfig.Mode.ABS, TrackingConfig.Mode.VELOCITY);
            mode.setRotating(false);
            mode.setSide(side);
            float yawRate = 0;
            if (speed != 0) {
                yawRate = speed > 0 ? -360 : 360;
                float orbitCircumference = 2 * (float) Math.PI * radius * 1.2F / Math.abs(speed);
                yawRate /= orbitCircumference;
            }
            orbitSpeed = speed;
            savedVelocity = null;
            orbitCenter = new Vector32(center);
            getOrbitParams().x = radius;
            getOrbitParams().z = yawRate;
            currentState.getOrientation().z = initialYaw;
            resetPending = true;
            trajectoryReady = false;
        }
    }

    /**
     * Prints the CSV header, resets every loop and schedules TickTask at once and then every 20
     * ms, the 0.02 s step the loops assume.
     */
    public void start(TrackingController.TrackingListener listener, String testName) {
        AppLogger.logFatal("tracking:%s,ts,Px,Py,Pz,Vx,Vy,Vz,roll,pitch,yaw,yaw_me,angle,rot_angle,Gx,Gy,Gz,TPx,TPy,TPz,TVx,TVy,TVz,Troll,Tpitch,Tyaw,rawRoll,rawPitch,d_roll,d_pitch,d_yaw,r_roll,r_pitch,r_yaw,f_roll,f_pit, f_yaw, f_thr", testName);

        synchronized (lock) {
            resetGains();
            this.listener = listener;
            timer = new Timer();
            running = true;
            ticker = new TickTask();
            timer.schedule(ticker, 0, 20);
        }
    }

    /**
     * True only when both the x and y position loops report settled for the given values.
     */
    public boolean isWithinLimits(float kp, float kd) {
        boolean x = xLimit.isSettled(kp, kd);
        boolean y = yLimit.isSettled(kp, kd);
        return (x && y);
    }

    /**
     * Returns the live reference body without taking the lock.
     */
    public Body getState() {
        return currentState;
    }

    public boolean isWithinYawLimit(float kd, float deg) {
        return yawLimit.isSettled(kd, deg);
    }

    /**
     * Returns the live measured body; the lock covers only reading the field, not later use.
     */
    public Body getLatestState() {
        synchronized (lock) {
            return latestState;
        }
    }

    public void reset() {
        mode.reset();
        currentState.reset();
        orbitParams.reset();
        resetGains();
    }

    public void resetGains() {
        xLimit.reset();
        yLimit.reset();
        zLimit.reset();
        vxLimit.reset();
        vyLimit.reset();
        vzLimit.reset();
        rollLimit.reset();
        pitchLimit.reset();
        yawLimit.reset();
        rollRateLimit.reset();
        pitchRateLimit.reset();
        yawRateLimit.reset();
    }

    public float elapsedSeconds() {
        // Reading ticker once into a local means a concurrent stop that nulls it cannot strike
        // between the check and the call.
        TickTask task = ticker;
        return task == null ? 0 : task.getTick() * 0.02F;
    }

    public int tickCount() {
        TickTask task = ticker;
        return task == null ? 0 : task.getTick();
    }

    /**
     * Sends one last callback with zero commands and the current age, then cancels the timer.
     * Setting running to false makes any run that takes the lock afterwards return at once.
     */
    public void stop() {
        synchronized (lock) {
            if (listener != null) {
                listener.onTrackingUpdate(0, 0, 0, 0, setpoint.age);
            }
            if (timer != null) {
                running = false;
                timer.cancel();
                timer.purge();
                timer = null;
                ticker = null;
                listener = null;
            }
        }
    }

    private class TickTask extends TimerTask {
        private int tick = 0;

        public int getTick() {
            return tick;
        }

        @Override
        public void run() {
            // Nothing happens until a listener is set. Once running with a listener, the counter
            // advances even while every mode is DISABLE, so elapsed time keeps counting while
            // idle.
            synchronized (lock) {
                if (!running) return;
                if (listener == null) return;

                if (mode.isActive()) {
                    update(tick, latestState, setpoint);
                    if (listener != null)
                        listener.onTrackingUpdate(setpoint.x, setpoint.y, setpoint.width, setpoint.height, setpoint.age);
                }
                tick++;
            }
        }
    }
}

/*
 * Builds one rest-to-rest trajectory from a body's current position and heading to a target pose,
 * then samples it over time. planTo derives a speed limit from the distance, and
 * planWithSpeedLimit turns that into a duration of at least 0.2. planWithDuration corrects the
 * heading wrap and hands both endpoints to the TrajectoryQueue. sampleAt then reads the queue into
 * one reused MotionState.
 */
package com.cyvefen.motion;

import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.utils.AppLogger;

public class MotionPlanner {
    private TrajectoryQueue queue;
    private MotionState state;

    public MotionPlanner() {
        this.queue = new TrajectoryQueue();
        this.state = new MotionState();
    }

    public float planTo(Body body, Pose pose, float endHeading) {
        float speedLimit = Tracker2.scale(body.getPosition().distance(pose.getPosition()));
        return planWithSpeedLimit(body, pose, speedLimit, endHeading);
    }

    public float planWithDuration(Body body, Pose pose, float endHeading, float startTime) {
        float targetHeading = pose.getHeadingRadians();

        // Shifts the target by a full turn when the headings differ by more than 180 degrees, so
        // the turn goes the short way: body 170 and pose -170 differ by -340, so the target
        // becomes 190, a 20 degree turn.
        if (pose.getHeading() - body.getHeading() < -180)
            targetHeading += 2.0f*3.1415926536f;
        else if (pose.getHeading() - body.getHeading() > 180)
            targetHeading -= 2.0f*3.1415926536f;

        // Velocity and acceleration are zero at both ends, and the value passed as endHeading is
        // used as the segment duration.
        this.queue.addSegment(endHeading, body.getPosition(), body.getHeadingRadians(), Vector32.ZERO, 0, Vector32.ZERO,
                pose.getPosition(), targetHeading, Vector32.ZERO, 0, Vector32.ZERO);

        this.queue.setStartTime(startTime);

        AppLogger.logFatal("go!! from:%5.2f, %5.2f, %5.2f (%5.2f)=> to:%5.2f, %5.2f, %5.2f (%5.2f) duration:%5.2f",
             body.getX(), body.getY(), body.getElevation(), body.getHeading(), pose.getX(), pose.getY(), pose.getElevation(), pose.getHeading(), endHeading);

        return endHeading;
    }

    /**
     * Returns the same MotionState instance on every call, overwritten each time, or null when
     * nothing has been queued.
     */
    public MotionState sampleAt(float time) {
        if (this.queue.sample(time, this.state))
            return this.state;

        return null;
    }

    public float planWithSpeedLimit(Body body, Pose pose, float speedLimit, float endHeading) {
        // Example: distance 1 at speedLimit 10 gives 0.1, which is raised to 0.2. The endHeading
        // argument is forwarded in the startTime position.
        return planWithDuration(body, pose, Math.max(body.getPosition().distance(pose.getPosition()) / speedLimit, 0.2f), endHeading);
    }
}

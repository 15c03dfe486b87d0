/*
 * Keeps the current planned segment and answers where the motion is at a given absolute time.
 * addSegment replaces the oldest segment with one built from start and end conditions. sample
 * converts the time to local time after startTime and evaluates the active segment into a
 * MotionState. Once the segments are used up, it holds the final pose at rest.
 */
package com.cyvefen.motion;

import com.cyvefen.geometry.Vector32;

import java.util.LinkedList;

public class TrajectoryQueue {
    private Vector32 endPoint = new Vector32();
    private float startTime;
    private LinkedList<QuinticSegment> segments;
    private float speedScale;

    public TrajectoryQueue() {
        this.segments = new LinkedList<QuinticSegment>();
        this.startTime = 0.0f;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    /**
     * Removing the head before adding keeps at most one segment in the list, since this is the
     * only method that adds; speedScale is reset to 1 here and changed nowhere else.
     */
    public void addSegment(float duration, Vector32 startPos, float startHeading, Vector32 startVel, float startHeadingRate, Vector32 startAcc, Vector32 endPos, float endHeading, Vector32 endVel, float endHeadingRate, Vector32 endAcc) {
        this.speedScale = 1.0f;
        if (this.segments.size() > 0)
            this.segments.remove();

        QuinticSegment seg = new QuinticSegment(duration);
        seg.setSegment(0, duration, startPos.x, startVel.x, startAcc.x, endPos.x, endVel.x, endAcc.x);
        seg.setSegment(1, duration, startPos.y, startVel.y, startAcc.y, endPos.y, endVel.y, endAcc.y);
        seg.setSegment(2, duration, startPos.z, startVel.z, startAcc.z, endPos.z, endVel.z, endAcc.z);
        // The heading row has zero angular acceleration at both ends.
        seg.setSegment(3, duration, startHeading, startHeadingRate, 0, endHeading, endHeadingRate, 0);
        this.segments.add(seg);
    }

    public boolean sample(float time, MotionState st) {
        float localTime = time - this.startTime;

        // Subtracts each duration in turn: with startTime 10 and a 2 second segment, time 11.5
        // evaluates at 1.5, while time 13 falls through to the hold branch. Times before startTime
        // give a negative localTime, which passes the test and evaluates the polynomial at
        // negative t.
        for (int i = 0; i < segments.size(); ++i) {
            QuinticSegment segment = segments.get(i);

            if (localTime <= segment.getDuration() * this.speedScale) {
                // Works on a copy because offsetStart and scaleTime rewrite coefficients in place.
                QuinticSegment scaled = segment.copy();
                scaled.offsetStart(this.endPoint.x, this.endPoint.y, this.endPoint.z, 0);
                scaled.scaleTime(this.speedScale);
                st.evaluate(scaled, localTime);
                return true;
            }

            localTime -= segment.getDuration() * this.speedScale;
        }

        if (this.segments.size() > 0) {
            // Past the end, the last segment's final position and heading are reported with
            // velocity, acceleration and reaction zeroed.
            QuinticSegment segment = this.segments.getLast().copy();
            st.evaluate(segment, segment.getDuration());
            st.getPosition().add(this.endPoint);
            st.getVelocity().setZero();
            st.getAcceleration().setZero();
            st.getReaction().setZero();
            return true;
        }

        // Nothing is queued yet; MotionPlanner.sampleAt turns this into null.
        return false;
    }
}

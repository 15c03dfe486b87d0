/*
 * Holds the kinematic state at one instant of a segment: position, velocity, acceleration,
 * heading, and a reaction vector derived from jerk relative to the gravity-compensated
 * acceleration. evaluate fills every field from a QuinticSegment. The getters return the internal
 * vectors themselves.
 */
package com.cyvefen.motion;

import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;

public class MotionState {
    private Vector32 position;
    private Vector32 velocity;
    private Vector32 acceleration;
    private Vector32 reaction;
    private float heading;

    public MotionState() {
        this.position = new Vector32();
        this.velocity = new Vector32();
        this.acceleration = new Vector32();
        this.reaction = new Vector32();
        this.heading = 0.0f;
    }

    public Vector32 getPosition() {
        return this.position;
    }

    /**
     * Differentiates a copy step by step so the caller's segment stays intact: the first
     * derivative gives velocity and heading rate, the second gives acceleration and the third
     * gives jerk.
     */
    public void evaluate(QuinticSegment segment, float t) {
        segment.evaluatePosition(t, this.position);
        this.heading = segment.headingAt(t);

        QuinticSegment dseg = segment.copy();
        dseg.differentiate();
        dseg.evaluatePosition(t, this.velocity);
        float angularVel = dseg.headingAt(t);

        dseg.differentiate();
        dseg.evaluatePosition(t, this.acceleration);

        dseg.differentiate();
        Vector32 jerk = new Vector32();
        dseg.evaluatePosition(t, jerk);

        Vector32 accelVec = new Vector32(this.acceleration);
        // Adding 9.81 on z gives the acceleration plus gravity compensation, and its direction is
        // taken as up.
        accelVec.add(new Vector32(0, 0, 9.81f));

        Vector32 upDir = new Vector32(accelVec);
        upDir.normalize();
        // Crossing up with the horizontal heading direction gives the sideways axis; crossing that
        // back with up gives the forward axis perpendicular to both.
        Vector32 heavingDir = Vector32.cross(upDir, new Vector32(
                (float) Math.cos(this.heading), (float) Math.sin(this.heading), 0.0f));
        heavingDir.normalize();
        Vector32 pitchingDir = Vector32.cross(heavingDir,upDir);

        Vector32 perpAccel = Vector32.reflect(jerk, upDir);
        // Dividing by the length of accelVec normalises the jerk term by the total specific force.
        perpAccel.scale(1.0f / Vector32.lengthOf(accelVec));

        // x is the negated sideways component and y the forward component; z is the heading rate
        // weighted by the vertical part of up.
        this.reaction.x = -Vector32.dot(perpAccel, heavingDir);
        this.reaction.y = Vector32.dot(perpAccel, pitchingDir);
        this.reaction.z = upDir.z*angularVel;
    }

    public Vector32 getVelocity() { return this.velocity; }
    public Vector32 getAcceleration() { return this.acceleration; }
    public Vector32 getReaction() { return this.reaction; }
    public float getHeading() {
        // heading is stored in radians and converted to wrapped degrees only here.
        return Vector3.wrapDegrees180((float)Math.toDegrees(this.heading));
    }
}

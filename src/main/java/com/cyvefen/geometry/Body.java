/*
 * Extends Pose with forward, lateral and vertical vectors, a radius and an int of bit flags. Each
 * vector field is a fixed object made by the no-argument constructor. Every method that takes
 * vectors writes their values into these objects with setFrom, setXYFrom or assign instead of
 * replacing them, so the getters hand out live references. isActive reads bit 0x10000000 and
 * isFrozen reads bit 0x20000000. The full constructor and copyPositionTo raise the first bit,
 * while configure and copyTo raise the second.
 */
package com.cyvefen.geometry;

import com.cyvefen.utils.BitUtils;
import java.io.Serializable;

public class Body extends Pose implements Serializable {


    private Vector32 forward;
    private Vector32 lateral;
    private Vector32 vertical;
    private int flags = 0;
    private float radius;


    public Body() {
        super();
        this.forward = new Vector32();
        this.lateral = new Vector32();
        this.vertical = new Vector32();
    }

    public Body(Vector32 newPosition, Vector32 newForward, Vector32 newLateral, Vector32 newVertical, Vector3 newOrientation, float newRadius) {
        // Runs the no-argument constructor first so the vectors exist before the arguments are
        // written into them, and flags start from 0 before the active bit is added.
        this();
        position.setFrom(newPosition);
        orientation.assign(newOrientation);
        forward.setFrom(newForward);
        lateral.setFrom(newLateral);
        vertical.setFrom(newVertical);
        radius = newRadius;
        flags = BitUtils.bitOr(flags, 0x10000000);
    }

    public void copyFrom(Body other) {
        position.setFrom(other.position);
        forward.setFrom(other.forward);
        lateral.setFrom(other.lateral);
        orientation.assign(other.orientation);
        vertical.setFrom(other.vertical);
        this.radius = other.radius;
        this.flags = other.flags;

    }

    public void configure(Vector32 newForward, Vector32 newLateral, Vector32 newVertical, Vector3 newOrientation, float newRadius) {
        forward.setFrom(newForward);
        orientation.assign(newOrientation);
        lateral.setFrom(newLateral);
        vertical.setFrom(newVertical);
        radius = newRadius;
        flags |= BitUtils.bitOr(flags, 0x20000000);
    }

    /**
     * Writes only x and y of this position into the other body and marks it active, leaving its z,
     * vectors, radius and other flags as they were.
     */
    public void copyPositionTo(Body other) {
        other.position.setXYFrom(position);
        other.flags |= BitUtils.bitOr(other.flags, 0x10000000);
    }

    @Override
    public Pose copy() {
        return copyBody();
    }

    /**
     * Complements copyPositionTo by moving everything except x and y (z, radius, the three vectors
     * and orientation), then marks the other body frozen.
     */
    public void copyTo(Body other) {
        other.position.z = position.z;
        other.radius = radius;
        other.forward.setFrom(forward);
        other.lateral.setFrom(lateral);
        other.orientation.assign(orientation);
        other.vertical.setFrom(vertical);
        other.flags |= BitUtils.bitOr(other.flags, 0x20000000);
    }

    @Override
    public Object clone() {
        return copyBody();
    }

    public void assignFrom(Body other) {
        position.setFrom(other.position);
        forward.setFrom(other.forward);
        lateral.setFrom(other.lateral);
        orientation.assign(other.orientation);
        vertical.setFrom(other.vertical);
        radius = other.radius;
        flags = other.flags;
    }

    @Override
    public void reset() {
        position.setZero();
        forward.setZero();
        lateral.setZero();
        orientation.reset();
        vertical.setZero();
        radius = 0.0f;
        flags = 0;
    }

    public Vector32 getForward() {
        return forward;
    }

    public Vector32 getLateral() {
        return lateral;
    }

    /**
     * Goes through the full constructor, so the copy's flags hold only the active bit whatever
     * this body's flags were; copy and clone both return this.
     */
    public Body copyBody() {
        return new Body(position, forward, lateral, vertical, orientation, radius);
    }

    public float getRadius() {
        return radius;
    }

    public boolean isActive() {
        return BitUtils.containsAll(flags, 0x10000000);
    }

    public boolean isFrozen() {
        return BitUtils.containsAll(flags, 0x20000000);
    }
}

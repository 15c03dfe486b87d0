/*
 * Holds a position whose x and y are planar coordinates and whose z is the elevation, plus an
 * orientation whose z is the heading in degrees. Static helpers compare two poses by planar or 3D
 * distance, bearing and heading gap. Subclasses override copy, clone and reset to include their
 * own state.
 */
package com.cyvefen.geometry;

import java.io.Serializable;

public class Pose implements Serializable {
    protected Vector32 position;
    protected Vector3 orientation;

    public Pose() {
    this.position = new Vector32();
    this.orientation = new Vector3();
    }

    public Pose(float pX, float pY) {
        this();
        position.set(pX, pY, 0);
    }

    public Pose(Vector32 newPosition) {
        this();
        position.setFrom(newPosition);
    }

    /**
     * pZ goes into the heading (orientation.z), not the elevation.
     */
    public Pose(Vector32 newPosition, float pZ) {
        this(newPosition);
        orientation.z = pZ;
    }

    public Pose(Vector32 pV, Vector3 pO) {
        this();
        position.setFrom(pV);
        orientation.assign(pO);
    }


    public static float distance(Pose p1, Pose p2) {
        float dx = p1.getPosition().x - p2.getPosition().x;
        float dy = p1.getPosition().y - p2.getPosition().y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance3D(Pose p1, Pose p2) {
        float dx = p1.getPosition().x - p2.getPosition().x;
        float dy = p1.getPosition().y - p2.getPosition().y;
        float dz = p1.getElevation() - p2.getElevation();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static float bearing(Pose p1, Pose p2) {
        float bearing = 0;
        float dx = p1.getPosition().x - p2.getPosition().x;
        float dy = p1.getPosition().y - p2.getPosition().y;
        if (dx != 0 || dy != 0) {
            // atan2(dx, dy) measures from the +y axis toward +x, giving the direction from p2 to
            // p1; for example, p1 at (1,0) and p2 at the origin give 90. Coincident points keep a
            // bearing of 0.
            bearing = (float) Math.atan2((dx), (dy));
        }
        return Vector3.wrapDegrees180((float) Math.toDegrees(bearing));
    }

    public static float headingDifference(Pose p1, Pose p2) {
        // Wraps the gap into -180..180 and returns its size: 350 and 10 give 340, which wraps to
        // -20 and returns as 20.
        float heading = p1.getHeading() - p2.getHeading();
        while (heading > 180) heading -= 360;
        while (heading < -180) heading += 360;
        return Math.abs(heading);
    }

    public Vector32 getPosition() {
        return position;
    }

    public void setElevation(float pZ) {
        position.z = pZ;
    }

    public Vector3 getOrientation() {
        return orientation;
    }


    public void setHeading(float dgHeading) {
        orientation.z = dgHeading;
    }

    /**
     * The constructor builds fresh vectors, so the copy does not share this pose's position or
     * orientation objects.
     */
    public Pose copy() {
        return new Pose(position, orientation);
    }

    @Override
    public Object clone() {
        return copy();
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public float getElevation() {
        return position.z;
    }

    public float getHeading() {
        return orientation.z;
    }

    public float getHeadingRadians() {
        return (float) Math.toRadians(orientation.z);
    }

    /**
     * Distance of x and y from the origin, ignoring elevation.
     */
    public float getPlanarDistance() {
        return (float) Math.sqrt(position.x*position.x + position.y*position.y);
    }


    public void reset() {
        position.setZero();
        orientation.reset();
    }
}

/*
 * A mutable three-float vector whose z holds a heading in degrees, with helpers that wrap angles.
 */
package com.cyvefen.geometry;

import java.io.Serializable;

public class Vector3 implements Serializable {
    public static final Vector3 ZERO = new Vector3(0, 0, 0);

    public float x;
    public float y;
    public float z;   // heading

    public Vector3() {
        reset();
    }

    public Vector3(float pX, float pY, float pZ) {
        set(pX, pY, pZ);
    }

    /**
     * Keeps -180 and 180 as they are, while 190 becomes -170. NaN fails both loop tests and comes
     * back unchanged.
     */
    public static float wrapDegrees180(float dg) {
        while (dg < -180) dg += 360;
        while (dg > 180) dg -= 360;
        return dg;
    }
    /**
     * Only lifts negative angles, so -90 gives 270 while 400 stays 400.
     */
    public static float wrapDegrees360(float dg) {
        while (dg < 0) dg += 360;
        return dg;
    }


    public Vector3 copy() {
        return new Vector3(x, y, z);
    }

    public void set(float pX, float pY, float pZ) {
        x = pX;
        y = pY;
        z = pZ;
    }

    public void assign(Vector3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public void reset() {
        set(0, 0, 0);
    }

    @Override
    public Object clone() {
        return copy();
    }

    public void subtract(Vector3 other) {
        x = x - other.x;
        y = y - other.y;
        // Only the heading is wrapped: 170 minus -170 gives 340, which is stored as -20.
        z = wrapDegrees180(z - other.z);
    }

    public void subtractHeading(float heading) {
        z = wrapDegrees180(z - heading);
    }

    public boolean hasNaN() {
        return (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z));
    }


}

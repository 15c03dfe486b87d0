/*
 * Holds one mode per axis (x, y, z, roll, pitch, yaw) plus the rotating flag and orbit side that
 * Tracker2 reads on every tick.
 */
package com.cyvefen.geometry;

public class TrackingConfig {
    public enum Mode {
        DISABLE, ABS, VELOCITY, ORBIT, FOLLOW;
    }

    public enum Side {
        INNER, OUTER;
    }

    public Mode xMode;
    public Mode yMode;
    public Mode zMode;
    public Mode rollMode;
    public Mode pitchMode;
    public Mode yawMode;
    public boolean rotating;
    public Side side;

    public TrackingConfig() {
        reset();
    }

    public void setAxes(Mode x, Mode y, Mode z) {
        // Resetting first sends roll, pitch and yaw back to DISABLE and rotating to false, so
        // callers that want those must set them afterwards.
        reset();
        xMode = x;
        yMode = y;
        zMode = z;
    }

    public void setAxesWithYaw(Mode x, Mode y, Mode z, Mode yaw) {
        setAxes(x, y, z);
        yawMode = yaw;
    }

    public void setSide(Side s) {
        side = s;
    }

    public void setRotating(boolean enabled) {
        rotating = enabled;
    }

    /**
     * True when any of the six axis modes is not DISABLE; rotating and side do not count.
     */
    public boolean isActive() {
        return xMode != Mode.DISABLE || yMode != Mode.DISABLE || zMode != Mode.DISABLE || rollMode != Mode.DISABLE
                || pitchMode != Mode.DISABLE || yawMode != Mode.DISABLE;
    }

    /**
     * side keeps its previous value.
     */
    public void reset() {
        xMode = Mode.DISABLE;
        yMode = Mode.DISABLE;
        zMode = Mode.DISABLE;
        rollMode = Mode.DISABLE;
        pitchMode = Mode.DISABLE;
        yawMode = Mode.DISABLE;
        rotating = false;
    }
}

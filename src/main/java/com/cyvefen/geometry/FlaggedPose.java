/*
 * Extends Pose with an int of flags and an int mode. addFlag, setFlags and switchFlag change the
 * flags, and each also sets mode: addFlag and switchFlag set it to 0, and setFlags sets it to the
 * given value.
 */
package com.cyvefen.geometry;

import com.cyvefen.utils.BitUtils;
import java.io.Serializable;

public class FlaggedPose extends Pose implements Serializable {
    private int flags = 0;
    private int mode;

    public FlaggedPose() {
        super();
    }

    public FlaggedPose(float pX, float pY) {
        super(pX, pY);
        mode = 0;
    }

    public FlaggedPose(Vector32 pV, Vector3 pO) {
        super(pV, pO);
        mode = 0;
    }

    public void addFlag(int flag) {
        this.flags = BitUtils.bitAndNot(flags, flag);
        mode = 0;
    }

    public void setFlags(int flags, int newMode) {
        this.flags = flags;
        mode = newMode;
    }

    public void copyFrom(FlaggedPose other) {
        this.position.setFrom(other.position);
        this.orientation.assign(other.orientation);
        flags = other.flags;
        mode = other.mode;
    }


    public void switchFlag(int flag) {
        // When every bit of flag is already set, the flags go through addFlag. Otherwise they are
        // replaced by flag alone, which drops any other bits.
        if (BitUtils.containsAll(flags, flag)) {
            addFlag(flag);
        } else {
            setFlags(flag, 0);
        }
    }

    @Override
    public Pose copy() {
        return copyFlagged();
    }

    @Override
    public Object clone() {
        return copyFlagged();
    }

    @Override
    public void reset() {
        super.reset();
        flags = 0;
        mode = 0;
    }

    /**
     * Carries over only position and orientation, so the new pose starts with flags and mode at 0.
     */
    public FlaggedPose copyFlagged() {
        return new FlaggedPose(position, orientation);
    }

    public int getFlags() {
        return flags;
    }

    public int getMode() {
        return mode;
    }

}

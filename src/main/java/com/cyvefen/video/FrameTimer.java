/*
 * Holds the per-frame interval in microseconds, e.g. 30 fps gives 33333.
 */
package com.cyvefen.video;

public class FrameTimer {
    private long frameIntervalUs;

    public void setFrameRate(int frameRate) {
        frameIntervalUs = 1000000L / frameRate;
    }
}

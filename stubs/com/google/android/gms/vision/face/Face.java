// Stand-in for Play Services vision's Face (not served): a face box in frame pixels.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Face(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The top-left corner. */
    public PointF getPosition() {
        return new PointF(x, y);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}

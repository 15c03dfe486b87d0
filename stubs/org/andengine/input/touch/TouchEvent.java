// Stand-in for AndEngine's TouchEvent (not served): one pointer of a MotionEvent, in scene coordinates.
package org.andengine.input.touch;

import android.view.MotionEvent;

public class TouchEvent {
    private final int action;
    private final float x;
    private final float y;
    private final int pointerId;
    private final MotionEvent motionEvent;

    public TouchEvent(MotionEvent event) {
        this(event, event.getActionIndex());
    }

    /** A second finger going down or up reads as ACTION_DOWN / ACTION_UP of its own pointer. */
    public TouchEvent(MotionEvent event, int pointerIndex) {
        int masked = event.getActionMasked();
        if (masked == MotionEvent.ACTION_POINTER_DOWN) masked = MotionEvent.ACTION_DOWN;
        if (masked == MotionEvent.ACTION_POINTER_UP) masked = MotionEvent.ACTION_UP;
        action = masked;
        x = event.getX(pointerIndex);
        y = event.getY(pointerIndex);
        pointerId = event.getPointerId(pointerIndex);
        motionEvent = event;
    }

    /** One of MotionEvent.ACTION_DOWN, ACTION_MOVE, ACTION_UP, ACTION_CANCEL. */
    public int getAction() {
        return action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getPointerID() {
        return pointerId;
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }
}

/*
 * Turns touch drags into a scroll offset that is snapped to multiples of a step size, and reports
 * changes of the snapped position to a listener. onTouchEvent records the finger on ACTION_DOWN,
 * applies each ACTION_MOVE delta (divided by scale) to offsetX/offsetY and recomputes
 * snappedX/snappedY. The listener fires when a snapped value differs from
 * lastSnappedX/lastSnappedY, and once on every ACTION_UP. setOffsetX/setOffsetY and scrollBy move
 * the offset from code and update lastSnapped without notifying.
 */
package com.cyvefen.editor;

import android.content.Context;
import android.view.MotionEvent;

public class TouchScroller {
    public interface ScrollListener {
        void onScrolled();
    }

    private float touchX;
    private float touchY;
    private float offsetX;
    private float offsetY;
    private int step;
    private int snappedX;
    private int snappedY;
    private int lastSnappedX;
    private int lastSnappedY;
    private float scale;
    private ScrollListener listener;
    
    /**
     * The context argument is not used; with step 1 and scale 1 the snapped values are simply the
     * integer-truncated offsets.
     */
    public TouchScroller(Context context) {
        this.step = 1;
        this.scale = 1.0f;
        this.listener = null;
        }
    
    public int getSnappedX() { return this.snappedX; }
    public int getSnappedY() { return this.snappedY; }
public void setOffsetX(float x)
{
    // snappedX is the offset truncated to int, and lastSnappedX is synced so a later drag notifies
    // only after a real change.
    this.offsetX = (x/this.step)*this.step;
    this.snappedX = (int)this.offsetX;
    this.lastSnappedX = this.snappedX;
}
    public void setOffsetY(float y)
    {
        this.offsetY = (y/this.step)*this.step;
        this.snappedY = (int)this.offsetY;
        this.lastSnappedY = this.snappedY;
    }
    public void setScale(float scale) { this.scale = scale; }
    public void setListener(ScrollListener listener) { this.listener = listener; }

    /**
     * Re-snaps the existing offsets to the new step but leaves lastSnapped alone, so the next move
     * notifies if the re-snapped value differs from the last reported one.
     */
    public void setStep(int step) {
        this.step = step;
        this.snappedX = (int)(this.offsetX/(float)step)*step;
        this.snappedY = (int)(this.offsetY/(float)step)*step;
    }

    public void scrollBy(int x, int y) {
        // x and y count in steps: with step 10, scrollBy(2, 0) moves offsetX by 20. No listener
        // call is made here.
        this.offsetX += (float)(x*this.step);
        this.offsetY += (float)(y*this.step);
        this.snappedX = (int)(this.offsetX/(float)this.step)*this.step;
        this.snappedY = (int)(this.offsetY/(float)this.step)*this.step;

        if (this.snappedX != this.lastSnappedX || this.snappedY != this.lastSnappedY) {
            this.lastSnappedX = this.snappedX;
            this.lastSnappedY = this.snappedY;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x, y, dx, dy;

        switch (event.getAction()&MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Dividing by scale keeps offsets in unscaled content units.
            this.touchX = event.getX() / this.scale;
            this.touchY = event.getY() / this.scale;
            return true;
            
        case MotionEvent.ACTION_MOVE:
            x = event.getX()/this.scale;
            y = event.getY()/this.scale;
            dx = x-this.touchX;
            dy = y-this.touchY;

            // Dragging right decreases offsetX, while dragging down increases offsetY.
            this.offsetX-=dx;
            this.offsetY+=dy;
            // The int cast truncates toward zero: with step 10, offset 27.5 snaps to 20 and offset
            // -7 snaps to 0.
            this.snappedX = (int)(this.offsetX/(float)this.step)*this.step;
            this.snappedY = (int)(this.offsetY/(float)this.step)*this.step;

            if (this.snappedX != this.lastSnappedX || this.snappedY != this.lastSnappedY) {
                if (this.listener != null)
                    this.listener.onScrolled();

                this.lastSnappedX = this.snappedX;
                this.lastSnappedY = this.snappedY;
            }

            // Storing the current point makes the next MOVE delta incremental rather than measured
            // from the DOWN point.
            this.touchX = x;
            this.touchY = y;
            return true;
            
        case MotionEvent.ACTION_UP:
            touchX = 0.0f;
            touchY = 0.0f;
            // Fires on every lift, whether or not the snapped position changed.
            if (this.listener != null)
                this.listener.onScrolled();
            return true;
        }

        // All other actions are also reported as handled.
        return true;
        }
}

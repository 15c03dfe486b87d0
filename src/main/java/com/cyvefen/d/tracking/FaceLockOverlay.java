/*
 * Shows one detected face with a center dot and a box, lets the user lock onto it, and then
 * reports how the face moves relative to the lock. A tap inside the box (onTouch) or a call to
 * setLock stores the lock point and uses the face diagonal as the lock size, and the box turns
 * red. trackFace stores each new face and redraws; while lockSize is nonzero, it also sends the
 * offset and size change to the FrameListener. The locked flag, lockPoint and lockSize are changed
 * under the lockPoint monitor, because touch, drawing and face updates all read or write them.
 */
package com.cyvefen.d.tracking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.google.android.gms.vision.face.Face;
import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.utils.AppLogger;

class FaceLockOverlay extends GraphicOverlay.Graphic {
    private int trackId;
    /**
     * draw and onTouch read this once into a local, so each pass works on one face even if
     * trackFace replaces it meanwhile.
     */
    private volatile Face face;
    private boolean locked = false;
    private PointF lockPoint = new PointF();
    /**
     * A value of 0 means there is no lock point; trackFace reports poses only while this is
     * nonzero.
     */
    private float lockSize = 0f;
    private FaceTracker.FrameListener listener;

    private Paint centerPaint = new Paint();
    private Paint boxPaint;
    private Paint lockPaint;
    private Paint textPaint;

    public FaceLockOverlay(GraphicOverlay graphicOverlay, FaceTracker.FrameListener listener) {
        super(graphicOverlay);

        centerPaint.setColor(Color.CYAN);

        textPaint = new Paint();
        textPaint.setColor(Color.CYAN);
        textPaint.setTextSize(40);

        boxPaint = new Paint();
        boxPaint.setColor(Color.CYAN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5);

        lockPaint = new Paint();
        lockPaint.setColor(Color.YELLOW);
        lockPaint.setStyle(Paint.Style.STROKE);
        lockPaint.setStrokeWidth(5);

        this.listener = listener;
    }

    public int getTrackId() {
        return trackId;
    }
    public void setTrackId(int ID, Face face) {
        // Stores the ID sent with onPose and onFace, except that a tap unlock reports -1.
        this.trackId = ID;
        float left = face.getPosition().x;
        face.getWidth();
        float top = face.getPosition().y;
        face.getHeight();
    }
    @Override
    public void onAdded() {
    }
    @Override
    public void onRemoved() {
        unlockFace(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Face face = this.face;
        if (face == null) {
            return;
        }

        // The center is computed in face coordinates and only then mapped to view coordinates.
        float cx = face.getPosition().x + face.getWidth()/2f;
        float cy = face.getPosition().y + face.getHeight()/2f;

        // Draws a circle at the center of the detected face.
        float x = toViewWidth(cx);
        float y = toViewHeight(cy);
        canvas.drawCircle(x, y, 10, centerPaint);

        float mx = toViewX(face.getWidth()/2f);
        float my = toViewY(face.getHeight()/2f);
        // Draws a bounding box around the face.
        canvas.drawRect(x-mx, y-my, x+mx, y+my, boxPaint);

        synchronized (lockPoint) {
            if (locked) {
                // Draws a bounding box representing the locked point.
                float rectSize = 5.0f;
                float left = toViewWidth(lockPoint.x) - rectSize;
                float top = toViewHeight(lockPoint.y) - rectSize;
                float right = toViewWidth(lockPoint.x) + rectSize;
                float bottom = toViewHeight(lockPoint.y) + rectSize;
                canvas.drawRect(left, top, right, bottom, lockPaint);
            }
        }
    }
    public void trackFace(Face face, int props, int num) {
        float cx = face.getPosition().x + face.getWidth()/2f;
        float cy = face.getPosition().y + face.getHeight()/2f;
        this.face = face;
        invalidate();

        // lockSize 0 means no lock, because resetLock sets it to 0. lockPoint is its monitor.
        synchronized (lockPoint) {
            if(lockSize != 0) {
                // The size is the box diagonal: a 60 by 80 face gives 100, so with lockSize 100
                // dsize is 0, and a larger face gives a positive dsize.
                float thisSize = (float) Math.sqrt(face.getWidth() * face.getWidth() + face.getHeight() * face.getHeight());

                // Reports the movement of the face relative to the locked point.
                float dx = cx - lockPoint.x ;
                float dy = cy - lockPoint.y ;
                float dsize = thisSize - lockSize;
                if(listener!=null) listener.onPose(trackId, cx, cy, thisSize, dx, dy, dsize);
            }
        }
    }
    public void setLock(boolean lock, PointF pos, float size) {
        // Does nothing when the requested state matches the current one, so repeated calls send no
        // listener events.
        if (lock != locked) {
            synchronized (lockPoint) {
                locked = lock;
                if (locked) {
                    lockPoint.set(pos);
                    lockSize = size;
                    boxPaint.setColor(Color.RED);
                } else {
                    // resetLock also turns the box cyan again and zeroes lockSize, which stops
                    // pose reports.
                    resetLock();
                }
                AppLogger.logDebug("setFaceLock - %5.2f, %5.2f, %5.2f", lockPoint.x, lockPoint.y, lockSize);
                if(listener!=null)listener.onFace(trackId, pos.x, pos.y, lockSize, lock);
            }
            invalidate();
        }
    }
    public boolean unlock() {
        return unlockFace(false);
    }
    /**
     * With reset false only the locked flag clears, so lockSize stays nonzero and trackFace keeps
     * reporting poses against the old point while draw no longer shows it; onRemoved passes true
     * to clear everything.
     */
    private boolean unlockFace(boolean reset) {
        boolean ret = false;

        synchronized(lockPoint) {
            ret = locked;
            if(locked) {
                locked = false;
                if(reset)
                    resetLock();
                if(listener!=null)listener.onFace(trackId, 0, 0, 0, false);
                AppLogger.logDebug("FACE UNLOCKED");
            }
        }
        invalidate();
        return ret;
    }
    private void resetLock() {
        boxPaint.setColor(Color.CYAN);
        lockPoint.set(0, 0);
        lockSize = 0f;
    }
    @Override
    public boolean onTouch(MotionEvent e) {
        Face face = this.face;
        if(face==null) return false;

        float cx = face.getPosition().x + face.getWidth()/2f;
        float cy = face.getPosition().y + face.getHeight()/2f;

        float bx = toViewWidth(cx);
        float by = toViewHeight(cy);
        float mx = toViewX(face.getWidth()/2);
        float my = toViewY(face.getHeight()/2);

        float tx = e.getX(), ty = e.getY();
        if(e.getAction()== MotionEvent.ACTION_DOWN) {
            // The hit test uses the same center-plus-half-size box that draw outlines, so only
            // taps inside the visible box toggle the lock.
            if((bx-mx) <= tx && tx <= (bx+mx) && (by-my) <= ty && ty <= (by+my)) {
                synchronized (lockPoint) {
                    locked = !locked;
                    if(locked) {
                        boxPaint.setColor(Color.RED);
                        lockPoint.set(cx, cy);
                        lockSize = (float) Math.sqrt(face.getWidth() * face.getWidth() + face.getHeight() * face.getHeight());

                        if(listener!=null)listener.onFace(trackId, cx, cy, lockSize, true);
                        AppLogger.logDebug("FACE LOCKED - %5.2f, %5.2f, %5.2f", cx, cy, lockSize);
                    } else {
                        resetLock();
                        // A tap unlock reports track ID -1, unlike unlockFace, which reports the
                        // current ID.
                        if(listener!=null)listener.onFace(-1, 0, 0, 0, false);
                        AppLogger.logDebug("FACE UNLOCKED");
                    }
                }
                return false;
            }
        }
        // Always returns false, so the event is never reported as consumed.
        return false;
    }
}

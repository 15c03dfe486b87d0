/*
 * Lets the user drag a rectangle over the overlay, confirm it by tapping a blinking GO label, and
 * afterwards draws a tracked area supplied from outside. onTouch drives a small state machine
 * covering idle, dragging, awaiting confirmation, area set and target missing. draw renders what
 * the current state needs, so both methods share the state, the two drag corners and the label
 * bounds. A timer bumps a tick counter every second and redraws; labels show only on even ticks,
 * so they blink, and onTouch and setMissing reset the tick. The confirmed rectangle is handed over
 * through isSelected and getResult, and onRemoved stops the timer.
 */
package com.cyvefen.d.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import georegression.struct.point.Point2D_F32;
import georegression.struct.point.Point2D_I32;
import georegression.struct.shapes.Quadrilateral_F64;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.R;

import java.util.Timer;
import java.util.TimerTask;

class AreaSelectGraphic extends GraphicOverlay.Graphic {

    /**
     * States of the selection flow; onTouch moves between them and draw picks what to render from
     * the current one.
     */
    private enum State {
        IDLE,
        POINT_START,
        REQUEST_GO,
        AREA_SET,
        MISSING,
        AREA_TOO_SMALL
    }

    private State state = State.IDLE;
    /**
     * Drag corners in view pixels; after a finished drag they are normalised so startPoint is
     * top-left and endPoint bottom-right.
     */
    private Point2D_I32 startPoint = new Point2D_I32();
    private Point2D_I32 endPoint = new Point2D_I32();

    private Paint textPaint;
    private Paint boxPaint;
    private Paint circlePaint;
    /**
     * Bounds of the GO label as last drawn; taps in REQUEST_GO are hit-tested against it, so it
     * only reflects a frame where the label was visible on an even tick.
     */
    private Rect textBounds;
    /**
     * Tracked area from setArea, in the coordinates that toViewWidth and toViewHeight convert to
     * view pixels; drawn only in AREA_SET.
     */
    private Quadrilateral_F64 area;
    /**
     * Reused for every confirmed selection and overwritten in place, so a caller keeping the
     * returned reference sees the next selection's corners.
     */
    private Quadrilateral_F64 result = new Quadrilateral_F64();
    /**
     * Set when the user taps GO and cleared by getResult, so a poller reads the result once per
     * confirmation.
     */
    private boolean selected;
    private Timer timer;
    /**
     * Seconds counter advanced by the timer; its low bit gates the blinking labels and MISSING
     * uses it as a timeout.
     */
    private int tick;

    AreaSelectGraphic(GraphicOverlay overlay) {
        super(overlay);

         boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        boxPaint.setStrokeWidth(4.0f);
        boxPaint.setColor(Color.argb(128, 0, 255, 0));

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.YELLOW);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(2.0f); // Text thickness
        textPaint.setTextAlign(Paint.Align.LEFT); // Text alignment
        textPaint.setColor(Color.YELLOW); // Set text color
        textPaint.setTextSize(50f); // Text size in pixels
        textBounds = new Rect();

        selected = false;
        // The timer runs on its own background thread until onRemoved cancels it.
        timer = new Timer();
        tick = 0;

        // Redraw once a second so the labels blink
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                ++tick;
                invalidate();
            }
        }, 0, 1000);
    }

    /**
     * Draws a white outline, then overdraws the middle of every side in green, leaving white
     * corner segments len long. len is 20% of the shorter side: a 100 x 50 box gives len 10, so
     * the top edge is green from l+10 to r-10. It leaves boxPaint as an opaque green stroke, which
     * is why POINT_START sets colour and style again before drawing.
     */
    private void drawBox(Canvas canvas, int l, int t, int r, int b) {
        int len;
        int dx = Math.abs(l - r);
        int dy = Math.abs(t - b);
        len = (int)(0.2f * Math.min(dx, dy));

        boxPaint.setColor(Color.argb(255, 255, 255, 255));
        boxPaint.setStyle(Paint.Style.STROKE);
        // 1. 전체 사각형 (밑줄)
        canvas.drawRect(l, t, r, b, boxPaint);

        boxPaint.setColor(Color.argb(255, 0, 255, 0));
        // 2. 각 변의 가운데 부분 그리기
        canvas.drawLine(l + len, t, r - len, t, boxPaint);
        canvas.drawLine(l + len, b, r - len, b, boxPaint);
        canvas.drawLine(l, t + len, l, b - len, boxPaint);
        canvas.drawLine(r, t + len, r, b - len, boxPaint);
    }

    /**
     * Accepts the drag only when both width and height are at least 20 pixels; a 30 x 19 drag is
     * rejected.
     */
    private boolean isLargeEnough(Point2D_I32 sp, Point2D_I32 ep) {

        if (Math.abs(sp.x - ep.x) < 20) return false;
        if (Math.abs(sp.y - ep.y) < 20) return false;
        return true;
    }

    /**
     * Clears selected as a side effect, so call isSelected first and getResult once per
     * confirmation; the corners are in the fromView coordinates computed in onTouch.
     */
    public Quadrilateral_F64 getResult() {
        selected = false;
        return result;
    }

    @Override
    public void draw(Canvas canvas) {

        // Sorting the corners lets drawing work whichever direction the finger was dragged.
        int startX = Math.min(startPoint.getX(), endPoint.getX());
        int startY = Math.min(startPoint.getY(), endPoint.getY());
        int endX = Math.max(startPoint.getX(), endPoint.getX());
        int endY = Math.max(startPoint.getY(), endPoint.getY());
        Quadrilateral_F64 loc;

        switch (state) {
            case MISSING:
                // Shown on even ticks only. Once tick passes 4, about five seconds after
                // setMissing, the next draw falls back to IDLE; the switch happens here, so it
                // waits for a redraw.
                if ((tick&1) == 0) {
                    textPaint.setTextSize(50); // Text size in pixels
                    GraphicOverlay.drawLabel(getOverlay().getContext(), canvas, canvas.getWidth()/2, canvas.getHeight() - 180, true, R.string.ap_object_target_missing, textPaint);
                }
                if (tick > 4) {
                    state = State.IDLE;
                }
                break;
            case IDLE:
                if ((tick&1) == 0) {
                    textPaint.setTextSize(50); // Text size in pixels
                    GraphicOverlay.drawLabel(getOverlay().getContext(), canvas, canvas.getWidth() / 2, canvas.getHeight() - 180, true, R.string.ap_object_set_area, textPaint);
                }
                break;
            // Translucent fill first, then an opaque outline over the same rectangle while the
            // finger is down.
            case POINT_START:
                boxPaint.setColor(Color.argb(128, 0, 128, 0));
                boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(startX, startY, endX, endY, boxPaint);
                boxPaint.setColor(Color.argb(255, 0, 255, 0));
                boxPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(startX, startY, endX, endY, boxPaint);
                break;
            case REQUEST_GO:
                drawBox(canvas, startX, startY, endX, endY);

                if ((tick & 1) == 0) {

                    // The GO label sits at the box's top-right corner in larger text, and its
                    // returned bounds are kept for hit-testing in onTouch.
                    textPaint.setTextSize(100); // Text size in pixels
                    Rect rr = GraphicOverlay.drawLabel(getOverlay().getContext(), canvas, endX, startY, false, R.string.ap_object_go, textPaint);
                    textBounds.set(rr);
                }
                break;
            case AREA_SET:
                loc = area;
                if (loc != null) {
                    // The centre is A plus half the spans along A-B and A-D, in area coordinates
                    // before conversion. dx/2 is integer division, so a 15-wide area puts the
                    // centre 7 past A.x.
                    int dx = (int)(loc.getB().x - loc.getA().x);
                    int dy = (int)(loc.getD().y - loc.getA().y);
                    canvas.drawCircle(toViewWidth((float) loc.getA().x + dx/2), toViewHeight((float) loc.getA().y + dy/2), 10, circlePaint);

                    // The box spans corner A to corner C, each converted to view pixels.
                    drawBox(canvas, (int)toViewWidth((float) loc.getA().x), (int)toViewHeight((float) loc.getA().y),  (int)toViewWidth((float) loc.getC().x), (int)toViewHeight((float) loc.getC().y));

                }
                break;
            default:
                break;
        }
    }

    void setArea(Quadrilateral_F64 newArea) {
        // Updates when a new area is given or when null clears an existing one; null while already
        // null skips the redraw.
        if ((newArea == null && newArea != area) || (newArea != null)) {
            area = newArea;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        switch (state) {
            case MISSING:
            case IDLE:
            case AREA_SET:
            case AREA_TOO_SMALL:
                // A press from any resting state starts a drag with both corners at the touch
                // point; other actions are ignored.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());
                    endPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());

                    state = State.POINT_START;
                }
                break;
            case POINT_START:
                if (MotionEvent.ACTION_MOVE == motionEvent.getActionMasked()) {
                    endPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());
                }
                else if (MotionEvent.ACTION_UP == motionEvent.getActionMasked()) {
                    // On release the corners are sorted so start is top-left, then the size
                    // decides between going back to IDLE and asking for confirmation.
                    endPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());

                    int l = Math.min(startPoint.getX(), endPoint.getX());
                    int r = Math.max(startPoint.getX(), endPoint.getX());
                    int t = Math.min(startPoint.getY(), endPoint.getY());
                    int b = Math.max(startPoint.getY(), endPoint.getY());

                    startPoint.set(l, t);
                    endPoint.set(r, b);

                    if (!isLargeEnough(startPoint, endPoint)) {
                        state = State.IDLE;
                    } else {
                        state = State.REQUEST_GO;

                        // The result is stored in fromView coordinates. getA() gets the top-left
                        // corner and getC() the bottom-right one; getB() and getD() are built from those
                        // two as top-right and bottom-left.
                        result.getA().set(fromViewWidth(startPoint.x), fromViewHeight(startPoint.y));
                        result.getC().set(fromViewWidth(endPoint.x), fromViewHeight(endPoint.y));
                        result.getB().set(result.getC().x, result.getA().y);
                        result.getD().set(result.getA().x, result.getC().y);
                    }
                }
                break;
            case REQUEST_GO:
                // Only presses count: one inside the GO label's last drawn bounds confirms and
                // raises selected, and one anywhere else discards the selection.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (!textBounds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        state = State.IDLE;
                    } else {
                        state = State.AREA_SET;
                        selected = true;
                    }
                }
                break;
            default:
                break;
        }

        // Every touch restarts the blink cycle at an even tick, so labels appear at once on the
        // redraw.
        tick = 0;
        invalidate();
        return true;
    }

    /**
     * Computes the centre from corner A and the A-B and A-D spans, truncating the spans to whole
     * numbers first: A.x 10.0 and B.x 25.7 give dx 15 and centre x 17.5.
     */
    public Point2D_F32 getCenter(Quadrilateral_F64 area) {

        float dx = (int)(area.getB().x - area.getA().x);
        float dy = (int)(area.getD().y - area.getA().y);

        return new Point2D_F32((float) area.getA().x + dx/2.0f, (float) area.getA().y + dy/2.0f);
    }


    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onAdded() {

    }

    /**
     * True after the user confirmed a selection by tapping GO.
     */
    public boolean isAreaSet() {
        return state == State.AREA_SET;
    }

    /**
     * Restarts the tick so the missing-target label blinks for about five seconds before draw
     * returns to IDLE.
     */
    public void setMissing() {

        tick = 0;
        state = State.MISSING;
        invalidate();

    }

    @Override
    public void onRemoved() {
        // Clears the tracked area and the state, then cancels the timer so no more periodic
        // redraws happen; a cancelled Timer can't be scheduled again.
        area = null;
        state = State.IDLE;
        invalidate();

        timer.cancel();
        timer.purge();
    }

}

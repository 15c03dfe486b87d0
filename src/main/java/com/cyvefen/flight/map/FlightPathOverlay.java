/*
 * Draws the drone's recorded path, map markers, a touch-chosen target and the drone icon over a
 * GridOverlay that supplies the origin and grid-to-pixel scaling. Telemetry poses come in through
 * addTrailPoint and are stored in a bounded trail list. draw turns grid coordinates into screen
 * pixels for every item, negating Y so that positive grid Y points up the screen. setProjection
 * has to be called before draw or onTouch, since both use the grid without a null check. A tap
 * while touch is enabled stores a target in grid units, and getTouchTarget hands out each new
 * target once.
 */
package com.cyvefen.flight.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.editor.GridOverlay;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.FlaggedPose;
import com.cyvefen.geometry.Vector32;

import java.util.LinkedList;

public class FlightPathOverlay extends GraphicOverlay.Graphic {

    private GridOverlay projection;
    private LinkedList<FlaggedPose> markers;
    private int viewWidth;
    private int viewHeight;
    /**
     * Cap on stored poses; going past it thins the older part of the trail.
     */
    private final int maxTrailPoints = 5000;
    /**
     * Both targets hold Float.MIN_VALUE on every axis to mean "no target". droneTarget remembers
     * the last target already returned by getTouchTarget.
     */
    private Vector32 touchTarget = new Vector32();
    private Vector32 droneTarget = new Vector32();

    private boolean touchEnabled=false;

    private LinkedList<Body> trail=new LinkedList<>();

    private Paint trailPaint;
    private Paint markerPaint;

    private Bitmap planeBitmap;
    private Bitmap poiBitmap;
    private Bitmap homeBitmap;
    private Bitmap targetBitmap;

    private Matrix iconMatrix = new Matrix();
    private Paint targetPaint;
    private PathEffect dashEffect;

    public FlightPathOverlay(GraphicOverlay overlay) {
        super(overlay);

        trailPaint = new Paint();
        trailPaint.setColor(Color.argb(200, 249, 255, 216));
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(2.0f);

        markerPaint = new Paint();
        markerPaint.setColor(Color.RED);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setStrokeWidth(2.0f);
        markerPaint.setTextSize(24);

        targetPaint = new Paint();
        targetPaint.setStrokeWidth(2.0f);

        dashEffect = new DashPathEffect(new float[]{5, 5}, 1);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        planeBitmap = BitmapFactory.decodeResource(overlay.getResources(), R.drawable.airplane_32, opts);
        targetBitmap = BitmapFactory.decodeResource(overlay.getResources(), R.drawable.marker_20, opts);
        poiBitmap = BitmapFactory.decodeResource(overlay.getResources(), R.drawable.pin_poi_24, opts);
        homeBitmap = BitmapFactory.decodeResource(overlay.getResources(), R.drawable.pin_home_24, opts);
    }

    /**
     * Draws the first marker with the home icon and every later one with the POI icon, each
     * centred on its point by subtracting half the bitmap size. The list shared through setMarkers
     * is locked while it is read.
     */
    private void drawMarkers(Canvas canvas) {
        if (markers != null) {
            synchronized (markers) {
                if (markers.size() < 1) return;

                int dx = projection.getOriginX();
                int dy = projection.getOriginY();
                FlaggedPose p = markers.getFirst();
                int centerX = homeBitmap.getWidth() / 2;
                int centerY = homeBitmap.getHeight() / 2;
                int ix = projection.gridToPixels(p.getX()) + dx - centerX;
                int iy = projection.gridToPixels(-p.getY()) + dy - centerY;

                canvas.drawBitmap(homeBitmap, ix, iy, markerPaint);

                if (markers.size() > 1) {
                    for (int i = 1; i < markers.size(); i++) {
                        p = markers.get(i);
                        centerX = poiBitmap.getWidth() / 2;
                        centerY = poiBitmap.getHeight() / 2;
                        ix = projection.gridToPixels(p.getX()) + dx - centerX;
                        iy = projection.gridToPixels(-p.getY()) + dy - centerY;

                        canvas.drawBitmap(poiBitmap, ix, iy, markerPaint);
                    }
                }
            }
        }
    }

    /**
     * Joins consecutive trail poses with straight segments in screen pixels. The first segment
     * starts and ends on the first pose, so it draws nothing visible.
     */
    private void drawTrail(Canvas canvas) {
        int dx = projection.getOriginX();
        int dy = projection.getOriginY();

        synchronized (trail) {
            Path trailPath = new Path();
            if (trail.size() > 1) {
                trailPath.reset();
                Body p1 = trail.getFirst();
                int lastX = projection.gridToPixels(p1.getX()) + dx;
                int lastY = projection.gridToPixels(-p1.getY()) + dy;

                trailPaint.setStyle(Paint.Style.STROKE);
                for (Body p2 : trail) {
                    int sx = projection.gridToPixels(p2.getX()) + dx;
                    int sy = projection.gridToPixels(-p2.getY()) + dy;
                    canvas.drawLine(lastX, lastY, sx, sy, trailPaint);
                    lastX = sx;
                    lastY = sy;
                }
            }
        }
    }

    public void clearTrail() {
        synchronized (trail) {
            if (trail.size() > 0) {
                trail.clear();
            }

            // Setting both targets to the same sentinel hides the target marker and makes
            // getTouchTarget return null until a new tap.
            touchTarget.set(Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
            droneTarget.set(Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        int dx = projection.getOriginX();
        int dy = projection.getOriginY();
        Body current = new Body();

        drawTrail(canvas);
        projection.drawTrail(canvas, this.trail);

        //touch target marker
        if (touchTarget.x != Float.MIN_VALUE && touchTarget.y != Float.MIN_VALUE) {
            Vector32 t = touchTarget;
            int centerX = targetBitmap.getWidth() / 2;
            int centerY = targetBitmap.getHeight() / 2;
            // Converts the target from grid units to pixels and shifts it by half the icon size so
            // the bitmap is centred on it.
            int ix = dx + projection.gridToPixels(t.x) - centerX;
            int iy = dy + projection.gridToPixels(-t.y) - centerY;

            canvas.drawBitmap(targetBitmap, ix, iy, markerPaint);
        }

        drawMarkers(canvas);

        // Takes the newest pose under the lock. With an empty trail, the default Body built above
        // is drawn instead.
        synchronized (trail) {
            if (trail.size() > 0) {
                current = trail.getLast();
            }
        }

        if (current != null) {
            //current position marker
            int centerX = planeBitmap.getWidth() / 2;
            int centerY = planeBitmap.getHeight() / 2;
            iconMatrix.reset();
            // Rotates the plane icon by the heading about its own centre, then moves it so that
            // centre lands on the drone's pixel position.
            iconMatrix.setRotate(current.getHeading(), centerX, centerY);
            iconMatrix.postTranslate(dx + projection.gridToPixels(current.getX()) - centerX, dy + projection.gridToPixels(-current.getY()) - centerY);
            canvas.drawBitmap(planeBitmap, iconMatrix, trailPaint);
        }
    }

    public void addTrailPoint(Body p) {
        synchronized (trail) {

            if (trail.size() > 0) {
                Body last = trail.getLast();
                // A pose equal to the last one in X, Y and heading is dropped without a redraw, so
                // hovering in place does not grow the list.
                if (p.getX() == last.getX() && p.getY() == last.getY() && p.getHeading() == last.getHeading()) {
                    return;
                }
            }

            trail.add(p);
            if (trail.size() > maxTrailPoints) {
                // Removing by index shifts later entries down. With 5001 points, the loop drops
                // original entries 1, 3, 5 … 4997, which is 2499 in all, keeping the first pose
                // and 2502 points.
                for (int i = 1; i < (maxTrailPoints / 2); i++) {
                    trail.remove(i);
                }
            }
        }
        invalidate();
    }

    public void setProjection(GridOverlay projection) {
        this.projection = projection;
    }

    public void setMarkers(LinkedList<FlaggedPose> markers) {
        this.markers = markers;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRemoved() {

    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;

        // Turning touch off also clears any pending target, so its marker disappears and
        // getTouchTarget returns null.
        if (!enabled) {
            touchTarget.set(Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
            droneTarget.set(Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
        }

        invalidate();
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (!touchEnabled)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // touches inside the selection area are not used as targets
            Rect selection = projection.getSelectionRect();
            if (selection != null && selection.contains(x, y)) {
                return false;
            }

            // The tap is turned from screen pixels into grid units, and draw converts it back on
            // every frame, so the marker follows the map when the grid origin or scale changes.
            float gridX = projection.toGridX(false, x);
            float gridY = projection.toGridY(false, y);
            synchronized (touchTarget) {
                touchTarget.set(gridX, gridY, 0.0f);
            }

            int dx = projection.getOriginX();
            int dy = projection.getOriginY();
            int centerX = targetBitmap.getWidth() / 2;
            int centerY = targetBitmap.getHeight() / 2;
            float px = dx + projection.gridToPixels(gridX);
            float py = dy + projection.gridToPixels(-gridY);
            int sx = (int) px;
            int sy = (int) py;
            // Requests a redraw of just the icon-sized box centred on the new target.
            invalidateRect(sx - centerX, sy - centerY, sx + centerX, sy + centerY);
            return true;
        }
        return false;
    }

    public Vector32 getTouchTarget() {
        // Returns each new target once. After the target is copied into droneTarget, further calls
        // give null until a tap changes touchTarget. The returned object is the live field itself.
        if (touchTarget.isEqualTo(droneTarget)) return null;
        droneTarget.setFrom(touchTarget);
        return touchTarget;
    }
}

/*
 * Runs the map flight mode, which ignores camera frames and draws the drone's path on a grid.
 * start puts a GridOverlay and a FlightPathOverlay on the shared GraphicOverlay and points the
 * path overlay at the grid. onTelemetry then keeps the drone in view and feeds each pose to the
 * trail, and stop takes both overlays off again. The UI drives zooming, touch targets, trail
 * clearing, the selection rectangle and markers through numeric codes in handleEvent, and reads
 * the two overlays back through getValue.
 */
package com.cyvefen.flight.map;

import android.graphics.Rect;
import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.editor.GridOverlay;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.FlaggedPose;

import java.util.LinkedList;

public class FlightModeController extends TrackingController {

    private GridOverlay projection;
    private FlightPathOverlay flightOverlay;

    /**
     * Selection rectangle handed in by event 7. It is only applied to the grid when start runs,
     * and stop resets it to null.
     */
    private Rect clipRect = null;

    public FlightModeController(WiFiConApp app, GraphicOverlay overlay, TrackingListener listener) {
        super(app, overlay, listener);

        projection = new GridOverlay(getOverlay());
        flightOverlay = new FlightPathOverlay(getOverlay());
    }

    @Override
    public PidController getController(int control) {
        // No PID controller is exposed for any control in this mode.
        return null;
    }

    @Override
    public void start() {
        if (projection != null) {
            projection.setCellSize(100.0f);
            projection.setLineMode(0);
            projection.setSelectionRect(clipRect);

            int dw = getOverlay().getDimensionWidth() / 2;
            int dh = getOverlay().getDimensionHeight() / 2;
            // The grid goes in at position 0 of the overlay list, and the path overlay is added
            // after it.
            getOverlay().add(0, projection);
        }

        if (flightOverlay != null) {
            // The path overlay reads its origin and grid-to-pixel scale from this grid when it
            // draws, so the grid must be set before the overlay is added.
            flightOverlay.setProjection(projection);
            getOverlay().add(flightOverlay);
        }

    }

    @Override
    public void processFrame(Image image) {

    }

    @Override
    public void onTelemetry(Body state) {
        if (projection != null) {
            projection.ensureVisible((int) state.getX(), (int) state.getY());
        }

        if (flightOverlay != null) {
            flightOverlay.addTrailPoint(state);
        }
    }

    @Override
    public void stop() {
        clipRect = null;
        if (flightOverlay != null) {
            getOverlay().remove(flightOverlay);
        }

        if (projection != null) {
            getOverlay().remove(projection);
        }
    }

    @Override
    public int handleEvent(int event, Object o) {
        // Codes 2 and 4 ask whether a zoom step is possible, and 3 and 5 perform it. Each returns
        // 1 for yes or success and 0 otherwise, including when the grid is missing.
        switch (event) {
            case 1:
                boolean enabled = (boolean) o;

                if (flightOverlay != null) {
                    flightOverlay.setTouchEnabled(enabled);
                }
                return 1;
            case 2:
                return projection != null && projection.canZoomOut() ? 1 : 0;
            case 3:
                if (projection != null) {
                    return projection.zoomOut() ? 1 : 0;
                }
                break;
            case 4:
                return projection != null && projection.canZoomIn() ? 1 : 0;
            case 5:
                if (projection != null) {
                    return projection.zoomIn() ? 1 : 0;
                }
                break;
            case 6:
                if (flightOverlay != null) {
                    flightOverlay.clearTrail();
                }
                break;
            case 7:
                clipRect = (Rect) o;
                break;
            case 10:
                if (flightOverlay != null) {
                    flightOverlay.setMarkers((LinkedList<FlaggedPose>) o);
                }
                break;
        }
        return 0;
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case 8:
                return projection;
            case 9:
                return flightOverlay;
        }

        return null;
    }
}

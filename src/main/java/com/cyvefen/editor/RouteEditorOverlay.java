/*
 * Draws an editable drone route on a grid map and turns touches into route edits. Waypoints live
 * in a shared list that onTouch, handleTap and drawPath all lock on; coordinates are kept in grid
 * units, and the GridOverlay from setMapper converts them to and from pixels, so setMapper must be
 * called before any draw or touch. The current edit mode chooses what a tap does: add, drag,
 * delete, cut and paste a tail, toggle marker flags, or open a picker dialog or radial menu whose
 * dismiss callback writes the result into the waypoint later. After each edit, normalizeFlags runs
 * over the whole list and the overlay is redrawn; the route is kept in a fixed temp file across
 * saveState and restoreState.
 */
package com.cyvefen.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;

import com.cyvefen.Dialogs.OrbitDialog;
import com.cyvefen.Dialogs.PanoramaDialog;
import com.cyvefen.Dialogs.WheelPickerDialog;
import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.geometry.Borders;
import com.cyvefen.geometry.FlaggedPose;
import com.cyvefen.geometry.PathStore;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.TrackingConfig;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.overlay.RadialMenuOverlay;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;

import java.util.LinkedList;
import java.util.Locale;

public class RouteEditorOverlay extends GraphicOverlay.Graphic {
    private final int colorPath = Color.BLUE;
    private final int colorPathPrevious = Color.DKGRAY;
    private final int colorGreen = Color.GREEN;
    private final int colorRed = Color.RED;
    private final int colorCyan = Color.argb(255, 12, 231, 254);
    private final int colorWhite = Color.WHITE;
    private final int colorOrbit = Color.argb(255, 97, 115, 194);
    private final int colorRedMarker = Color.RED;
    private final int colorPhoto = Color.argb(255, 156, 221, 5); // Yellow Green
    private final int markerOffset = 20;
    private final int markerRadius = 26;
    private final int ovalRadius = 28;
    private final float defaultValue = 1.0f;
    private final float minAltitude = 0.5f;
    private final float maxAltitude = 30.0f;
    private int canvasWidth, canvasHeight;
    /**
     * Converts between grid and pixel coordinates and gives the hit size; it must be set before
     * draw or onTouch run.
     */
    private GridOverlay mapper;
    /**
     * The route itself, in grid units; it is also the lock object for list changes made by touch,
     * tap and draw.
     */
    private LinkedList<FlaggedPose> waypoints = new LinkedList<>();
    private Matrix iconMatrix = new Matrix();
    private Paint pathPaint, markerPaint, iconPaint;
    private Bitmap airplaneIcon;
    /**
     * Edit mode 0 drags waypoints, 1 adds them, 2 deletes, 3 cuts or pastes a tail, and 4 to 12
     * each pick a branch in handleTap.
     */
    private int editMode = 0;
    /**
     * -1 means nothing is selected; when it matches the drawing index, drawPath tints that
     * airplane icon.
     */
    private int selectedIndex = -1; // index of path
    private boolean enabled = true;
    private GraphicOverlay graphicOverlay;
    /**
     * Holds the radial menu opened in mode 8 so it can be reused and removed again when the mode
     * changes.
     */
    private GraphicOverlay.Graphic activeOverlay = null;
    private boolean touchRelative = true;
    /**
     * Grid offset added to every waypoint when drawing; it changes only where the route shows, not
     * the stored waypoints.
     */
    private Vector32 origin = new Vector32();
    /**
     * List position the cut tail came from, or -1 when no cut is pending; setMode(0) puts the tail
     * back here.
     */
    private int insertIndex = -1;
    /**
     * The tail cut off in mode 3, drawn dashed in dark gray until it is pasted or put back.
     */
    private LinkedList<FlaggedPose> movedWaypoints = new LinkedList<>();
    /**
     * Color matrix rows give R, G, B, A; with only the green and alpha rows kept, the selected
     * icon shows in its green channel only.
     */
    private ColorMatrixColorFilter highlightFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
            0, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0}));

    public RouteEditorOverlay(GraphicOverlay graphicOverlay) {
        super(graphicOverlay);

        pathPaint = new Paint();
        pathPaint.setColor(colorPath);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(2.0f);

        markerPaint = new Paint();
        markerPaint.setColor(colorPathPrevious);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2.0f);
        markerPaint.setTextSize(20.0f);

        iconPaint = new Paint();
        iconPaint.setStrokeWidth(2.0f);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Shared icon drawn at every waypoint, rotated to the waypoint heading.
        airplaneIcon = BitmapFactory.decodeResource(graphicOverlay.getResources(), R.drawable.airplane_32, options);

        this.graphicOverlay = graphicOverlay;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRemoved() {
    }

    /**
     * Hit test in grid units: each waypoint owns a square of half-width zoom/2 around it. Example:
     * zoom 2 and a waypoint at (3, 4) catch x in [2, 4] and y in [3, 5]. Searching from the end
     * means that where squares overlap, the later waypoint, drawn on top, wins.
     */
    private int indexAt(float x, float y) {
        float gridSize = mapper.getZoom() / 2.0f;
        synchronized (waypoints) {
            for (int i = waypoints.size() - 1; i >= 0; --i) {
                FlaggedPose waypoint = waypoints.get(i);
                if (waypoint.getX() - gridSize <= x && x <= waypoint.getX() + gridSize &&
                        waypoint.getY() - gridSize <= y && y <= waypoint.getY() + gridSize) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Draws one waypoint list as joined segments, with a marker for the flag each waypoint
     * carries, an airplane icon at its heading and, if set, its elevation. A blue color draws
     * solid lines and counts as the main route; any other color draws dashed.
     */
    private void drawPath(Canvas canvas, LinkedList<FlaggedPose> waypoints, int color) {
        int originX = mapper.getOriginX();
        int originY = mapper.getOriginY();

        synchronized (waypoints) {
            // Scratch poses hold each item shifted by origin, so the offset is added only for
            // drawing.
            FlaggedPose last = new FlaggedPose(), waypoint = new FlaggedPose();
            Path path = new Path();
            if (waypoints.size() > 0) {
                path.reset();
                int index = 0;
                // Starting the previous point at the first waypoint makes the first segment zero
                // length, so n waypoints give n - 1 visible lines.
                last.copyFrom(waypoints.getFirst());
                last.getPosition().x += origin.x;
                last.getPosition().y += origin.y;
                int lastX = originX + mapper.gridToPixels(last.getX());
                // The y value is negated before conversion, so larger grid y appears higher on
                // screen.
                int lastY = originY + mapper.gridToPixels(-last.getY());

                for (FlaggedPose item : waypoints) {
                    waypoint.copyFrom(item);
                    waypoint.getPosition().x += origin.x;
                    waypoint.getPosition().y += origin.y;
                    int currentX = originX + mapper.gridToPixels(waypoint.getX());
                    int currentY = originY + mapper.gridToPixels(-waypoint.getY());

                    pathPaint.setColor(color);
                    pathPaint.setStyle(Paint.Style.STROKE);
                    if (color != Color.BLUE) {
                        DashPathEffect effect = new DashPathEffect(new float[]{5, 5}, 1);
                        pathPaint.setPathEffect(effect);
                    } else {
                        pathPaint.setPathEffect(null);
                    }
                    canvas.drawLine(lastX, lastY, currentX, currentY, pathPaint);
                    // The green and red flags draw a filled half-height oval, 2 * ovalRadius wide
                    // and ovalRadius tall, hanging below the point; these are checked apart from
                    // the marker chain below, so either can show with one of those markers.
                    if (BitUtils.containsAll(waypoint.getFlags(), 0x10000000)) {
                        markerPaint.setColor(colorGreen);
                        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawOval(
                                originX + mapper.gridToPixels(waypoint.getX()) - ovalRadius,
                                originY + mapper.gridToPixels(-waypoint.getY()),
                                originX + mapper.gridToPixels(waypoint.getX()) + ovalRadius,
                                originY + mapper.gridToPixels(-waypoint.getY()) + ovalRadius,
                                markerPaint
                        );
                    } else if (BitUtils.containsAll(waypoint.getFlags(), 0x20000000)) {
                        markerPaint.setColor(colorRed);
                        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawOval(
                                originX + mapper.gridToPixels(waypoint.getX()) - ovalRadius,
                                originY + mapper.gridToPixels(-waypoint.getY()),
                                originX + mapper.gridToPixels(waypoint.getX()) + ovalRadius,
                                originY + mapper.gridToPixels(-waypoint.getY()) + ovalRadius,
                                markerPaint
                        );
                    }
                    pathPaint.setColorFilter(null);
                    markerPaint.setStyle(Paint.Style.STROKE);
                    boolean isBack;
                    // Only the first matching flag in order 4, 16, 1, 2, 32 gets a marker, so a
                    // waypoint carrying several shows one. isBack is set in every branch because
                    // the icon angle below needs it.
                    if (BitUtils.containsAll(waypoint.getFlags(), 4)) {
                        // circle around the point beside the waypoint
                        Borders.Border border = new Borders.Border(waypoint.getMode());
                        isBack = border.side != TrackingConfig.Side.INNER;
                        float sinH, cosH;
                        // These reduce to depth * sin(h) and depth * cos(h), putting the center
                        // depth grid units from the waypoint along its heading. Example: heading 0
                        // and depth 2 puts the center at (x, y + 2); the radius is also depth, so
                        // the circle passes through the waypoint.
                        sinH = (float) (-border.depth * Math.sin(-waypoint.getHeadingRadians()));
                        cosH = (float) (border.depth * Math.cos(-waypoint.getHeadingRadians()));
                        int centerX = mapper.gridToPixels(waypoint.getX() + sinH);
                        int centerY = mapper.gridToPixels(-(waypoint.getY() + cosH));

                        pathPaint.setColor(color);
                        canvas.drawCircle(centerX + originX, centerY + originY, mapper.gridToPixels(border.depth), pathPaint);

                        // arc showing the direction of travel around the circle
                        pathPaint.setColor(colorRed);
                        int arcRadius = mapper.gridToPixels(border.depth);
                        canvas.drawArc(
                                centerX + originX - arcRadius,
                                centerY + originY - arcRadius,
                                centerX + originX + arcRadius,
                                centerY + originY + arcRadius,
                                Vector3.wrapDegrees360(waypoint.getHeading()) + 90, (border.width > 0 ? -60 : 60), false, pathPaint
                        );
                    } else if (BitUtils.containsAll(waypoint.getFlags(), 16)) {
                        markerPaint.setColor(colorCyan);
                        canvas.drawCircle(
                                originX + mapper.gridToPixels(waypoint.getX()),
                                originY + mapper.gridToPixels(-waypoint.getY()),
                                markerRadius,
                                markerPaint
                        );
                        isBack = false;
                    } else if (BitUtils.containsAll(waypoint.getFlags(), 1)) {
                        markerPaint.setColor(colorWhite);
                        canvas.drawCircle(
                                originX + mapper.gridToPixels(waypoint.getX()),
                                originY + mapper.gridToPixels(-waypoint.getY()),
                                markerRadius,
                                markerPaint
                        );
                        isBack = false;
                    } else if (BitUtils.containsAll(waypoint.getFlags(), 2)) {
                        markerPaint.setColor(colorOrbit);
                        // Mode 0 on a flag-2 waypoint draws its marker dashed; the path effect is
                        // cleared again after the icon is drawn.
                        if (waypoint.getMode() == 0) {
                            DashPathEffect effect = new DashPathEffect(new float[]{5, 5}, 1);
                            markerPaint.setPathEffect(effect);
                        }
                        canvas.drawCircle(
                                originX + mapper.gridToPixels(waypoint.getX()),
                                originY + mapper.gridToPixels(-waypoint.getY()),
                                markerRadius,
                                markerPaint
                        );
                        isBack = false;
                    } else if (BitUtils.containsAll(waypoint.getFlags(), 32)) {
                        markerPaint.setColor(colorPhoto);  // yellowgreen
                        canvas.drawCircle(
                                originX + mapper.gridToPixels(waypoint.getX()),
                                originY + mapper.gridToPixels(-waypoint.getY()),
                                markerRadius,
                                markerPaint
                        );
                        isBack = false;
                    } else {
                        isBack = false;
                    }

                    Bitmap icon = airplaneIcon;
                    int cx = icon.getWidth() / 2;
                    int cy = icon.getHeight() / 2;
                    // Waypoints whose orbit side is not INNER get the icon turned 180 degrees.
                    float degree = isBack ? waypoint.getHeading() - 180 : waypoint.getHeading();
                    iconMatrix.reset();
                    iconMatrix.setRotate(degree, cx, cy);
                    iconMatrix.postTranslate(
                            currentX - cx,
                            currentY - cy
                    );

                    // The icon is drawn with pathPaint, so its color filter is set or cleared for
                    // every waypoint to keep the highlight from spreading to the next icon.
                    if (color == Color.BLUE && index == selectedIndex) {
                        pathPaint.setColorFilter(highlightFilter);
                    } else {
                        pathPaint.setColorFilter(null);
                    }
                    canvas.drawBitmap(icon, iconMatrix, pathPaint);
                    markerPaint.setPathEffect(null);
                    // Elevation 0 or less counts as unset and shows no label.
                    if (waypoint.getElevation() > 0) {
                        String altString = String.format(Locale.getDefault(), "%4.1f", waypoint.getElevation());
                        markerPaint.setColor(colorPathPrevious);
                        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawText(altString, currentX - 13, currentY + 20, markerPaint);
                    }
                    lastX = currentX;
                    lastY = currentY;
                    ++index;
                }
            }
        }
    }

    /**
     * Acts on a finished tap. The tap is hit-tested again and selects what it hits; a miss clears
     * the selection and does nothing. Dialog and menu results arrive later in their own callbacks,
     * after normalizeFlags has already run here.
     */
    private void handleTap(float x, float y) {
        int index = this.indexAt(x, y);
        selectedIndex = index;
        if (index < 0) {
            return;
        }

        boolean edited = false;
        switch (this.editMode) {
            case 0:
                break;
            case 2:
                synchronized (waypoints) {
                    // After removal, index points at the waypoint that followed the deleted one,
                    // so updateDistances re-aims the two neighbours that are now joined; deleting
                    // the last one leaves index past the end and updates nothing.
                    waypoints.remove(index);
                }
                updateDistances(index);
                edited = true;
                selectedIndex = -1;
                break;
            case 3:
                // cut the tail from the tapped point, or insert the cut tail after it
                synchronized (waypoints) {
                    // An empty cut buffer means this tap cuts; otherwise it pastes. Example with
                    // five waypoints: tapping index 2 moves items 2, 3 and 4 into the buffer; then
                    // tapping index 0 inserts them at 1, 2 and 3, giving order 0, 2, 3, 4, 1.
                    if (movedWaypoints.size() == 0) {
                        int count = waypoints.size();
                        // The first waypoint cannot start a cut, which keeps at least one waypoint
                        // in the route.
                        if (index > 0) {
                            insertIndex = index;
                            selectedIndex = index - 1;
                            for (int i = index; i < count; ++i) {
                                // Each removal shifts the next item into position index, so
                                // reading and removing at the same index walks the whole tail.
                                movedWaypoints.add(waypoints.get(index));
                                waypoints.remove(index);
                            }
                            getCallback().onChanged(1, 3);
                        }
                    } else {
                        int count = movedWaypoints.size();
                        for (int i = 0; i < count; ++i) {
                            // Pasting goes in right after the tapped waypoint, re-aiming headings
                            // at each joint as it goes; the final call also sets the heading of
                            // the route's last waypoint.
                            waypoints.add(index + i + 1, movedWaypoints.get(0));
                            movedWaypoints.remove(0);
                            updateDistances(index + i + 1);
                        }
                        updateDistances(waypoints.size() - 1);
                        insertIndex = -1;
                        movedWaypoints.clear();
                        getCallback().onChanged(2, 3);
                    }
                }
                invalidate();
                edited = true;
                break;
            case 4: {
                edited = true;
                FlaggedPose waypoint = waypoints.get(index);
                waypoint.switchFlag(0x10000000);
                // Toggling this flag also resets the elevation to 1.0, whether the flag is turned
                // on or off.
                waypoint.setElevation(1.0f);
                break;
            }
            case 5: {
                edited = true;
                FlaggedPose waypoint = waypoints.get(index);
                waypoint.switchFlag(0x20000000);
                break;
            }
            case 6: {
                edited = true;
                final FlaggedPose waypoint = waypoints.get(index);
                final WheelPickerDialog dialog = new WheelPickerDialog(getOverlay().getContext(), "TURN");
                // The picker runs from 0 to 360 degrees; the chosen value is wrapped with
                // wrapDegrees180 before it is stored.
                dialog.populate("%3.0f deg", 0.0f, 360.0f, 1.0f, 5.0f, Vector3.wrapDegrees360(waypoint.getHeading()));
                dialog.showDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!dialog.isCancelled()) {
                            float degree = dialog.getValue();
                            waypoint.setHeading(Vector3.wrapDegrees180(degree));
                            invalidate();
                        }
                    }
                });

                break;
            }
            case 7: {
                edited = true;
                final FlaggedPose waypoint = waypoints.get(index);
                float initialElevation = waypoint.getElevation();

                // fall back to the nearest earlier waypoint with an elevation
                if (initialElevation < minAltitude) {
                    for (int i = index - 1; i >= 0; --i) {
                        FlaggedPose nextWaypoint = waypoints.get(i);
                        if (nextWaypoint.getElevation() > 0) {
                            initialElevation = nextWaypoint.getElevation();
                            break;
                        }
                    }
                }
                initialElevation = Math.max(initialElevation, minAltitude);

                final float initial = initialElevation;
                final WheelPickerDialog dialog = new WheelPickerDialog(getOverlay().getContext(), "ALT");
                dialog.populate("%4.1f m", minAltitude, maxAltitude, 0.5f, 1.0f, initialElevation);

                dialog.showDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!dialog.isCancelled()) {
                            float altitude = dialog.getValue();
                            AppLogger.logDebug("alt:%f", altitude);
                            // Keeping the value the picker opened with leaves the waypoint
                            // unchanged, so an unset elevation stays unset if that fallback value
                            // is accepted.
                            if (altitude > 0 && altitude != initial) {
                                waypoint.setElevation(altitude);
                                invalidate();
                            }
                        }
                    }
                });

                break;
            }
            case 8: {
                edited = true;
                final FlaggedPose waypoint = waypoints.get(index);
                // An open radial menu is reused; any other active overlay is replaced by a new
                // one.
                if (activeOverlay == null || !(activeOverlay instanceof RadialMenuOverlay)) {
                    activeOverlay = new RadialMenuOverlay(graphicOverlay);
                }
                // For a waypoint that already has flag 16, the menu opens with its current mode
                // selected and fires no callback for that.
                if (BitUtils.containsAll(waypoint.getFlags(), 16)) {
                    int mode = waypoint.getMode();
                    ((RadialMenuOverlay) activeOverlay).selectSliceSilently(mode);
                }
                ((RadialMenuOverlay) activeOverlay).setMenuOpen(true);
                activeOverlay.setCallback(new GraphicOverlay.Graphic.OnChangeListener() {
                    @Override
                    public void onChanged(Object object, Object modeObject) {
                        int mode = (Integer) object;
                        // A positive slice stores flag 16 with that mode and leaves the menu open;
                        // zero or a negative value closes it, and a negative one also applies
                        // addFlag(16).
                        if (mode > 0) {
                            waypoint.setFlags(16, mode);
                            invalidate();
                        } else {
                            if (mode < 0) {
                                waypoint.addFlag(16);
                            }
                            graphicOverlay.remove(activeOverlay);

                        }
                    }
                });
                graphicOverlay.add(activeOverlay);

                break;
            }
            case 9:
                edited = true;
                // Flag 1 can only be toggled where isReachableFrom allows it; otherwise the
                // callback gets the route_photo_impossible message instead.
                if (isReachableFrom(index)) {
                    FlaggedPose waypoint = waypoints.get(index);
                    waypoint.switchFlag(1);
                } else {
                    getCallback().onChanged(3, R.string.route_photo_impossible);
                }
                break;
            case 10: {
                edited = true;
                FlaggedPose waypoint = waypoints.get(index);
                if (BitUtils.containsAll(waypoint.getFlags(), 2)) {
                    waypoint.switchFlag(2);
                } else {
                    // The mode of the last earlier flag-2 waypoint decides the mode of this one,
                    // and none found counts as mode 0. Example: a previous marked waypoint with
                    // mode 0 makes this one mode 1, and one with mode 1 makes it mode 0.
                    int previousMode = 0;
                    for (int i = 0; i < index; ++i) {
                        FlaggedPose nextWaypoint = waypoints.get(i);
                        if (BitUtils.containsAll(nextWaypoint.getFlags(), 2)) {
                            previousMode = nextWaypoint.getMode();
                        }
                    }

                    // alternates with the mode of the previous marked waypoint
                    waypoint.setFlags(2, previousMode == 0 ? 1 : 0);
                }
                break;
            }
            case 11: {
                edited = true;
                final FlaggedPose waypoint = waypoints.get(index);
                boolean edit = BitUtils.containsAll(waypoint.getFlags(), 4);
                final OrbitDialog dialog = new OrbitDialog(getOverlay().getContext(), 0);
                // BaseDialog hands keys other than Back to its owner activity.
                dialog.setOwnerActivity((Activity) getOverlay().getContext());
                // The waypoint mode is unpacked into speed (width), direction (side) and radius
                // (depth) to fill the dialog, and border.pack writes the edited values back into
                // it.
                final Borders.Border border = new Borders.Border(waypoint.getMode());
                dialog.configure(
                        edit ? OrbitDialog.OrbitRadiusMode.EDITING : OrbitDialog.OrbitRadiusMode.FREE_RADIUS,
                        border.width,
                        border.side,
                        border.depth
                );

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!dialog.isCancelled()) {
                            border.pack(dialog.getSpeed(), dialog.getDirection(), dialog.getRadius());
                            // Packed bits of zero go through addFlag(4) rather than setFlags, so
                            // that case still gets flag 4.
                            if (border.bits == 0) {
                                waypoint.addFlag(4);
                            } else {
                                waypoint.setFlags(4, border.bits);
                            }
                            invalidate();
                            // The logged yaw rate spreads 360 degrees over this value. Example:
                            // depth 2 and width 1 give 2 * 6.2831855 * 1.2 / 1, about 15.08, and a
                            // rate of -360 / 15.08, about -23.9; a positive width gives a negative
                            // rate.
                            float circumference = border.depth * 6.2831855f * 1.2f / Math.abs(border.width);
                            float turnRate = ((border.width > 0) ? -360 : 360) / circumference;
                            Vector32 center = new Vector32();
                            // Same center as the circle drawPath shows: depth along the heading,
                            // sine for x and cosine for y.
                            center.x = (float) (waypoint.getX() + border.depth * Math.sin(waypoint.getHeadingRadians()));
                            center.y = (float) (waypoint.getY() + border.depth * Math.cos(waypoint.getHeadingRadians()));
                            AppLogger.logFatal("orbit center=(%6.2f, %6.2f), radius=%6.2f, speed=%6.2f, yawRate=%6.2f", center.x, center.y, border.depth, border.width, turnRate);
                        }
                    }
                });
                dialog.show();

                break;
            }
            case 12:
                edited = true;
                if (isReachableFrom(index)) {
                    final FlaggedPose waypoint = this.waypoints.get(index);

                    final PanoramaDialog panoramaDialog = new PanoramaDialog(getOverlay().getContext(), 0);
                    panoramaDialog.setOwnerActivity((Activity) getOverlay().getContext());
                    panoramaDialog.configure(
                            PanoramaDialog.PanoramaMode.EDITING,
                            waypoint.getMode()
                    );
                    panoramaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (!panoramaDialog.isCancelled()) {
                                int mode = panoramaDialog.getCuts();
                                // Zero cuts goes through addFlag(32) instead of setFlags, as for
                                // the orbit bits.
                                if (mode == 0) {
                                    waypoint.addFlag(32);
                                } else {
                                    waypoint.setFlags(32, mode);
                                }
                                invalidate();
                            }
                        }
                    });

                    panoramaDialog.show();
                } else {
                    getCallback().onChanged(3, R.string.route_photo_impossible);
                    edited = true;
                }
                break;
        }

        // Mode 0 and a missed tap never set edited, so a plain selection skips normalizeFlags.
        if (edited) {
            normalizeFlags();
            invalidate();
        }
    }

    /**
     * Walks the waypoints before endIndex; the last one with flag 2 decides, and only a mode of 1
     * makes the result false. Example: flag-2 waypoints at 1 with mode 1 and at 3 with mode 0 give
     * false for endIndex 2 and true for endIndex 5; with no flag-2 waypoint before, it is true.
     */
    private boolean isReachableFrom(int endIndex) {

        boolean movStop = true;
        for (int i = 0; i < endIndex; ++i) {
            FlaggedPose nextWaypoint = waypoints.get(i);
            if (BitUtils.containsAll(nextWaypoint.getFlags(), 2)) {
                movStop = nextWaypoint.getMode() != 1;
            }
        }
        return movStop;
    }

    /**
     * Despite its name, this recomputes headings around index: the previous waypoint faces the
     * bearing between it and this one, and this one takes the bearing to the next, or copies the
     * previous heading when it is last. Bearings are cut to whole degrees by the int cast; index 0
     * or past the end changes nothing.
     */
    private void updateDistances(int index) {
        if (index > 0 && index < this.waypoints.size()) {
            FlaggedPose currentValue = waypoints.get(index);
            FlaggedPose prevValue = waypoints.get(index - 1);
            int headingInter = (int) Pose.bearing(currentValue, prevValue);
            prevValue.setHeading(headingInter);
            if (index == waypoints.size() - 1) {
                currentValue.setHeading(headingInter);
            } else {
                FlaggedPose nextValue = waypoints.get(index + 1);
                headingInter = (int) Pose.bearing(nextValue, currentValue);
                currentValue.setHeading(headingInter);
            }
        }
    }

    /**
     * Runs after each tap edit to tidy flags across the whole route in two passes.
     */
    private void normalizeFlags() {
        int orbitCount = 0;
        FlaggedPose lastValue = null;
        // First pass: a flag-2 waypoint whose mode matches the last counted one gets addFlag(2);
        // the rest are counted, and each becomes the new reference.
        for (int i = 0; i < this.waypoints.size(); ++i) {
            FlaggedPose waypoint = waypoints.get(i);
            if (BitUtils.containsAll(waypoint.getFlags(), 2)) {
                if (lastValue != null && waypoint.getMode() == lastValue.getMode()) {
                    waypoint.addFlag(2);
                } else {
                    ++orbitCount;
                    lastValue = waypoint;
                }
            }
        }
        // With an odd count whose last counted waypoint has mode 0, that waypoint also gets
        // addFlag(2).
        if ((orbitCount & 1) == 1 && lastValue != null) {
            if (lastValue.getMode() == 0) {
                lastValue.addFlag(2);
            }
        }

        // Second pass: waypoints carrying flag 1 or 32 are checked again with isReachableFrom,
        // since the first pass may have changed the flag-2 sequence before them.
        for (int i = 0; i < waypoints.size(); i++) {
            FlaggedPose waypoint = waypoints.get(i);
            if (BitUtils.containsAll(waypoint.getFlags(), 1) || BitUtils.containsAll(waypoint.getFlags(), 32)) {
                if (!isReachableFrom(i)) {
                    waypoint.addFlag(waypoint.getFlags());
                }
            }
        }
    }

    public Vector32 getOrigin() {
        return origin;
    }

    /**
     * Switching to a different mode removes any open radial menu. Returning to mode 0 puts a
     * pending cut tail back where it was taken. Example: tail taken at 3 with two waypoints goes
     * back in at 3 and 4.
     */
    public void setMode(int mode) {
        if (editMode != mode && activeOverlay != null) {
            graphicOverlay.remove(activeOverlay);
        }
        editMode = mode;
        if (editMode == 0) {
            synchronized (waypoints) {
                int count = movedWaypoints.size();
                if (count > 0 && insertIndex >= 0) {
                    for (int i = 0; i < count; ++i) {
                        waypoints.add(insertIndex + i, movedWaypoints.get(0));
                        movedWaypoints.remove(0);
                    }
                }
                movedWaypoints.clear();
                insertIndex = -1;

                invalidate();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The canvas size is stored on every frame.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        // The main route is drawn first and the cut tail over it; drawPath tells them apart by the
        // blue color.
        this.drawPath(canvas, waypoints, colorPath);
        this.drawPath(canvas, movedWaypoints, colorPathPrevious);

        if (mapper.getLineMode() == 1) {
            mapper.drawTrail(canvas, waypoints);
        }
    }

    /**
     * The Bundle is not read; the route comes from the same temp file that saveState writes in the
     * app files directory.
     */
    public void restoreState(Bundle savedInstanceState) {
        loadPath(getOverlay().getContext().getFilesDir() + "/editor_tmp.path");
    }

    public void setOrigin(Vector32 origin) {
        // The origin field keeps its own Vector32, which is filled from the argument.
        this.origin.setFrom(origin);
    }

    public void setMapper(GridOverlay mapper) {
        this.mapper = mapper;
    }

    public void loadPath(String filename) {
        PathStore.readFile(filename, waypoints);
        invalidate();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Touches are turned into grid coordinates first. A down event must hit or, in mode 1, create
     * a waypoint; only then does it return true, so the later move and up events of that gesture
     * are handled here.
     */
    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        if (!enabled) return false;

        int actionMask = motionEvent.getAction();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        float mapX = this.mapper.toGridX(touchRelative, x);
        float mapY = this.mapper.toGridY(touchRelative, y);
        switch (actionMask) {
            case MotionEvent.ACTION_DOWN:
                selectedIndex = this.indexAt(mapX, mapY);
                if (editMode == 1) {
                    synchronized (waypoints) {
                        // In mode 1, a down event that misses all waypoints appends one at the
                        // touch point and selects it; a hit selects the existing one.
                        if (selectedIndex < 0) {
                            FlaggedPose waypoint = new FlaggedPose(mapX, mapY);
                            waypoints.add(waypoint);
                            // Only the first waypoint of a route gets the default elevation of
                            // 1.0.
                            if (waypoints.size() == 1) {
                                waypoint.setElevation(defaultValue);
                            }
                            selectedIndex = waypoints.size() - 1;
                            // Aims the previous last waypoint at the new one and gives the new one
                            // the same heading.
                            updateDistances(selectedIndex);
                        }
                    }
                }
                invalidate();

                return selectedIndex >= 0;
            case MotionEvent.ACTION_UP:
                if (selectedIndex >= 0) {
                    // The up position is hit-tested again inside handleTap, so a finger that moved
                    // off the waypoint ends with no selection.
                    handleTap(mapX, mapY);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedIndex >= 0) {
                    // Dragging moves waypoints only in mode 0, re-aiming headings around the moved
                    // point on every move event.
                    if (editMode == 0) {
                        synchronized (waypoints) {
                            FlaggedPose waypoint = waypoints.get(selectedIndex);
                            waypoint.getPosition().setXY(mapX, mapY);
                            updateDistances(selectedIndex);
                        }
                        invalidate();
                    }
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    public void clearPath() {
        synchronized (waypoints) {
            if (waypoints.size() >= 0) {
                waypoints.clear();
            }
        }
        // Clearing also resets the mapper offset.
        mapper.resetOffset();
        invalidate();
    }

    /**
     * The Bundle is not used; the route goes to a fixed file that restoreState reads back.
     */
    public void saveState(Bundle outState) {
        savePath(getOverlay().getContext().getFilesDir() + "/editor_tmp.path");
    }

    public void savePath(String filename) {
        PathStore.writeFile(filename, waypoints);
    }

    public void setTouchRelative(boolean relative) {
        this.touchRelative = relative;
    }

    /**
     * Returns the live list, not a copy, so callers see later edits and must lock on it
     * themselves.
     */
    public LinkedList<FlaggedPose> getWaypoints() {
        synchronized (waypoints) {
            return waypoints;
        }
    }
}

/*
 * Robolectric tests of the route editor on a fixed landscape window at mdpi, where one dp is one
 * pixel. Grid point (gx, gy) lies at pixel (480 + 100 gx, 300 - 100 gy), so grid y grows upwards:
 * (0, 2) is at (480, 100). Helpers tap grid points on the editor overlay, fake drags, idle the
 * main looper so dialogs and posted work appear, and answer dialogs. The waypoint list and map
 * camera are read through the activity's private fields routeManager and mapCamera. Waypoints are
 * compared as text, one "(x y elevation heading flags mode)" group each with flags in hex, so an
 * expected route is a single string.
 */
package com.cyvefen.aTelloPilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvefen.Dialogs.CircleSeekBar;
import com.cyvefen.editor.GridOverlay;
import com.cyvefen.editor.RouteEditorOverlay;
import com.cyvefen.geometry.FlaggedPose;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The route editor on a 960x600 px window: grid cells of 100 px, grid origin at (480, 300). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class ActivityRouteEditorTest {
    ActivityController<ActivityRouteEditor> ctl;
    ActivityRouteEditor a;
    View overlay;

    @Before
    public void open() {
        ctl = Robolectric.buildActivity(ActivityRouteEditor.class).setup();
        attach();
    }

    /**
     * Read again after recreate() because the controller then holds a new activity instance with
     * new views.
     */
    void attach() {
        a = ctl.get();
        overlay = a.findViewById(R.id.overlayEditor);
        draw();
    }

    /**
     * Idles first so pending updates are applied, then draws the overlay into a bitmap of its own
     * size for pixel checks.
     */
    Bitmap draw() {
        idle(0);
        Bitmap b = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(b));
        return b;
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due; 0 runs only what is
     * due now.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    List<FlaggedPose> route() { return ((RouteEditorOverlay) ReflectionHelpers.getField(a, "routeManager")).getWaypoints(); }

    GridOverlay grid() { return ReflectionHelpers.getField(a, "mapCamera"); }

    /**
     * Down time and event time are both 0, and no modifier keys are set.
     */
    void touch(int action, int x, int y) { overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); }

    /**
     * Down and up at one point with no move in between make a tap; the idle lets posted handlers
     * run.
     */
    void tap(int x, int y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idle(0); }

    /** Taps grid point (gx, gy). */
    void at(int gx, int gy) { tap(480 + 100 * gx, 300 - 100 * gy); }

    /**
     * One move halfway and one at the end: drag(580, 200, 780, 100) sends moves at (680, 150) and
     * (780, 100).
     */
    void drag(int x0, int y0, int x1, int y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0); touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1); touch(MotionEvent.ACTION_UP, x1, y1);
    }

    void click(int id) { a.findViewById(id).performClick(); idle(0); }

    /**
     * Idles first, so a dialog shown from posted work exists before the latest one is taken.
     */
    Dialog dialog() { idle(0); return ShadowDialog.getLatestDialog(); }

    void ok(Dialog d) { d.findViewById(R.id.buttonOK).performClick(); idle(0); }

    /**
     * Sets the wheel dialog's value and confirms; for the altitude tool, 25 gives 2.5 m, so the
     * value counts tenths of a metre.
     */
    void wheel(int value) { Dialog d = dialog(); ((CircleSeekBar) d.findViewById(R.id.seekbar)).setCurProcess(value); ok(d); }

    void seek(Dialog d, int id, int progress) { ((SeekBar) d.findViewById(id)).setProgress(progress); }

    void yes() { ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(0); }

    /**
     * The list is measured and laid out at 320x240 so its item views exist for the shadow to
     * search by text.
     */
    void choose(String name) {
        ListView list = dialog().findViewById(R.id.listFile);
        list.measure(0, 0); list.layout(0, 0, 320, 240);
        shadowOf(list).clickFirstItemContainingText(name);
        idle(0);
    }

    /**
     * Flags in hex, then the mode, separated by a space, as in "10 3".
     */
    String mark(int i) { return Integer.toHexString(route().get(i).getFlags()) + " " + route().get(i).getMode(); }

    String label() { return ((TextView) a.findViewById(R.id.textViewFileName)).getText().toString(); }

    /**
     * x, y and heading are rounded to whole numbers, elevation to one decimal, and flags print in
     * hex.
     */
    static String text(List<FlaggedPose> l) {
        StringBuilder s = new StringBuilder();
        for (FlaggedPose p : l)
            s.append(String.format("(%.0f %.0f %.1f %.0f %x %d)", p.getX(), p.getY(), p.getElevation(), p.getHeading(), p.getFlags(), p.getMode()));
        return s.toString();
    }

    /** Four waypoints: take-off, a photo turned to 90 deg, 2.5 m, landing. */
    void drawPlan() {
        // The target tool places a square; the other tools then mark take-off, landing, the photo,
        // the 90 degree turn and the 2.5 m altitude on its corners.
        click(R.id.imageViewTarget);
        at(0, 0); at(0, 2); at(2, 2); at(2, 0);
        click(R.id.imageViewTakeOff); at(0, 0);
        click(R.id.imageViewLanding); at(2, 0);
        click(R.id.imageViewPhoto); at(0, 2);
        click(R.id.imageViewTurn); at(0, 2); wheel(90);
        click(R.id.imageViewAlt); at(2, 2); wheel(25);
        click(R.id.imageViewAlt);
    }

    /**
     * The first waypoint's group is 22 characters long, so PLAN.substring(22) is the plan without
     * it.
     */
    static final String PLAN = "(0 0 1.0 0 10000000 0)(0 2 0.0 90 1 0)(2 2 2.5 180 0 0)(2 0 0.0 180 20000000 0)";

    @Test
    public void toolsEditThePlanOnTheGrid() {
        drawPlan();
        assertEquals(PLAN, text(route()));
        Bitmap b = draw();
        // Both pixels sit 24 px left and 12 px below their points: take-off at (480, 300) and
        // landing at (680, 300).
        assertEquals(Color.GREEN, b.getPixel(456, 312));   // take-off half oval under (0, 0)
        assertEquals(Color.RED, b.getPixel(656, 312));     // landing under (2, 0)

        click(R.id.imageViewAlt); at(0, 0); ok(dialog());  // OK on the untouched wheel keeps 1.0 m
        click(R.id.imageViewLanding); at(2, 0);            // a second tap removes the mark
        click(R.id.imageViewFlip); at(2, 2); draw();       // radial menu: slice 3 lies right of the centre
        // The menu centres on the overlay's centre (480, 300): slice 3 lies 280 px to its right,
        // and the centre holds the close icon.
        tap(760, 300); idle(300);
        assertEquals("10 3", mark(2));
        at(2, 2); draw(); tap(480, 300);                   // the close icon in the centre clears the flip
        assertEquals("0 0", mark(2));
        click(R.id.imageViewVideo); at(0, 0); at(2, 0); at(2, 0);
        assertEquals("2 1", mark(0));
        click(R.id.imageViewTrash); at(0, 2);
        // Removing (0, 2) joins (0, 0) to (2, 2), so the first heading becomes the bearing 45,
        // measured with north as 0 and east as 90.
        assertEquals("(0 0 1.0 45 2 1)(2 2 2.5 180 0 0)(2 0 0.0 180 0 0)", text(route()));
    }

    @Test
    public void cutAndPasteMoveTheTail() {
        // Four waypoints: three up the y axis, then one step east.
        click(R.id.imageViewTarget); at(0, 0); at(0, 1); at(0, 2); at(1, 2);
        // Cutting at (0, 2) takes that waypoint and everything after it, leaving two.
        click(R.id.imageViewCutPaste); at(0, 2);
        ImageToggle[] tools = ReflectionHelpers.getField(a, "toolButtons");
        assertEquals("(0 0 1.0 0 0 0)(0 1 0.0 0 0 0)", text(route()));
        // While a tail is held, the first tool cannot be toggled and the cut tool shows its paste
        // icon.
        assertFalse(tools[0].isToggleable());
        assertEquals(1, tools[2].getImageIndex());         // paste icon
        at(0, 0);                                          // pasted after the tapped waypoint
        // Headings are worked out again after the paste: (0, 2) to (1, 2) points east, 90, and (1,
        // 2) to (0, 1) points south-west, -135; the last waypoint takes the heading of the one
        // before it.
        assertEquals("(0 0 1.0 0 0 0)(0 2 0.0 90 0 0)(1 2 0.0 -135 0 0)(0 1 0.0 -135 0 0)", text(route()));
        assertTrue(tools[0].isToggleable());
        at(0, 2);                                          // cut again, then leaving the tool puts the tail back
        click(R.id.imageViewCutPaste);
        assertEquals(4, route().size());
    }

    @Test
    public void orbitAndPanoramaAnswersAreStoredOnTheWaypoint() {
        click(R.id.imageViewTarget); at(0, 0); at(0, 2); at(2, 2);
        click(R.id.imageViewOrbit); at(0, 2);
        Dialog d = dialog();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        seek(d, R.id.seekBarRadius, 8); seek(d, R.id.seekBarSpeed, 12); seek(d, R.id.seekBarDirection, 1); ok(d);
        assertEquals("4 " + (10 << 24 | 1 << 23 | 40), mark(1));  // 1 m/s, OUTER, 4 m
        at(0, 2); dialog().findViewById(R.id.buttonCancel).performClick(); idle(0);   // "Clear"
        // After Clear the waypoint's flags are back to 0.
        assertEquals(0, route().get(1).getFlags());

        click(R.id.imageViewPanorama); at(2, 2);
        d = dialog(); seek(d, R.id.seekBarCuts, 5); ok(d);
        assertEquals("20 12", mark(2));
        click(R.id.imageViewVideo); at(0, 0);              // inside a running video: no panorama, a toast says why
        click(R.id.imageViewPanorama); at(0, 2);
        assertEquals(0, route().get(1).getFlags());
        assertEquals(0, route().get(2).getFlags());
        assertEquals(a.getString(R.string.route_photo_impossible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragMovesPansAndZoomsWithinLimits() {
        click(R.id.imageViewTarget); at(0, 0); at(1, 1); click(R.id.imageViewTarget);
        drag(580, 200, 780, 100);                          // waypoint (1, 1) to (3, 2)
        // Moving (1, 1) to (3, 2) turns the first waypoint towards it: atan(3 / 2) is about 56.3
        // degrees, shown as 56. substring(16) skips the first group, which is 16 characters.
        assertEquals("(3 2 0.0 56 0 0)", text(route()).substring(16));
        // A 200 px drag on both axes is two 100 px cells; the x offset rises by 2 and the y offset
        // falls by 2.
        drag(300, 400, 100, 200);                          // empty ground: the grid pans 2 cells each way
        assertEquals(2f, grid().getGridOffsetX(), 0); assertEquals(-2f, grid().getGridOffsetY(), 0);
        int[] m = new int[2], o = new int[2];              // the mini map where it shows on screen
        a.findViewById(R.id.viewMiniMap).getLocationInWindow(m); overlay.getLocationInWindow(o);
        // A point 60 px right of and 40 px below the mini map's corner, in overlay coordinates,
        // since the events go to the overlay.
        int x = m[0] - o[0] + 60, y = m[1] - o[1] + 40;
        draw();
        // Two move events at 3 units each add 6 to both offsets: x goes from 2 to 8 and y from -2
        // to 4.
        drag(x, y, x + 40, y - 20);                        // mini map: 3 units per move event
        assertEquals(8f, grid().getGridOffsetX(), 0); assertEquals(4f, grid().getGridOffsetY(), 0);
        idle(1000); tap(x, y); tap(x, y);                  // double tap recentres
        assertEquals(0f, grid().getGridOffsetX(), 0); assertEquals(0f, grid().getGridOffsetY(), 0);
        // Twelve presses reach the limits: zoom stops at 0.5 going in and at 5 going out.
        for (int i = 0; i < 12; i++) { click(R.id.imageViewZoomIn); idle(200); }
        assertEquals(0.5f, grid().getZoom(), 0);
        for (int i = 0; i < 12; i++) { click(R.id.imageViewZoomOut); idle(200); }
        assertEquals(5f, grid().getZoom(), 0);
    }

    @Test
    public void planIsSavedClearedLoadedBackAndSurvivesRecreation() {
        drawPlan();
        click(R.id.imageViewSave);
        // The name is typed without an extension; the label shows "p1" after saving and "p1.path"
        // after opening the file.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.editFileName)).setText("p1");
        d.findViewById(R.id.buttonSave).performClick(); idle(0);
        assertEquals("p1", label());
        click(R.id.imageViewNew); yes();
        assertEquals("noname", label());
        // New asks for confirmation, then empties the route and resets the name.
        assertTrue(route().isEmpty());
        click(R.id.imageViewOpen); choose("p1.path");
        assertEquals(PLAN, text(route()));

        click(R.id.imageViewTrash); at(0, 0);
        click(R.id.imageViewSave); choose("p1.path"); yes();   // an existing file is overwritten after the confirm
        click(R.id.imageViewOpen); yes(); choose("p1.path");
        // Trash at (0, 0) removed the first waypoint, so the saved and reloaded plan is PLAN
        // without its first group.
        assertEquals(PLAN.substring(22), text(route()));

        // The route and the file name must survive the activity being recreated.
        ctl.recreate(); attach();
        assertEquals(PLAN.substring(22), text(route()));
        assertEquals("p1.path", label());
        click(R.id.imageViewExit); yes();
        assertTrue(a.isFinishing());
    }

    @Test
    public void examplePlanLoadsFromTheStartScreen() throws Exception {
        // With all permissions granted, the start screen copies example.path into the plan
        // directory, so the editor can open it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ArrayList<View> button = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(button, "Route editor", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        // The loop skips started intents for other screens, such as the release notes, until the
        // editor's intent comes up.
        Intent i;
        while (!(i = shadowOf(main).getNextStartedActivity()).getComponent().getClassName().equals(ActivityRouteEditor.class.getName())) ;
        ctl = Robolectric.buildActivity(ActivityRouteEditor.class, i).setup(); attach();
        click(R.id.imageViewOpen); choose("example.path");
        assertEquals("(0 0 1.0 0 10000000 0)(0 3 1.5 0 1 0)(3 3 1.5 90 0 0)(3 0 1.0 0 20000000 0)", text(route()));
        // Saves an 800x480 picture of the editor showing the example plan as
        // target/route-editor.png.
        ActivityMainTest.saveScreen(a.getWindow().getDecorView(), 800, 480, "route-editor");
    }
}

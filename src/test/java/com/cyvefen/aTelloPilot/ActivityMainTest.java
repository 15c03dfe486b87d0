/*
 * Robolectric tests of the start screen and what it launches. They check that the release notes
 * open on the first start of each app version, and that missing permissions are requested as a bit
 * mask, with a denial leading to the app's settings page. They also check that the example plan is
 * copied once, when the Controller button is enabled, where each button leads, and how the
 * release-notes pager colours its lines. The static helpers byText, started, message and
 * saveScreen also serve ActivityRouteEditorTest. Since started consumes the queue of started
 * intents, tests also call it just to clear the release notes before checking later starts.
 */
package com.cyvefen.aTelloPilot;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvefen.PhotoViewer.ActivityGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    /** Starts the app as the manifest joins it and saves the start screen as target/start-screen.png. */
    @Test
    public void startOpensReleaseNotesOnceAndShowsButtons() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        WiFiConApp app = (WiFiConApp) main.getApplication();

        // The first setup on a fresh app starts the release notes exactly once.
        assertEquals("release notes open on first start", 1, started(main, ActivityHistory.class));
        // The version whose notes were shown is kept in the config's networkName, which later
        // starts compare with the installed version name.
        assertEquals(app.getVersionName(), app.getConfig().networkName);
        assertNotNull(main.findViewById(R.id.buttonController));
        assertTrue(main.findViewById(R.id.toolbar).isShown());

        // Renders the start screen at 480x800 into target/start-screen.png.
        saveScreen(main.getWindow().getDecorView(), 480, 800, "start-screen");

        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("notice only once per version", 0, started(again, ActivityHistory.class));

        app.onCreate(); // the app restarts: the shown version comes back from default.cfg
        assertEquals(0, started(Robolectric.buildActivity(ActivityMain.class).setup().get(), ActivityHistory.class));
        // Changing the package's versionName makes the next start see a new version, so the notes
        // open again and networkName follows it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        assertEquals(1, started(Robolectric.buildActivity(ActivityMain.class).setup().get(), ActivityHistory.class));
        assertEquals("2.0", app.getConfig().networkName);
    }

    /** Only the missing permissions are asked for, with their bit mask as request code; all granted copies the plan once and enables the controller. */
    @Test
    public void permissionMaskGatesExamplePlanAndControllerButton() throws Exception {
        WiFiConApp app = (WiFiConApp) org.robolectric.RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is left ungranted, so exactly one permission is missing.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Location services switched off lead to the location message checked below.
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(false);
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // With only RECORD_AUDIO missing the mask is 8, and that permission alone is requested.
        assertEquals(8, req.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, req.requestedPermissions);
        File plan = new File(app.getPlanDir(), "example.path");
        // While a permission is missing, no plan is copied and the Controller button stays
        // disabled.
        assertFalse(plan.exists());
        assertFalse(main.findViewById(R.id.buttonController).isEnabled());
        assertEquals(app.getString(R.string.main_perm_location), message(ShadowDialog.getLatestDialog()));

        // -1 is PERMISSION_DENIED; the screen answers with a dialog saying the permissions are
        // required.
        main.onRequestPermissionsResult(8, req.requestedPermissions, new int[]{-1});
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_perm_required), message(d));
        // Drains the release-notes intent so that the next started intent is the one the dialog's
        // button sends.
        started(main, ActivityHistory.class);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The positive button opens the app's details page in system settings, addressed by a
        // package URI.
        assertEquals("package:com.cyvefen.aTelloPilot", settings.getDataString());

        // 0 is PERMISSION_GRANTED; the pause and resume let the screen repeat its checks with all
        // permissions in place.
        main.onRequestPermissionsResult(8, req.requestedPermissions, new int[]{0});
        c.pause().resume();
        // The copied example plan has the length of the raw resource it comes from.
        assertEquals(app.getResources().openRawResource(R.raw.mission_example).available(), plan.length());
        assertFalse(main.findViewById(R.id.buttonController).isEnabled());

        // The plan is replaced by a single byte and the config points at another mission file;
        // after another resume the byte remains, so the example is not copied a second time.
        Files.write(plan.toPath(), new byte[]{1});
        app.getConfig().missionFile = "x.path";
        c.pause().resume();
        assertEquals(1, plan.length());
        assertTrue(main.findViewById(R.id.buttonController).isEnabled());
        main.findViewById(R.id.buttonController).performClick();
        // Once the button is enabled, a click starts the flight controller screen exactly once.
        assertEquals(1, started(main, ActivityMultiWiiController.class));
    }

    /** "Connect automatically" in Settings' Device tab makes the stored config valid: Controller opens the flight screen, also after a restart. */
    @Test
    public void settingUpTheDroneEnablesTheControllerButton() {
        WiFiConApp app = (WiFiConApp) org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO);
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = c.get();
        assertFalse(main.findViewById(R.id.buttonController).isEnabled());
        // Clears the release notes so that the next started intent is the settings screen.
        started(main, ActivityHistory.class);
        byText(main.getWindow().getDecorView(), "Settings").performClick();
        // Paused as it would be under the settings screen, then resumed once that screen is
        // destroyed, so the button state is checked again.
        c.pause();
        ActivityController<ActivityWiFiConConfig> s = Robolectric.buildActivity(ActivityWiFiConConfig.class, shadowOf(main).getNextStartedActivity()).setup();
        s.get().findViewById(R.id.switchRadioAutoConnect).performClick();
        s.pause().stop().destroy();
        c.resume();
        assertTrue(main.findViewById(R.id.buttonController).isEnabled());

        // Running onCreate again reloads the app's state from storage, and a new start screen
        // still finds the drone set up.
        app.onCreate();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(main.findViewById(R.id.buttonController).isEnabled());
        main.findViewById(R.id.buttonController).performClick();
        assertEquals(1, started(main, ActivityMultiWiiController.class));
    }

    @Test
    public void buttonsOpenWhatTheyName() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View root = main.getWindow().getDecorView();
        started(main, ActivityHistory.class);
        // Each label must start exactly one screen of its class; started drains the queue on every
        // call, so counts never carry over between buttons.
        Object[][] buttons = {{"Route editor", ActivityRouteEditor.class}, {"Photos and videos", ActivityGridView.class},
                {"Settings", ActivityWiFiConConfig.class}, {"What's new", ActivityHistory.class}};
        for (Object[] b : buttons) {
            byText(root, (String) b[0]).performClick();
            assertEquals((String) b[0], 1, started(main, (Class<?>) b[1]));
        }
        // Manual starts an ACTION_VIEW intent for a web page instead of a screen of the app.
        byText(root, "Manual").performClick();
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://wiki.example/manual", manual.getDataString());
        // Quit finishes the start screen.
        byText(root, "Quit").performClick();
        assertTrue(main.isFinishing());
    }

    /** Each history array is one page: item 0 the title, "#rrggbb" items colour the lines after them. */
    @Test
    public void releaseNotesPageThroughTheHistoryArrays() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The first started intent here is the release notes the start screen opened.
        ActivityController<ActivityHistory> history = Robolectric.buildActivity(ActivityHistory.class, shadowOf(main).getNextStartedActivity()).setup();
        ActivityHistory h = history.get();
        View root = h.getWindow().getDecorView();
        assertNotNull(byText(root, "Version 0.7"));
        // Pages are numbered "n / total"; nine history arrays give nine pages.
        assertNotNull(byText(root, "1 / 9"));
        ((ViewPager) h.findViewById(R.id.containerViewPager)).setCurrentItem(8);
        // Index 8 is the last page; idling lets the pager build it.
        ShadowLooper.idleMainLooper();
        // The counter's parent is the page layout that holds the title and description.
        ViewGroup page = (ViewGroup) byText(root, "9 / 9").getParent();
        assertEquals("Welcome", ((TextView) page.findViewById(R.id.textTitle)).getText().toString());
        Spanned desc = (Spanned) ((TextView) page.findViewById(R.id.textDesc)).getText();
        assertTrue(desc.toString().startsWith("Fly safely.\nKeep the drone"));
        ForegroundColorSpan[] colours = desc.getSpans(0, desc.length(), ForegroundColorSpan.class);
        assertEquals(0xFF2E7D32, colours[0].getForegroundColor());
        assertEquals(0xFF616161, colours[colours.length - 1].getForegroundColor());
        // the process ends in the background and the screen comes back: its pages are made anew
        ReflectionHelpers.setStaticField(ActivityHistory.SectionFragment.class, "appContext", null);
        history.recreate();
        h = history.get();
        assertNotNull(byText(h.getWindow().getDecorView(), "Version 0.7"));
        // The exit button finishes the release notes.
        h.findViewById(R.id.buttonExit).performClick();
        assertTrue(h.isFinishing());
    }

    /** Lays a window's views out at w x h (0 x 0: their own size) and saves what they draw as target/<name>.png. */
    static void saveScreen(View root, int w, int h, String name) throws java.io.IOException {
        // A size of 0 measures UNSPECIFIED so the view takes its own size; any other size is
        // EXACTLY, for example 480x800 for the start screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, w == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, h == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Layout comes first, so the bitmap can take the measured size and draw covers the whole
        // view.
        Bitmap shot = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String message(Dialog d) {
        // android.R.id.message is the platform's message view inside an alert dialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * string, or null; contentEquals compares content, so styled text matches a plain string.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = byText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Drains every pending started intent of the activity and counts those for the given class;
     * the others are dropped, so one call empties the queue.
     */
    static int started(android.app.Activity from, Class<?> screen) {
        int n = 0;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) n++;
        return n;
    }
}

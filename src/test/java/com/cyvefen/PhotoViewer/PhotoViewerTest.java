/*
 * Robolectric tests that drive the gallery the way a user reaches it. Set-up writes two
 * single-colour 400x300 JPEGs and a 256-byte file named c.mp4 into the app's photo and video
 * directories. It then opens the start screen, clicks "Photos and videos" and builds the grid
 * screen from the intent that click started. Each test taps or long-presses grid cells, builds the
 * viewer screens from the intents those taps started, and checks bitmaps, labels, dialogs and
 * which files still exist. Images load on background threads, so image checks wait in settle,
 * which sleeps and drains the main looper in turns.
 */
package com.cyvefen.PhotoViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvefen.aTelloPilot.ActivityMain;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The gallery as the start screen's Photos button opens it, over a.jpg (red), b.jpg (blue) and c.mp4. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
    private WiFiConApp app;
    private File a, b, c;
    /**
     * Kept so tests can pause the grid when a viewer covers it and resume it afterwards, as the
     * last test does to see the list emptied.
     */
    private ActivityController<ActivityGridView> gridCtl;
    private GridView grid;

    /** A 400x300 JPEG of one colour, written with Bitmap.compress. */
    public static File jpeg(String path, int color) throws Exception {
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        // The try block closes the stream before the File is returned, so a reader sees the whole
        // JPEG; quality 90 makes the compression lossy, which is why tone compares with thresholds
        // instead of exact colours.
        try (FileOutputStream out = new FileOutputStream(path)) { bm.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return new File(path);
    }

    /**
     * Returns the bitmap an ImageView currently shows; a drawable that is neither a LayerDrawable
     * nor a BitmapDrawable makes the cast throw and so fails the calling test.
     */
    public static Bitmap shown(ImageView v) {
        Drawable d = v.getDrawable();
        if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(1);   // the fade-in's target
        return ((BitmapDrawable) d).getBitmap();
    }

    /**
     * Samples only the centre pixel and maps it to Color.RED when red is above 200 and blue below
     * 50, and to Color.BLUE in the mirror case. Otherwise it returns the raw pixel, so a failed
     * assertEquals prints the colour actually seen; a decoded (254, 0, 1) still counts as RED.
     */
    public static int tone(Bitmap bm) {
        int p = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
        return Color.red(p) > 200 && Color.blue(p) < 50 ? Color.RED : Color.blue(p) > 200 && Color.red(p) < 50 ? Color.BLUE : p;
    }

    /** Lets the loader threads finish and the main looper deliver, until done or 10 s. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms so a loader thread can post its result, then idles the main
        // looper to deliver it; 1000 rounds give the 10 s limit, after which the assert fails with
        // the message "settled".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("settled", done.getAsBoolean());
    }

    /**
     * Consumes the application's queue of started intents until one names the given class,
     * discarding the others on the way, such as release notes the start screen may open; returns
     * null once the queue is empty, so a later call cannot see an intent already taken.
     */
    static Intent next(Class<?> screen) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        return null;
    }

    @Before
    public void openGrid() throws Exception {
        app = (WiFiConApp) RuntimeEnvironment.getApplication();
        a = jpeg(app.getPhotoDir() + "/a.jpg", Color.RED);
        b = jpeg(app.getPhotoDir() + "/b.jpg", Color.BLUE);
        c = new File(app.getVideoDir(), "c.mp4");
        // 256 zero bytes give a file that lists as a video but yields no frame, which keeps the
        // loading image in its cell.
        try (FileOutputStream out = new FileOutputStream(c)) { out.write(new byte[256]); }
        // setup() runs the start screen through create, start and resume so its buttons exist and
        // respond to clicks.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ArrayList<View> photos = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(photos, "Photos and videos", View.FIND_VIEWS_WITH_TEXT);
        photos.get(0).performClick();
        // next() skips whatever else the start screen launched and hands over the grid's intent.
        gridCtl = Robolectric.buildActivity(ActivityGridView.class, next(ActivityGridView.class)).setup();
        grid = gridCtl.get().findViewById(R.id.gridView);
        // One child per file, so three means the adapter has listed both photos and the video.
        settle(() -> grid.getChildCount() == 3);
    }

    /**
     * Child index equals adapter position here because all three cells fit on screen with no
     * scrolling.
     */
    private View cell(int k) { return grid.getChildAt(k); }
    private ImageView thumb(int k) { return cell(k).findViewById(R.id.imageViewPhoto); }

    @Test
    public void gridShowsScaledThumbnailPerPhotoAndLoadingImageForVideo() throws Exception {
        // Waiting for a 200 px width tells a decoded thumbnail apart from the loading image that
        // fills the cell first.
        settle(() -> shown(thumb(0)).getWidth() == 200 && shown(thumb(1)).getWidth() == 200);
        // 400x300 halved once: both sides stay at least the row height (320 px / 3 columns - 2)
        assertEquals(150, shown(thumb(0)).getHeight());
        assertEquals(Color.RED, tone(shown(thumb(0))));
        assertEquals(Color.BLUE, tone(shown(thumb(1))));
        assertEquals("c.mp4", ((TextView) cell(2).findViewById(R.id.textPhotoName)).getText().toString());
        // The video marker shows on the video cell and stays hidden on a photo cell.
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.imageViewVideo).getVisibility());
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.imageViewVideo).getVisibility());
        // no frame decodes from the video here: the cell keeps the loading image
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.empty_photo).getWidth(), shown(thumb(2)).getWidth());
    }

    /**
     * Taps cell k and checks that the started intent carries k as "extra_image". It then pauses
     * the grid as the system would when another screen covers it, before building the full-screen
     * viewer from that intent.
     */
    private ActivityFullScreenPhoto openPhoto(int k) {
        grid.performItemClick(cell(k), k, k);
        Intent open = next(ActivityFullScreenPhoto.class);
        assertEquals(k, open.getIntExtra("extra_image", -1));
        gridCtl.pause();
        return Robolectric.buildActivity(ActivityFullScreenPhoto.class, open).setup().get();
    }

    /**
     * Asks the pager's adapter for the item at the current position and returns that fragment's
     * view, so callers read the page being shown.
     */
    private View page(ActivityFullScreenPhoto full) {
        ViewPager pager = full.findViewById(R.id.pager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    @Test
    public void tapOpensPhotoFullSizeInPagerAtTappedItem() throws Exception {
        ActivityFullScreenPhoto full = openPhoto(1);
        View page = page(full);
        assertEquals("b.jpg", ((TextView) page.findViewById(R.id.textPhotoName)).getText().toString());
        ImageView image = page.findViewById(R.id.imageView);
        settle(() -> image.getDrawable() instanceof BitmapDrawable && shown(image) != null);
        // 400 px is the source width: the full-screen view keeps the full size, unlike the halved
        // thumbnail.
        assertEquals(400, shown(image).getWidth());
        assertEquals(Color.BLUE, tone(shown(image)));
    }

    @Test
    public void tapOnVideoPlaysItAndClosesAtTheEnd() {
        grid.performItemClick(cell(2), 2, 2);
        Intent open = next(ActivityFullScreenVideo.class);
        ActivityFullScreenVideo player = Robolectric.buildActivity(ActivityFullScreenVideo.class, open).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(c.getPath(), shadowOf(video).getVideoPath());
        // No media plays under the test runner, so the listeners registered on the VideoView are
        // called by hand: prepared must start playback and completion must finish the player
        // screen.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesSelectedFilesAfterConfirm() {
        float x = cell(0).getLeft() + 10, y = cell(0).getTop() + 10;
        // A long press built from raw events: down 10 px inside cell 0, the main looper advanced 2
        // s so the pending long-press callback fires, then up.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        View delete = gridCtl.get().findViewById(R.id.buttonDelete);
        // The delete button appears once selection mode is on.
        assertEquals(View.VISIBLE, delete.getVisibility());
        grid.performItemClick(cell(2), 2, 2);                       // in selection mode a tap selects
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.imageViewCheck).getVisibility());
        assertNull("no viewer opens while selecting", next(ActivityFullScreenVideo.class));

        delete.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Two files: a.jpg from the long press and c.mp4 from the later tap.
        assertEquals("2 files will be deleted. Continue?", shadowOf(ask).getMessage().toString());
        // Cancelling leaves every file in place; the second press of delete asks again, and the
        // positive answer removes both selected files.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists() && c.exists());
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        // The adapter drops the deleted entries, leaving b.jpg as the single cell, and the delete
        // button hides as selection ends.
        assertEquals(1, grid.getCount());
        assertEquals("b.jpg", ((TextView) cell(0).findViewById(R.id.textPhotoName)).getText().toString());
        assertEquals(View.INVISIBLE, delete.getVisibility());
    }

    @Test
    public void fullScreenDeleteRemovesCurrentFileAndPagerMovesOn() {
        ActivityFullScreenPhoto full = openPhoto(0);
        full.findViewById(R.id.buttonDel).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The full-screen delete names just the file on the current page.
        assertEquals("a.jpg will be deleted. Continue?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        // After item 0 is removed the pager stays at the same index, which now holds b.jpg.
        assertEquals("b.jpg", ((TextView) page(full).findViewById(R.id.textPhotoName)).getText().toString());
        for (int left = 2; left > 0; left--) {                      // b.jpg, then c.mp4: none left, it closes
            full.findViewById(R.id.buttonDel).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(b.exists() || c.exists());
        // Deleting the last remaining item finishes the viewer.
        assertTrue(full.isFinishing());
        gridCtl.resume();                                           // back in the grid, which shares the list
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getCount());
    }
}

/*
 * Robolectric tests of the image cache and loader. The first sizes a memory cache as a fraction of
 * the heap and fills it past its limit to check least-recently-used eviction. It then points a
 * loader at the same fragment manager and config to show that a cache hit is set on the view at
 * once. The second replaces the AsyncTask executor with a list, so the test chooses when each
 * decode runs. It checks that a superseded load is cancelled, that a late result is not shown, and
 * that closing the full-screen viewer cancels its page loads.
 */
package com.cyvefen.PhotoViewer.imageloader;

import static com.cyvefen.PhotoViewer.PhotoViewerTest.jpeg;
import static com.cyvefen.PhotoViewer.PhotoViewerTest.shown;
import static com.cyvefen.PhotoViewer.PhotoViewerTest.tone;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.cyvefen.PhotoViewer.ActivityFullScreenPhoto;
import com.cyvefen.aTelloPilot.WiFiConApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    @Test
    public void cacheSizeComesFromPercentKeepsRecentEntriesAndServesLoaderAtOnce() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageCache.CacheConfig conf = new ImageCache.CacheConfig(host, "thumbs");
        // The fraction of maxMemory is chosen so the limit works out to 100 KB whatever heap the
        // JVM has.
        conf.setMemoryCachePercent(100 * 1024f / Runtime.getRuntime().maxMemory());   // 100 KB
        ImageCache cache = ImageCache.getInstance(host.getSupportFragmentManager(), conf);
        // 100 x 100 pixels at 4 bytes each is 40,000 bytes: two fit under 100 KB, while a third
        // makes about 117 KB.
        BitmapDrawable[] d = new BitmapDrawable[3];                                   // 39 KB each
        for (int i = 0; i < 3; i++) d[i] = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        cache.put("a", d[0]);
        cache.put("b", d[1]);
        // Reading "a" makes it the most recently used, so "b" is the eldest when "c" arrives and
        // is the one evicted.
        assertSame(d[0], cache.getCachedDrawable("a"));
        cache.put("c", d[2]);                                 // past 100 KB: the least recently used goes
        assertNull(cache.getCachedDrawable("b"));
        assertSame(d[2], cache.getCachedDrawable("c"));

        shadowOf(Looper.getMainLooper()).idle();              // the holder fragment is committed
        ImageLoader loader = new ImageLoader(host, 0);
        // Given the same fragment manager and config, the loader works on the cache filled above,
        // as the hit on "c" shows.
        loader.initialize(host.getSupportFragmentManager(), conf);
        ImageView view = new ImageView(host);
        loader.loadImage("c", view);                          // a hit is shown at once, without a load
        assertSame(d[2], view.getDrawable());
    }

    @Test
    public void staleLoadsAreCancelledOrDropped() throws Exception {
        WiFiConApp app = (WiFiConApp) RuntimeEnvironment.getApplication();
        String red = jpeg(app.getPhotoDir() + "/a.jpg", Color.RED).getPath();
        String blue = jpeg(app.getPhotoDir() + "/b.jpg", Color.BLUE).getPath();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageLoader loader = new ImageLoader(host, 0);
        loader.initialize(host.getSupportFragmentManager(), new ImageCache.CacheConfig(host, "images"));
        List<Runnable> queue = new ArrayList<>();
        // Every AsyncTask execution is appended to queue instead of running; the entries are the
        // tasks' futures, hence the casts to Future.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
        ImageView view = new ImageView(host);

        loader.loadImage(red, view);
        loader.loadImage(blue, view);                         // the view's pending load of another key is cancelled
        assertTrue(((Future<?>) queue.get(0)).isCancelled());
        // The blue load runs on the test thread; its result reaches the view only once the main
        // looper is idled.
        queue.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, tone(shown(view)));
        loader.loadImage(red, view);
        queue.get(2).run();                                   // red decoded, not yet delivered...
        loader.loadImage(blue, view);                         // ...when the view takes blue from the cache
        shadowOf(Looper.getMainLooper()).idle();
        // The red result arrives after blue was set, and the view still shows blue, so the late
        // result was not applied.
        assertEquals(Color.BLUE, tone(shown(view)));

        // Leaving the full-screen viewer cancels the loads of its pages that have not run.
        int before = queue.size();
        ActivityController<ActivityFullScreenPhoto> full = Robolectric.buildActivity(ActivityFullScreenPhoto.class).setup();
        assertEquals(1 + 2, queue.size() - before);           // its cache's start-up, then one load per page
        full.pause().stop().destroy();
        // The sublist starts past the cache's start-up task and covers each page load, all of
        // which must be cancelled after destroy.
        for (Runnable load : queue.subList(before + 1, queue.size())) assertTrue(((Future<?>) load).isCancelled());
    }
}

/*
 * Tests that a test screen joins two overlapping JPEG photos from the Photo/stitch folder of
 * external storage into one wider picture, writes it as output.jpg there and shows it in its image
 * view. The first test draws a seeded random scene, saves two 320-pixel crops of it, opens the
 * screen and compares the shown mosaic with the scene. The second test opens the screen without
 * writing any photos and expects an image view whose drawable holds no bitmap. The photos are
 * saved before the activity is built, because output.jpg is read straight after setup returns.
 */
package com.cyvefen.aTelloPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTestTest {

    /** Two overlapping crops of a drawn scene, saved in Photo/stitch, come out as one wider picture. */
    @Test
    public void stitchesTwoOverlappingPhotos() throws Exception {
        Bitmap scene = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        // The fixed seed 7 draws the same 150 rectangles on every run, so the pixel comparison
        // below is repeatable.
        Random random = new Random(7);
        for (int i = 0; i < 150; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            int x = random.nextInt(470), y = random.nextInt(230);
            canvas.drawRect(x, y, x + 6 + random.nextInt(20), y + 6 + random.nextInt(20), paint);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "aTelloPilot/Photo/stitch");
        dir.mkdirs();
        // The crops cover x 0 to 319 and x 160 to 479 of the 480-pixel scene, so they share 160
        // columns and together span the whole scene width.
        save(Bitmap.createBitmap(scene, 0, 0, 320, 240), new File(dir, "1.jpg"));
        save(Bitmap.createBitmap(scene, 160, 0, 320, 240), new File(dir, "2.jpg"));

        ActivityTest screen = Robolectric.buildActivity(ActivityTest.class).setup().get();

        Bitmap out = BitmapFactory.decodeFile(new File(dir, "output.jpg").getPath());
        assertTrue("output wider than each photo", out.getWidth() > 320);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageVTest)).getDrawable()).getBitmap();
        assertEquals(out.getWidth(), shown.getWidth());
        // the second photo lands where it was cut from: past the first photo's edge the mosaic shows the scene
        long diff = 0;
        // The grid has 24 columns (340 to 455) and 40 rows (20 to 215), 960 samples in all, which
        // is the divisor below. Every column lies past x 320, so it can only come from the second
        // photo.
        for (int x = 340; x < 460; x += 5)
            for (int y = 20; y < 220; y += 5)
                diff += Math.abs(Color.green(shown.getPixel(x, y)) - Color.green(scene.getPixel(x, y)));
        // Only the green channel is compared. The mean absolute difference per sample must stay
        // under 20 of 255.
        assertTrue("mean difference " + diff / 960.0, diff / 960.0 < 20);
    }

    /** Without the two photos the screen opens and shows nothing. */
    @Test
    public void opensWithoutPhotos() {
        ActivityTest screen = Robolectric.buildActivity(ActivityTest.class).setup().get();
        assertNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageVTest)).getDrawable()).getBitmap());
    }

    private static void save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps JPEG loss small enough for the mean-difference limit in the stitch
            // test.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}

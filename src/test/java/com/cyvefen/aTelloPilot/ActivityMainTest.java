package com.cyvefen.aTelloPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    /** Starts the app as the manifest joins it and saves the start screen as target/start-screen.png. */
    @Test
    public void startOpensReleaseNotesOnceAndShowsButtons() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        WiFiConApp app = (WiFiConApp) main.getApplication();

        assertEquals("release notes open on first start", 1, started(main, ActivityHistory.class));
        assertEquals(app.getVersionName(), app.getConfig().networkName);
        assertNotNull(main.findViewById(R.id.buttonController));
        assertTrue(main.findViewById(R.id.toolbar).isShown());

        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("notice only once per version", 0, started(again, ActivityHistory.class));
    }

    static int started(android.app.Activity from, Class<?> screen) {
        int n = 0;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) n++;
        return n;
    }
}

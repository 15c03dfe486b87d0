/*
 * Shows the bitmap returned by an image stitcher run over the app's assets, in a single image view
 * under a toolbar with an up button. Immersive mode is re-applied on resume and on every system UI
 * visibility change. Start and pause are written to the error log.
 */
package com.cyvefen.aTelloPilot;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.cyvefen.stitch.ImageStitcher;
import com.cyvefen.utils.AppLogger;

public class ActivityTest extends android.support.v7.app.AppCompatActivity {
    private WiFiConApp app;

    private ImageView imageView;

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WiFiConApp) getApplication();

        setContentView(R.layout.main_test_view);

        imageView = findViewById(R.id.imageVTest);

        ImageStitcher stitcher = new ImageStitcher();
        // The stitch runs on the main thread inside onCreate, before the toolbar is set up.
        Bitmap bitmap = stitcher.stitchAssets(app);
        imageView.setImageBitmap(bitmap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.icon_48);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Logged at error level, the same as onStart.
        AppLogger.logError("onPause");
    }
    @Override
    public synchronized void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.logError("onStart");
    }
}

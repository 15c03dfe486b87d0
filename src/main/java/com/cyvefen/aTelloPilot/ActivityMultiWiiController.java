package com.cyvefen.aTelloPilot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvefen.drone.DroneLink;

/**
 * Flight screen. For now it only creates the drone link of the configured channel, connects it
 * while the screen is resumed and stops it when the screen is destroyed.
 */
public class ActivityMultiWiiController extends org.andengine.e.a.b_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DroneLink link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WiFiConApp app = (WiFiConApp) getApplication();
        // null for a channel outside 0..2
        link = app.getManager().createController(app, handler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (link != null)
            link.connect();
    }

    @Override
    protected void onDestroy() {
        if (link != null)
            link.stop();
        super.onDestroy();
    }
}

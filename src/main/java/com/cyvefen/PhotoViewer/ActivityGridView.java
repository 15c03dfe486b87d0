/*
 * Hosts a PhotoGridFragment as the whole content and keeps the window in immersive fullscreen
 * while it is shown.
 */
package com.cyvefen.PhotoViewer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyvefen.aTelloPilot.WiFiConApp;

public class ActivityGridView extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looking up the tag first stops a second fragment from being added when the activity is
        // recreated and the fragment manager has already restored the old one.
        if (getSupportFragmentManager().findFragmentByTag("ActivityGridView")==null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(android.R.id.content, new PhotoGridFragment(), "ActivityGridView");
            t.commit();
        }
    }
    
	@Override
	public synchronized void onResume() {
	    super.onResume();
	    final View decorView = getWindow().getDecorView();
	    decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
	    
	    // Every visibility change reapplies the flags, without checking which bars came back.
	    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	        @Override
	        public void onSystemUiVisibilityChange(int visibility) {
	                // Go back to immersive fullscreen mode (same as initial setup)
	            	getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
	        }
	    });
	}
}

// Stand-in for AndEngine's BaseGameActivity (not served): owns the Engine and hands touch events to the scene's touch areas; draws nothing.
// A support FragmentActivity, as the flight screen (one of these) hosts the app's support MapFragment.
package org.andengine.ui.activity;

import android.view.MotionEvent;

public class BaseGameActivity extends android.support.v4.app.FragmentActivity {
    private final org.andengine.engine.Engine engine = new org.andengine.engine.Engine();

    public org.andengine.engine.Engine getEngine() {
        return engine;
    }

    /**
     * Every pointer that goes down, moves or goes up becomes one TouchEvent for the scene set on
     * the engine. Unhandled events go on to the Activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        org.andengine.entity.scene.Scene scene = engine.getScene();
        boolean handled = false;
        if (scene != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    handled |= scene.onSceneTouchEvent(new org.andengine.input.touch.TouchEvent(event, i));
                }
            } else {
                handled = scene.onSceneTouchEvent(new org.andengine.input.touch.TouchEvent(event, event.getActionIndex()));
            }
        }
        return handled || super.onTouchEvent(event);
    }
}

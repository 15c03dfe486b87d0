// Stand-in for AndEngine's Scene (not served): keeps children and touch areas, draws nothing.
package org.andengine.entity.scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Scene extends org.andengine.entity.Entity {
    private final List<ITouchArea> touchAreas = new ArrayList<>();

    public Scene() {
        super(0, 0);
    }

    public void registerTouchArea(ITouchArea area) {
        touchAreas.add(area);
    }

    public boolean unregisterTouchArea(ITouchArea area) {
        return touchAreas.remove(area);
    }

    public List<ITouchArea> getTouchAreas() {
        return Collections.unmodifiableList(touchAreas);
    }

    /**
     * Offers the event to the registered areas that contain its point, the last registered first,
     * until one of them handles it.
     */
    public boolean onSceneTouchEvent(org.andengine.input.touch.TouchEvent event) {
        for (int i = touchAreas.size() - 1; i >= 0; i--) {
            ITouchArea area = touchAreas.get(i);
            if (area.contains(event.getX(), event.getY())) {
                float[] local = area.convertSceneToLocalCoordinates(event.getX(), event.getY());
                if (area.onAreaTouched(event, local[0], local[1])) {
                    return true;
                }
            }
        }
        return false;
    }
}

// Stand-in for AndEngine's Scene (not served): keeps children and touch areas, draws nothing.
package org.andengine.c.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class e extends org.andengine.c.b_2 {
    private final List<d> touchAreas = new ArrayList<>();

    public e() {
        super(0, 0);
    }

    /** registerTouchArea */
    public void a(d area) {
        touchAreas.add(area);
    }

    /** unregisterTouchArea */
    public boolean b(d area) {
        return touchAreas.remove(area);
    }

    public List<d> getTouchAreas() {
        return Collections.unmodifiableList(touchAreas);
    }

    /**
     * Offers the event to the registered areas that contain its point, the last registered first,
     * until one of them handles it.
     */
    public boolean onSceneTouchEvent(org.andengine.d.b.a_2 event) {
        for (int i = touchAreas.size() - 1; i >= 0; i--) {
            d area = touchAreas.get(i);
            if (area.contains(event.getX(), event.getY())) {
                float[] local = area.convertSceneToLocalCoordinates(event.getX(), event.getY());
                if (area.a(event, local[0], local[1])) {
                    return true;
                }
            }
        }
        return false;
    }
}

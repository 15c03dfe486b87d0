// Stand-in for AndEngine's ITouchArea (not served): what a Scene offers touch events to.
package org.andengine.entity.scene;

public interface ITouchArea {
    boolean contains(float sceneX, float sceneY);

    float[] convertSceneToLocalCoordinates(float sceneX, float sceneY);

    /** True when the event was handled. */
    boolean onAreaTouched(org.andengine.input.touch.TouchEvent event, float localX, float localY);
}

// Stand-in for AndEngine's ITouchArea (not served): what a Scene offers touch events to.
package org.andengine.c.c;

public interface d {
    boolean contains(float sceneX, float sceneY);

    float[] convertSceneToLocalCoordinates(float sceneX, float sceneY);

    /** onAreaTouched: true when the event was handled. */
    boolean a(org.andengine.d.b.a_2 event, float localX, float localY);
}

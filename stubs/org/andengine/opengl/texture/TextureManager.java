// Stand-in for AndEngine's TextureManager (not served): remembers which atlases are loaded; uploads nothing.
package org.andengine.opengl.texture;

import java.util.HashSet;
import java.util.Set;

public class TextureManager {
    private final Set<org.andengine.opengl.c.a.a.a_2> loaded = new HashSet<>();

    public synchronized void load(org.andengine.opengl.c.a.a.a_2 atlas) {
        loaded.add(atlas);
    }

    public synchronized void unload(org.andengine.opengl.c.a.a.a_2 atlas) {
        loaded.remove(atlas);
    }

    public synchronized boolean isLoaded(org.andengine.opengl.c.a.a.a_2 atlas) {
        return loaded.contains(atlas);
    }
}

// Stand-in for AndEngine's TextureManager (not served): remembers which atlases are loaded; uploads nothing.
package org.andengine.opengl.texture;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps loaded atlases in a set under a lock; loading one twice changes nothing, and nothing is
 * uploaded.
 */
public class TextureManager {
    private final Set<org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas> loaded = new HashSet<>();

    public synchronized void load(org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas atlas) {
        loaded.add(atlas);
    }

    public synchronized void unload(org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas atlas) {
        loaded.remove(atlas);
    }

    public synchronized boolean isLoaded(org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas atlas) {
        return loaded.contains(atlas);
    }
}

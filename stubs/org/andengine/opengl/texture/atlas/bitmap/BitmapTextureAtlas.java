// Stand-in for AndEngine's BitmapTextureAtlas (not served): a sized atlas that the TextureManager marks loaded; uploads nothing.
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.TextureManager;

public class BitmapTextureAtlas {
    private final TextureManager textureManager;
    private final int width;
    private final int height;

    public BitmapTextureAtlas(TextureManager textureManager, int width, int height, org.andengine.opengl.texture.TextureOptions options) {
        this.textureManager = textureManager;
        this.width = width;
        this.height = height;
    }

    public void load() {
        textureManager.load(this);
    }

    public void unload() {
        textureManager.unload(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

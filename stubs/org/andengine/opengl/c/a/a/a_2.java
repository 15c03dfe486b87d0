// Stand-in for AndEngine's BitmapTextureAtlas (not served): a sized atlas that the TextureManager marks loaded; uploads nothing.
package org.andengine.opengl.c.a.a;

import org.andengine.opengl.texture.TextureManager;

public class a_2 {
    private final TextureManager textureManager;
    private final int width;
    private final int height;

    public a_2(TextureManager textureManager, int width, int height, org.andengine.opengl.c.f options) {
        this.textureManager = textureManager;
        this.width = width;
        this.height = height;
    }

    /** load */
    public void f() {
        textureManager.load(this);
    }

    /** unload */
    public void j() {
        textureManager.unload(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

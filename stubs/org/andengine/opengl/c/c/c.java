// Stand-in for AndEngine's TextureRegion (not served): a rectangle of an atlas.
package org.andengine.opengl.c.c;

public class c {
    private final org.andengine.opengl.c.a.a.a_2 texture;
    private float textureX;
    private float textureY;
    private float width;
    private float height;

    public c(org.andengine.opengl.c.a.a.a_2 texture, float textureX, float textureY, float width, float height) {
        this.texture = texture;
        this.textureX = textureX;
        this.textureY = textureY;
        this.width = width;
        this.height = height;
    }

    /** getWidth */
    public float b() {
        return width;
    }

    /** getHeight */
    public float c() {
        return height;
    }

    /** deepCopy */
    public c i() {
        return new c(texture, textureX, textureY, width, height);
    }

    /** setTextureWidth */
    public void a(float width) {
        this.width = width;
    }

    /** setTextureHeight */
    public void b(float height) {
        this.height = height;
    }

    /** setTextureX */
    public void c(float textureX) {
        this.textureX = textureX;
    }

    /** setTextureY */
    public void d(float textureY) {
        this.textureY = textureY;
    }

    public org.andengine.opengl.c.a.a.a_2 getTexture() {
        return texture;
    }

    public float getTextureX() {
        return textureX;
    }

    public float getTextureY() {
        return textureY;
    }
}

// Stand-in for AndEngine's TextureRegion (not served): a rectangle of an atlas.
package org.andengine.opengl.texture.region;

public class TextureRegion {
    private final org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas texture;
    private float textureX;
    private float textureY;
    private float width;
    private float height;

    public TextureRegion(org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas texture, float textureX, float textureY, float width, float height) {
        this.texture = texture;
        this.textureX = textureX;
        this.textureY = textureY;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public TextureRegion deepCopy() {
        return new TextureRegion(texture, textureX, textureY, width, height);
    }

    /**
     * These setters only store values, unlike AndEngine's region, which also recomputes its
     * texture coordinates from them.
     */
    public void setTextureWidth(float width) {
        this.width = width;
    }

    public void setTextureHeight(float height) {
        this.height = height;
    }

    public void setTextureX(float textureX) {
        this.textureX = textureX;
    }

    public void setTextureY(float textureY) {
        this.textureY = textureY;
    }

    public org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas getTexture() {
        return texture;
    }

    public float getTextureX() {
        return textureX;
    }

    public float getTextureY() {
        return textureY;
    }
}

// Stand-in for AndEngine's Sprite (not served): an entity sized by its texture region that can be a touch area; draws nothing.
package org.andengine.entity.sprite;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Sprite extends org.andengine.entity.Entity implements org.andengine.entity.scene.ITouchArea {
    private org.andengine.opengl.texture.region.TextureRegion region;

    public Sprite(float x, float y, org.andengine.opengl.texture.region.TextureRegion region, VertexBufferObjectManager vbom) {
        super(x, y);
        this.region = region;
    }

    /** Replaces the texture region (and so the size). */
    public void setTextureRegion(org.andengine.opengl.texture.region.TextureRegion region) {
        this.region = region;
    }

    public org.andengine.opengl.texture.region.TextureRegion getTextureRegion() {
        return region;
    }

    @Override
    public float getWidth() {
        return region.getWidth();
    }

    @Override
    public float getHeight() {
        return region.getHeight();
    }

    /** Override to handle touches; not handled by default. */
    @Override
    public boolean onAreaTouched(org.andengine.input.touch.TouchEvent event, float localX, float localY) {
        return false;
    }
}

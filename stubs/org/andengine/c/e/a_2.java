// Stand-in for AndEngine's Sprite (not served): an entity sized by its texture region that can be a touch area; draws nothing.
package org.andengine.c.e;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class a_2 extends org.andengine.c.b_2 implements org.andengine.c.c.d {
    private org.andengine.opengl.c.c.c region;

    public a_2(float x, float y, org.andengine.opengl.c.c.c region, VertexBufferObjectManager vbom) {
        super(x, y);
        this.region = region;
    }

    /** Replaces the texture region (and so the size). */
    public void b(org.andengine.opengl.c.c.c region) {
        this.region = region;
    }

    public org.andengine.opengl.c.c.c getTextureRegion() {
        return region;
    }

    @Override
    public float getWidth() {
        return region.b();
    }

    @Override
    public float getHeight() {
        return region.c();
    }

    /** onAreaTouched: override to handle touches; not handled by default. */
    @Override
    public boolean a(org.andengine.d.b.a_2 event, float localX, float localY) {
        return false;
    }
}

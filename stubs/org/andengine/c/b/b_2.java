// Stand-in for AndEngine's Rectangle (not served): an entity with a size that can be a touch area; draws nothing.
package org.andengine.c.b;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class b_2 extends org.andengine.c.b_2 implements org.andengine.c.c.d {
    public b_2(float x, float y, float width, float height, VertexBufferObjectManager vbom) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    /** onAreaTouched: override to handle touches; not handled by default. */
    @Override
    public boolean a(org.andengine.d.b.a_2 event, float localX, float localY) {
        return false;
    }
}

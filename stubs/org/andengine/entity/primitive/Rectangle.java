// Stand-in for AndEngine's Rectangle (not served): an entity with a size that can be a touch area; draws nothing.
package org.andengine.entity.primitive;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Rectangle extends org.andengine.entity.Entity implements org.andengine.entity.scene.ITouchArea {
    public Rectangle(float x, float y, float width, float height, VertexBufferObjectManager vbom) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    /** Override to handle touches; not handled by default. */
    @Override
    public boolean onAreaTouched(org.andengine.input.touch.TouchEvent event, float localX, float localY) {
        return false;
    }
}

// Stand-in for AndEngine's Line (not served): an entity from (x1, y1) to (x2, y2); draws nothing.
package org.andengine.entity.primitive;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends org.andengine.entity.Entity {
    public Line(float x1, float y1, float x2, float y2, float lineWidth, VertexBufferObjectManager vbom) {
        super(x1, y1);
        this.width = x2 - x1;
        this.height = y2 - y1;
    }
}

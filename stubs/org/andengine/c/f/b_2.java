// Stand-in for AndEngine's Text (not served): an entity that keeps its text; draws nothing.
package org.andengine.c.f;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class b_2 extends org.andengine.c.b_2 {
    private final CharSequence text;

    public b_2(float x, float y, org.andengine.opengl.a.a_2 font, CharSequence text, c options, VertexBufferObjectManager vbom) {
        super(x, y);
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}

// Stand-in for AndEngine's Text (not served): an entity that keeps its text; draws nothing.
package org.andengine.entity.text;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends org.andengine.entity.Entity {
    private final CharSequence text;

    public Text(float x, float y, org.andengine.opengl.font.Font font, CharSequence text, TextOptions options, VertexBufferObjectManager vbom) {
        super(x, y);
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}

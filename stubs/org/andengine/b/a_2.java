// Stand-in for AndEngine's Engine (not served): holds the managers and the scene; runs no render loop.
package org.andengine.b;

import org.andengine.audio.SoundManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class a_2 {
    private final VertexBufferObjectManager vertexBufferObjectManager = new VertexBufferObjectManager();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private org.andengine.c.c.e scene;

    /** getVertexBufferObjectManager */
    public VertexBufferObjectManager h() {
        return vertexBufferObjectManager;
    }

    /** getTextureManager */
    public TextureManager i() {
        return textureManager;
    }

    /** getSoundManager */
    public SoundManager k() {
        return soundManager;
    }

    /** The scene whose touch areas receive the activity's touch events. */
    public void setScene(org.andengine.c.c.e scene) {
        this.scene = scene;
    }

    public org.andengine.c.c.e getScene() {
        return scene;
    }
}

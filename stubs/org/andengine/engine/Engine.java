// Stand-in for AndEngine's Engine (not served): holds the managers and the scene; runs no render loop.
package org.andengine.engine;

import org.andengine.audio.SoundManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {
    private final VertexBufferObjectManager vertexBufferObjectManager = new VertexBufferObjectManager();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private org.andengine.entity.scene.Scene scene;

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return vertexBufferObjectManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The scene whose touch areas receive the activity's touch events. */
    public void setScene(org.andengine.entity.scene.Scene scene) {
        this.scene = scene;
    }

    public org.andengine.entity.scene.Scene getScene() {
        return scene;
    }
}

// Stand-in for AndEngine's TextureOptions (not served).
package org.andengine.opengl.texture;

public class TextureOptions {
    /** The options the app uses for every atlas. */
    public static final TextureOptions DEFAULT = new TextureOptions();

    private TextureOptions() {
    }
}

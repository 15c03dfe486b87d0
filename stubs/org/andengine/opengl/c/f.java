// Stand-in for AndEngine's TextureOptions (not served).
package org.andengine.opengl.c;

public class f {
    /** The options the app uses for every atlas. */
    public static final f f = new f();

    private f() {
    }
}

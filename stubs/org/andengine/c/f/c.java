// Stand-in for AndEngine's TextOptions (not served).
package org.andengine.c.f;

public class c {
    private final org.andengine.f.b_2 horizontalAlign;

    public c(org.andengine.f.b_2 horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
    }

    public org.andengine.f.b_2 getHorizontalAlign() {
        return horizontalAlign;
    }
}

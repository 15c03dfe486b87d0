// Stand-in for AndEngine's TextOptions (not served).
package org.andengine.entity.text;

/**
 * Keeps only the alignment, unlike AndEngine's wrap and leading options.
 */
public class TextOptions {
    private final org.andengine.util.HorizontalAlign horizontalAlign;

    public TextOptions(org.andengine.util.HorizontalAlign horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
    }

    public org.andengine.util.HorizontalAlign getHorizontalAlign() {
        return horizontalAlign;
    }
}

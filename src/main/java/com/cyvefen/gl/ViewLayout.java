package com.cyvefen.gl;

/**
 * How a frame is placed in the view.
 */
public class ViewLayout {
    public enum LayoutMode {
        /** Two copies, one in each half of the view, each keeping the video aspect ratio. */
        SIDE_BY_SIDE,
        /** One copy stretched over the whole view. */
        FULL_RECTANGLE
    }
}

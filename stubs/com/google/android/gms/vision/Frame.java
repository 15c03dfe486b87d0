// Stand-in for Play Services vision's Frame (not served): an image handed to a detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Unlike the real Frame, size and format live here, not in its metadata.
 */
public class Frame {
    private ByteBuffer data;
    private int width;
    private int height;
    private int format;

    public ByteBuffer getGrayscaleImageData() { return data; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getFormat() { return format; }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}

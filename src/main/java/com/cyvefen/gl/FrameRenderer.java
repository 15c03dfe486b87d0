package com.cyvefen.gl;

import android.media.Image;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws YUV frames through a FrameTexture. updateImage copies the planes of a decoded Image (any
 * thread); the other methods that touch GL run on the GL thread.
 */
public class FrameRenderer {
    // Unit quad as a triangle strip; the image's first row is at the top (y = 1).
    private static final float[] POSITIONS = {0, 0, 1, 0, 0, 1, 1, 1};
    private static final float[] TEX_COORDS = {0, 1, 1, 1, 0, 0, 1, 0};

    private final Object lock = new Object();
    private final FloatBuffer positions = floatBuffer(POSITIONS);
    private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);
    private final float[] projection = new float[16];
    private final float[] matrix = new float[16];
    private final float[] identity = new float[16];

    private FrameTexture texture;
    private ViewLayout.LayoutMode layoutMode;
    private int[] textureIds;
    private float aspectRatio = 0;
    private int viewWidth, viewHeight;

    private final ByteBuffer[] planes = new ByteBuffer[3];
    private int frameWidth = 0, frameHeight = 0;

    public FrameRenderer(FrameTexture texture, ViewLayout.LayoutMode layoutMode) {
        this.texture = texture;
        this.layoutMode = layoutMode;
        // The model space is 0..1 on both axes, so flips can be done around 0.5 by the caller.
        Matrix.orthoM(projection, 0, 0, 1, 0, 1, -1, 1);
        Matrix.setIdentityM(identity, 0);
    }

    /** Video height over width, used by the side-by-side layout. */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public FrameTexture getTexture() {
        return texture;
    }

    public void setLayoutMode(ViewLayout.LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Creates the program and the plane textures of the current FrameTexture. */
    public int[] createTextures() {
        textureIds = texture.createTextures();
        return textureIds;
    }

    /** Replaces the FrameTexture; its old GL objects are deleted. Call createTextures next. */
    public void changeTexture(FrameTexture newTexture) {
        texture.release(textureIds);
        textureIds = null;
        texture = newTexture;
    }

    /**
     * Copies the planes of the image, so the image may be closed when this returns. Rows are
     * packed without padding; each chroma row keeps the image's pixel stride.
     */
    public void updateImage(Image image) {
        Image.Plane[] src = image.getPlanes();
        if (src.length < 3)
            return;
        int width = image.getWidth(), height = image.getHeight();
        synchronized (lock) {
            if (width != frameWidth || height != frameHeight) {
                planes[0] = ByteBuffer.allocateDirect(width * height);
                // room for two bytes per chroma sample, whichever program uploads them
                planes[1] = ByteBuffer.allocateDirect((width / 2) * (height / 2) * 2);
                planes[2] = ByteBuffer.allocateDirect((width / 2) * (height / 2) * 2);
                frameWidth = width;
                frameHeight = height;
            }
            copyPlane(src[0], width, height, planes[0]);
            copyPlane(src[1], (width / 2) * src[1].getPixelStride(), height / 2, planes[1]);
            copyPlane(src[2], (width / 2) * src[2].getPixelStride(), height / 2, planes[2]);
        }
    }

    private static void copyPlane(Image.Plane plane, int rowBytes, int rows, ByteBuffer dst) {
        ByteBuffer src = plane.getBuffer().duplicate();
        int start = src.position(), end = src.limit();
        dst.clear();
        for (int r = 0; r < rows && dst.remaining() >= rowBytes; r++) {
            int pos = start + r * plane.getRowStride();
            // the last row of an interleaved plane can be one byte short
            int len = Math.max(0, Math.min(rowBytes, end - pos));
            if (len > 0) {
                src.limit(pos + len);
                src.position(pos);
                dst.put(src);
                src.limit(end);
            }
            for (int k = len; k < rowBytes; k++)
                dst.put((byte) 0);
        }
        dst.clear();
    }

    public void clearFrame() {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Uploads the last copied frame and draws it with mvp applied to the 0..1 quad. */
    public void drawFrame(int[] textureIds, float[] mvp) {
        clearFrame();
        if (textureIds == null)
            return;
        synchronized (lock) {
            if (frameWidth == 0)
                return;
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            texture.upload(textureIds, planes, frameWidth, frameHeight);
        }
        int program = texture.getProgram();
        int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        Matrix.multiplyMM(matrix, 0, projection, 0, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, matrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, identity, 0);
        GlUtil.checkGlError("drawFrame setup");

        if (layoutMode == ViewLayout.LayoutMode.SIDE_BY_SIDE && viewWidth > 0 && viewHeight > 0) {
            // each half of the view gets the largest rectangle with the video's aspect ratio
            int half = viewWidth / 2;
            int w = half, h = viewHeight;
            if (aspectRatio > 0) {
                h = (int) (half * aspectRatio);
                if (h > viewHeight) {
                    h = viewHeight;
                    w = (int) (viewHeight / aspectRatio);
                }
            }
            for (int i = 0; i < 2; i++) {
                GLES20.glViewport(i * half + (half - w) / 2, (viewHeight - h) / 2, w, h);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        GlUtil.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }

    /**
     * Drops the copied frame. With deleteGlObjects the program and textures are deleted too, which
     * needs the GL thread; without it they are left to the GL context.
     */
    public void release(boolean deleteGlObjects) {
        if (deleteGlObjects)
            texture.release(textureIds);
        textureIds = null;
        synchronized (lock) {
            planes[0] = planes[1] = planes[2] = null;
            frameWidth = frameHeight = 0;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

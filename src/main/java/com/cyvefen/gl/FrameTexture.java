package com.cyvefen.gl;

import android.opengl.GLES20;

import com.cyvefen.i.yuv.ShaderProgram;

import java.nio.ByteBuffer;

/**
 * The three plane textures (Y, U, V) of a YUV frame and the shader program that turns them into
 * RGB. All GL calls must run on the GL thread.
 */
public class FrameTexture {
    private final ShaderProgram program;

    public FrameTexture(ShaderProgram program) {
        this.program = program;
    }

    /** Bytes between two chroma samples that the program expects: 1 planar, 2 interleaved. */
    public int getPixelStride() {
        return program.getPixelStride();
    }

    int getProgram() {
        return program.getProgram();
    }

    /** Links the program and makes one texture per plane. */
    int[] createTextures() {
        program.createProgram();
        int[] ids = new int[3];
        GLES20.glGenTextures(3, ids, 0);
        GlUtil.checkGlError("glGenTextures");
        return ids;
    }

    /** Makes the program current and uploads the planes into the given textures. */
    void upload(int[] ids, ByteBuffer[] planes, int width, int height) {
        program.useProgram();
        program.uploadTextures(ids, planes, planes[0].capacity(), height, width);
    }

    void release(int[] ids) {
        if (ids != null)
            GLES20.glDeleteTextures(ids.length, ids, 0);
        if (program.getProgram() != 0)
            GLES20.glDeleteProgram(program.getProgram());
    }
}

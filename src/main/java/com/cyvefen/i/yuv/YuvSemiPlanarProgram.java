/*
 * Draws a YUV 4:2:0 frame whose chroma buffers hold samples in byte pairs, converting it to RGB.
 * uploadTextures copies planes[0] into a full-size one-byte luminance texture, and planes[1] and
 * planes[2] into half-width, half-height two-byte luminance-alpha textures, on units 0, 1 and 2.
 * The fragment shader reads the first byte of each chroma pair at the shared coordinate and
 * converts the result. Apart from the chroma texel format and the pixel stride, it matches the
 * planar program, shader names included.
 */
package com.cyvefen.i.yuv;

import android.graphics.ImageFormat;
import android.opengl.GLES20;

import com.cyvefen.gl.GlUtil;

import java.nio.ByteBuffer;

public class YuvSemiPlanarProgram extends ShaderProgram {
    @Override
    protected String getVertexShader() {
        return

                "uniform mat4 uMVPMatrix;\t\t\t\t\t\t\t\n" +
                        "uniform mat4 uTexMatrix;\t\t\t\t\t\t\t\n" +
                        "attribute vec4 aPosition;\t\t\t\t\t\t\t\n" +
                        "attribute vec4 aTextureCoord;\t\t\t\t\t\t\n" +
                        "varying vec2 vTextureCoord;\t\t\t\t\t\t\n" +
                        "void main() {\t\t\t\t\t\t\t\t\t\t\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\t\t\t\n" +
                        "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                        "}\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
    }

    /**
     * Worked example: a pair in planes[1] whose first byte is 100 samples .r as 100/255 = 0.392,
     * so u is -0.108 and b comes out as y - 0.219; the second byte of the pair lands in .a, which
     * the shader does not read.
     */
    @Override
    protected String getFragmentShader() {
        // Chroma is taken from .r, the first byte of each pair, where each plane has its own
        // sample: u comes from planes[1] and v from planes[2]. Subtracting 0.5 centres the 0.0..1.0 sample. The coefficients are the same
        // BT.601 set as the planar program, and nothing is clamped here.
        return
                "#ifdef GL_ES\t\t\t\t\t\t\t\t\t\t\n" +
                        "precision highp float;\t\t\t\t\t\t\t\t\n" +
                        "#endif\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                        "varying vec2 vTextureCoord;\t\t\t\t\t\t\n" +
                        "uniform sampler2D y_texture;\t\t\t\t\t\t\n" +
                        "uniform sampler2D u_texture;\t\t\t\t\t\t\n" +
                        "uniform sampler2D v_texture;\t\t\t\t\t\t\n" +
                        "void main (void){\t\t\t\t\t\t\t\t\t\n" +
                        "\tfloat r, g, b, y, u, v;\t\t\t\t\t\t\t\n" +
                        "\ty = texture2D(y_texture, vTextureCoord).r;\t\t\t\n" +
                        "\tu = texture2D(u_texture, vTextureCoord).r - 0.5;\t\n" +
                        "\tv = texture2D(v_texture, vTextureCoord).r - 0.5;\t\n" +
                        "\tr = y + 1.13983*v;\t\t\t\t\t\t\t\t\n" +
                        "\tg = y - 0.39465*u - 0.58060*v;\t\t\t\t\t\n" +
                        "\tb = y + 2.03211*u;\t\t\t\t\t\t\t\t\n" +
                        "\tgl_FragColor = vec4(r, g, b, 1.0);\t\t\t\t\n" +
                        "}\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
    }

    @Override
    public int getFormatId() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getPixelStride() {
        return 2;
    }

    /**
     * No setup at link time; sampler locations are fetched on every upload.
     */
    @Override
    protected void onProgramCreated() {
    }

    /**
     * Empty, so useProgram only binds the program.
     */
    @Override
    protected void onUseProgram() {
    }

    @Override
    public void uploadTextures(int[] textures, ByteBuffer[] planes, int plane_len, int height, int width) {
        int y_texture_id = GLES20.glGetUniformLocation(getProgram(), "y_texture");
        GlUtil.checkGlError("glGetUniformLocation");
        int u_texture_id = GLES20.glGetUniformLocation(getProgram(), "u_texture");
        GlUtil.checkGlError("glGetUniformLocation");
        int v_texture_id = GLES20.glGetUniformLocation(getProgram(), "v_texture");
        GlUtil.checkGlError("glGetUniformLocation");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("glActiveTexture");
        // textures needs at least three names: index 0 takes luma, 1 takes u and 2 takes v.
        GLES20.glBindTexture(getTextureTarget(), textures[0]);
        GlUtil.checkGlError("glBindTexture");

        // Full-size luma, one byte per texel; each call re-specifies the storage, so a change of
        // frame size needs nothing extra.
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[0]);
        GlUtil.checkGlError("glTexImage2D");
        // LINEAR avoids the default mipmapped filter, which would leave this mipmap-less texture
        // incomplete; the CLAMP_TO_EDGE wraps below are what GLES 2.0 requires for
        // non-power-of-two sizes.
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        // Set the sampler to texture unit 0
        GLES20.glUniform1i(y_texture_id, 0);
        GlUtil.checkGlError("glUniform1i");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlUtil.checkGlError("glActiveTexture");
        GLES20.glBindTexture(getTextureTarget(), textures[1]);
        GlUtil.checkGlError("glBindTexture");

        // GL_LUMINANCE_ALPHA takes two bytes per texel: the first fills .r, .g and .b in the
        // shader and the second fills .a. Size is half in each direction, so width 641 gives 320
        // texels per row through integer division.
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, planes[1]);
        GlUtil.checkGlError("glTexImage2D");
        // Same completeness settings as the luma texture; linear filtering also blends chroma
        // between neighbouring 2x2 luma blocks.
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        // Set the sampler to texture unit 1
        GLES20.glUniform1i(u_texture_id, 1);
        GlUtil.checkGlError("glUniform1i");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GlUtil.checkGlError("glActiveTexture");
        GLES20.glBindTexture(getTextureTarget(), textures[2]);
        GlUtil.checkGlError("glBindTexture");

        // planes[2] is laid out like planes[1], and the shader takes v from the first byte of each
        // pair.
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, planes[2]);
        GlUtil.checkGlError("glTexImage2D");
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        // Set the sampler to texture unit 2
        GLES20.glUniform1i(v_texture_id, 2);
        GlUtil.checkGlError("glUniform1i");
    }
}

/*
 * Draws a three-plane YUV 4:2:0 frame as RGB. uploadTextures copies planes[0] into a full-size
 * one-byte luminance texture, and planes[1] and planes[2] into half-width, half-height ones, on
 * texture units 0, 1 and 2. The fragment shader samples all three at one coordinate and converts
 * the result. The shared coordinate works because each chroma texture spans the same 0..1 range at
 * half resolution, so one chroma texel covers a 2x2 block of luma pixels and linear filtering
 * blends between blocks.
 */
package com.cyvefen.i.yuv;

import android.graphics.ImageFormat;
import android.opengl.GLES20;

import com.cyvefen.gl.GlUtil;

import java.nio.ByteBuffer;

public class YuvPlanarProgram extends ShaderProgram {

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
     * Luma is used as sampled, with no black-level offset, so byte 0 is black. Worked example: y
     * 0.5, u sample 0.5 and v sample 1.0 give v 0.5, r 0.5+0.570=1.070, g 0.5-0.290=0.210 and b
     * 0.5; a normalized fixed-point framebuffer then stores red as 1.0.
     */
    @Override
    protected String getFragmentShader() {
        // u_texture (planes[1]) supplies u and v_texture (planes[2]) supplies v. Chroma bytes sample as 0.0..1.0, so subtracting 0.5 centres them; byte 128
        // gives about 0.002, almost no colour. The coefficients are the BT.601 YUV-to-RGB set.
        // Results outside 0..1 are not clamped here.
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

    /**
     * Nothing is set up at link time; the sampler locations are fetched on every upload instead.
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

    /**
     * Call after useProgram with the context current, since glUniform1i writes to the program in
     * use through the locations fetched here. The fourth argument is height and the fifth width.
     * For 640x480, planes[0] must hold 640*480 = 307200 bytes and planes[1] and planes[2] 320*240
     * = 76800 each; an odd size loses a chroma column or row to integer division, e.g. width 641
     * gives 320.
     */
    @Override
    public void uploadTextures(int[] textures, ByteBuffer[] planes, int plane_len, int height, int width) {
        int y_texture_id = GLES20.glGetUniformLocation(getProgram(), "y_texture");
        GlUtil.checkGlError("glGetUniformLocation");
        int u_texture_id = GLES20.glGetUniformLocation(getProgram(), "u_texture");
        GlUtil.checkGlError("glGetUniformLocation");
        int v_texture_id = GLES20.glGetUniformLocation(getProgram(), "v_texture");
        GlUtil.checkGlError("glGetUniformLocation");

        // Texture 0 (Y)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("glActiveTexture");
        // textures needs at least three names: index 0 takes luma, 1 takes u and 2 takes v.
        GLES20.glBindTexture(getTextureTarget(), textures[0]);
        GlUtil.checkGlError("glBindTexture");

        // glTexImage2D re-specifies the storage on each call, so a frame of a new size needs no
        // separate resize step.
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[0]);
        GlUtil.checkGlError("glTexImage2D");
        // LINEAR replaces the default mipmapped minification filter; with no mipmaps uploaded the
        // texture would be incomplete and sample as black.
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameteri");
        // GLES 2.0 also needs CLAMP_TO_EDGE for non-power-of-two sizes such as 640x480 to be
        // complete, and it keeps edge samples from wrapping to the far side.
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        GLES20.glTexParameterf(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameteri");
        // Set the sampler to texture unit 0
        GLES20.glUniform1i(y_texture_id, 0);
        GlUtil.checkGlError("glUniform1i");

        // Texture 1 (u_texture)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlUtil.checkGlError("glActiveTexture");
        GLES20.glBindTexture(getTextureTarget(), textures[1]);
        GlUtil.checkGlError("glBindTexture");

        // Half width and half height, one byte per texel, matching 4:2:0 chroma.
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[1]);
        GlUtil.checkGlError("glTexImage2D");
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

        // Texture 2 (v_texture)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GlUtil.checkGlError("glActiveTexture");
        GLES20.glBindTexture(getTextureTarget(), textures[2]);
        GlUtil.checkGlError("glBindTexture");

        // planes[2] is read with the same half-size, one-byte layout as planes[1].
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[2]);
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

    @Override
    public int getFormatId() {
        // The semi-planar program returns the same id, so only getPixelStride tells the two apart.
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getPixelStride() {
        // One byte per chroma sample, matching the GL_LUMINANCE chroma uploads above.
        return 1;
    }
}

/*
 * Compiles and links a GLSL ES vertex and fragment shader pair supplied by a subclass, keeps the
 * program id, and makes that program current on request. Callers run createProgram on a thread
 * with a current GLES 2.0 context, then useProgram before drawing. uploadTextures must come after
 * useProgram, because its uniform writes go to the program in use. Subclasses supply the shader
 * sources, two hooks and the texture upload, and may override the texture target, format id and
 * pixel stride.
 */
package com.cyvefen.i.yuv;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

public abstract class ShaderProgram {
    /**
     * GL name of the linked program: 0 before createProgram or after a failed compile or link, and
     * useProgram then binds no program.
     */
    private int program;

    /**
     * Returns the shader name, or 0 when creation or compilation fails; on a failed compile the
     * info log goes to the ESShader tag and the shader is deleted.
     */
    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("ESShader", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }

    /**
     * Returns 0 on any failure. After linking the shaders are deleted at once. GL only frees them
     * when the program they are attached to is deleted.
     */
    private static int linkProgram(String vertexShader, String fragmentShader) {
        int program = 0;
        int vShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vShader == 0) {
            return 0;
        }

        int fShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fShader == 0) {
            GLES20.glDeleteShader(vShader);
            return 0;
        }

        program = GLES20.glCreateProgram();

        if (program != 0) {
            GLES20.glAttachShader(program, vShader);
            GLES20.glAttachShader(program, fShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                Log.e("ESShader", "Error linking program:");
                Log.e("ESShader", GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        GLES20.glDeleteShader(vShader);
        GLES20.glDeleteShader(fShader);

        return program;
    }

    protected abstract String getVertexShader();

    protected abstract String getFragmentShader();

    protected abstract void onProgramCreated();

    protected abstract void onUseProgram();

    public abstract void uploadTextures(int[] textures, ByteBuffer[] buffers, int length, int height, int width);

    /**
     * The id is stored before onProgramCreated so the hook can read getProgram; the hook runs even
     * when linking returned 0.
     */
    public int createProgram() {
        program = linkProgram(getVertexShader(), getFragmentShader());
        onProgramCreated();
        return program;
    }

    public int getProgram() {
        return program;
    }

    public void useProgram() {
        GLES20.glUseProgram(getProgram());
        onUseProgram();
    }

    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    public int getFormatId() {
        return 0x2A;
    }

    /**
     * Default of 2; each subclass returns the bytes per chroma sample that its own upload reads.
     */
    public int getPixelStride() {
        return 2;
    }
}

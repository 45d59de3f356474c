package com.ralrotor.app.ui;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.grafika.gles.GlUtil;

import java.nio.FloatBuffer;

import timber.log.Timber;

/**
 * A GL shader program that draws a textured quad, in one of the variants of ProgramType. Every
 * variant scales the colour by a brightness (1 by default). All calls need the GL thread with a
 * current context.
 */
public class RalroTorProgram {

    public enum ProgramType {
        /** An ordinary 2D texture. */
        TEXTURE_2D,
        /** The decoder's external (SurfaceTexture) texture. */
        TEXTURE_EXT,
        /** The external texture, mirrored left to right. */
        TEXTURE_EXT_MIRROR,
        /** The external texture through a 3x3 convolution kernel (see setKernel). */
        TEXTURE_EXT_FILT_2D,
        /** The external texture with a second 2D texture (the alert ripple) blended over it. */
        TEXTURE_EXT_RIPPLE
    }

    private static final int KERNEL_SIZE = 9;

    private static String vertexShader(boolean mirror, boolean secondTexture) {
        return "uniform mat4 uMVPMatrix;\n"
                + "uniform mat4 uTexMatrix;\n"
                + (secondTexture ? "uniform mat4 uTexMatrix2;\nvarying vec2 vTextureCoord2;\n" : "")
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_Position = uMVPMatrix * aPosition;\n"
                + (mirror ? "    vec4 tc = vec4(1.0 - aTextureCoord.x, aTextureCoord.yzw);\n"
                          : "    vec4 tc = aTextureCoord;\n")
                + "    vTextureCoord = (uTexMatrix * tc).xy;\n"
                + (secondTexture ? "    vTextureCoord2 = (uTexMatrix2 * tc).xy;\n" : "")
                + "}\n";
    }

    private static String fragmentHeader(boolean external) {
        return (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\n"
                + "varying vec2 vTextureCoord;\n"
                + (external ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n")
                + "uniform float uBrightness;\n";
    }

    private static final String FRAGMENT_PLAIN_BODY =
            "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "    gl_FragColor = vec4(c.rgb * uBrightness, c.a);\n"
            + "}\n";

    private static final String FRAGMENT_FILT_BODY =
            "uniform float uKernel[9];\n"
            + "uniform vec2 uTexOffset[9];\n"
            + "uniform float uColorAdjust;\n"
            + "void main() {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int i = 0; i < 9; i++) {\n"
            + "        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n"
            + "    }\n"
            + "    gl_FragColor = vec4((sum.rgb + uColorAdjust) * uBrightness, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_RIPPLE_BODY =
            "varying vec2 vTextureCoord2;\n"
            + "uniform sampler2D sTexture2;\n"
            + "uniform float uRippleAlpha;\n"
            + "void main() {\n"
            + "    vec4 video = texture2D(sTexture, vTextureCoord);\n"
            + "    vec4 ripple = texture2D(sTexture2, vTextureCoord2);\n"
            + "    float a = clamp(ripple.a * uRippleAlpha, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(video.rgb, ripple.rgb, a) * uBrightness, 1.0);\n"
            + "}\n";

    private final ProgramType programType;
    private final int textureTarget;
    private int programHandle;

    private final int aPositionLoc;
    private final int aTextureCoordLoc;
    private final int uMVPMatrixLoc;
    private final int uTexMatrixLoc;
    private final int uBrightnessLoc;
    // -1 where the program type has no such uniform.
    private final int uTexMatrix2Loc;
    private final int sTexture2Loc;
    private final int uRippleAlphaLoc;
    private final int uKernelLoc;
    private final int uTexOffsetLoc;
    private final int uColorAdjustLoc;

    private final float[] kernel = new float[KERNEL_SIZE];
    private float[] texOffset;
    private float colorAdjust;
    private float rippleAlpha;
    private volatile float brightness = 1f;

    public RalroTorProgram(ProgramType programType) {
        this.programType = programType;
        String vs;
        String fs;
        switch (programType) {
            case TEXTURE_2D:
                vs = vertexShader(false, false);
                fs = fragmentHeader(false) + FRAGMENT_PLAIN_BODY;
                break;
            case TEXTURE_EXT:
                vs = vertexShader(false, false);
                fs = fragmentHeader(true) + FRAGMENT_PLAIN_BODY;
                break;
            case TEXTURE_EXT_MIRROR:
                vs = vertexShader(true, false);
                fs = fragmentHeader(true) + FRAGMENT_PLAIN_BODY;
                break;
            case TEXTURE_EXT_FILT_2D:
                vs = vertexShader(false, false);
                fs = fragmentHeader(true) + FRAGMENT_FILT_BODY;
                break;
            case TEXTURE_EXT_RIPPLE:
                vs = vertexShader(false, true);
                fs = fragmentHeader(true) + FRAGMENT_RIPPLE_BODY;
                break;
            default:
                throw new RuntimeException("OPENGL - unhandled program type " + programType);
        }
        textureTarget = programType == ProgramType.TEXTURE_2D ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        programHandle = GlUtil.createProgram(vs, fs);
        if (programHandle == 0) {
            throw new RuntimeException("OPENGL - unable to create program " + programType);
        }
        Timber.d("OPENGL - created program %d (%s)", programHandle, programType);

        aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        uMVPMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        uTexMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        uBrightnessLoc = GLES20.glGetUniformLocation(programHandle, "uBrightness");
        uTexMatrix2Loc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix2");
        sTexture2Loc = GLES20.glGetUniformLocation(programHandle, "sTexture2");
        uRippleAlphaLoc = GLES20.glGetUniformLocation(programHandle, "uRippleAlpha");
        uKernelLoc = GLES20.glGetUniformLocation(programHandle, "uKernel");
        uTexOffsetLoc = GLES20.glGetUniformLocation(programHandle, "uTexOffset");
        uColorAdjustLoc = GLES20.glGetUniformLocation(programHandle, "uColorAdjust");

        // Until setKernel is called the filter passes the centre texel through unchanged.
        kernel[KERNEL_SIZE / 2] = 1f;
        setTexSize(256, 256);
    }

    /**
     * Creates a texture for the decoder's SurfaceTexture (an external OES texture).
     */
    public static int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return texId;
    }

    public ProgramType getProgramType() {
        return programType;
    }

    /**
     * Sets the 3x3 kernel (row by row, 9 values) and a value added to each colour channel after
     * filtering. Used by TEXTURE_EXT_FILT_2D only.
     */
    public void setKernel(float[] values, float colorAdj) {
        if (values.length != KERNEL_SIZE) {
            throw new IllegalArgumentException("Kernel size is " + values.length + " vs. " + KERNEL_SIZE);
        }
        System.arraycopy(values, 0, kernel, 0, KERNEL_SIZE);
        colorAdjust = colorAdj;
    }

    /**
     * Sets the texture size in texels, which spaces the kernel's samples one texel apart.
     */
    public void setTexSize(int width, int height) {
        float rw = 1f / width;
        float rh = 1f / height;
        texOffset = new float[]{
                -rw, -rh,   0f, -rh,   rw, -rh,
                -rw, 0f,    0f, 0f,    rw, 0f,
                -rw, rh,    0f, rh,    rw, rh
        };
    }

    /**
     * Opacity of the ripple texture over the video (TEXTURE_EXT_RIPPLE), 0 to 1.
     */
    public void setRippleAlpha(float alpha) {
        rippleAlpha = alpha;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void release() {
        Timber.d("OPENGL - deleting program %d", programHandle);
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    /**
     * Draws a textured triangle strip.
     *
     * @param mvpMatrix          4x4 projection of the vertices
     * @param vertexBuffer       vertex positions
     * @param firstVertex        index of the first vertex to draw
     * @param vertexCount        number of vertices to draw
     * @param coordsPerVertex    coordinates per vertex (2 or 3)
     * @param vertexStride       bytes between vertices
     * @param texMatrix          4x4 transform of the texture coordinates
     * @param texBuffer          texture coordinates, 2 per vertex
     * @param textureId          the texture to draw
     * @param texMatrix2         4x4 transform of the second texture's coordinates (ripple)
     * @param secondaryTextureId the second texture (ripple), or -1 for none
     * @param texStride          bytes between texture coordinates
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, float[] texMatrix2, int secondaryTextureId, int texStride) {
        GLES20.glUseProgram(programHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glUniform1f(uBrightnessLoc, brightness);

        GLES20.glEnableVertexAttribArray(aPositionLoc);
        GLES20.glVertexAttribPointer(aPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);

        if (uKernelLoc >= 0) {
            GLES20.glUniform1fv(uKernelLoc, KERNEL_SIZE, kernel, 0);
            GLES20.glUniform2fv(uTexOffsetLoc, KERNEL_SIZE, texOffset, 0);
            GLES20.glUniform1f(uColorAdjustLoc, colorAdjust);
        }

        boolean hasRipple = sTexture2Loc >= 0 && secondaryTextureId >= 0;
        if (sTexture2Loc >= 0) {
            // Without a ripple texture the unit is left unbound and the blend weight is 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, hasRipple ? secondaryTextureId : 0);
            GLES20.glUniform1i(sTexture2Loc, 1);
            GLES20.glUniformMatrix4fv(uTexMatrix2Loc, 1, false, texMatrix2, 0);
            GLES20.glUniform1f(uRippleAlphaLoc, hasRipple ? rippleAlpha : 0f);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);

        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
        if (sTexture2Loc >= 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }
}

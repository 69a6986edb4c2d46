package com.draviria.tracker.effect;

import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;

/**
 * Skin smoothing: averages each texel with its eight neighbours two texels away and mixes that blur
 * in by level, clamped to 0..1. Level 0 leaves the frame as it is.
 */
public class SmoothFilter extends GPUImageFilter {

    private int texelStepLocation;
    private int levelLocation;
    // kept on the Java side and uploaded on every draw
    private float level;

    public SmoothFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp vec2 texelStep;\n" +
                "uniform lowp float level;\n" +
                "void main() {\n" +
                "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 sum = vec4(0.0);\n" +
                "    for (int x = -1; x <= 1; x++) {\n" +
                "        for (int y = -1; y <= 1; y++) {\n" +
                "            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelStep);\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = mix(color, sum / 9.0, clamp(level, 0.0, 1.0));\n" +
                "}");
    }

    @Override
    protected void onInit() {
        super.onInit();
        texelStepLocation = GLES20.glGetUniformLocation(mGLProgId, "texelStep");
        levelLocation = GLES20.glGetUniformLocation(mGLProgId, "level");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform2f(texelStepLocation, 2f / mIntputWidth, 2f / mIntputHeight);
        GLES20.glUniform1f(levelLocation, level);
    }

    public void setLevel(float level) {
        this.level = level;
    }
}

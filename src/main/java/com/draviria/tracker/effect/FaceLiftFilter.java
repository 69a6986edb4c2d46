package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.tracker.utils.FTMathUtils;

import java.nio.FloatBuffer;

/**
 * Thins the face by pulling the jaw landmarks 3..13 toward the nose tip (30). Level 1 leaves the
 * face; smaller is thinner: each jaw point is pulled (1 - level) * 2 of the way to the nose, e.g.
 * a tenth at 0.95, the slider's end.
 */
public class FaceLiftFilter extends BaseTrackFilter {

    static final String VERTEX_SHADER = "" +
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private static final int FIRST_JAW_POINT = 3;
    private static final int JAW_POINTS = 11;
    private static final float STRENGTH = 2f;

    private int pointsLoc;
    private int deltasLoc;
    private int radiusLoc;
    private int aspectRatioLoc;
    // kept on the Java side and uploaded on every draw
    private float level = 1f;

    public FaceLiftFilter() {
        super(VERTEX_SHADER, warpShader(JAW_POINTS));
    }

    /**
     * A fragment shader that moves n control points (texture coordinates) by their deltas. A texel
     * within radius of a point samples from behind the point's move, weighted by (1 - d/r)^2.
     * Distances are in input-width units: y is scaled by aspectRatio (height over width).
     */
    static String warpShader(int n) {
        return "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp vec2 points[" + n + "];\n" +
                "uniform highp vec2 deltas[" + n + "];\n" +
                "uniform highp float radius;\n" +
                "uniform highp float aspectRatio;\n" +
                "void main() {\n" +
                "    highp vec2 coord = textureCoordinate;\n" +
                "    for (int i = 0; i < " + n + "; i++) {\n" +
                "        highp float dist = length((textureCoordinate - points[i]) * vec2(1.0, aspectRatio));\n" +
                "        if (dist < radius) {\n" +
                "            highp float weight = 1.0 - dist / radius;\n" +
                "            coord -= deltas[i] * weight * weight;\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, coord);\n" +
                "}";
    }

    /**
     * Sets control point i to p and its move to fraction of the way from p to target, both in
     * texture coordinates of a w x h input.
     */
    static void move(float[] points, float[] deltas, int i, PointF p, PointF target, float fraction, int w, int h) {
        points[2 * i] = p.x / w;
        points[2 * i + 1] = p.y / h;
        deltas[2 * i] = (target.x - p.x) * fraction / w;
        deltas[2 * i + 1] = (target.y - p.y) * fraction / h;
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        pointsLoc = GLES20.glGetUniformLocation(mGLProgId, "points");
        deltasLoc = GLES20.glGetUniformLocation(mGLProgId, "deltas");
        radiusLoc = GLES20.glGetUniformLocation(mGLProgId, "radius");
        aspectRatioLoc = GLES20.glGetUniformLocation(mGLProgId, "aspectRatio");
    }

    @Override
    protected void uploadMatrix(float[] matrix, FloatBuffer gLCubeBuffer,
                                int coordsPerVertex, int vertexStride, FloatBuffer mGLTextureBuffer, int texCoordStride) {
        super.uploadMatrix(matrix, gLCubeBuffer, coordsPerVertex, vertexStride, mGLTextureBuffer, texCoordStride);
        PointF[] landmarks = getFaceLandmarks();
        float[] points = new float[JAW_POINTS * 2];
        float[] deltas = new float[JAW_POINTS * 2];
        for (int i = 0; i < JAW_POINTS; i++) {
            move(points, deltas, i, landmarks[FIRST_JAW_POINT + i], landmarks[30], (1f - level) * STRENGTH,
                    mIntputWidth, mIntputHeight);
        }
        GLES20.glUniform2fv(pointsLoc, JAW_POINTS, points, 0);
        GLES20.glUniform2fv(deltasLoc, JAW_POINTS, deltas, 0);
        // a third of the jaw's width, 3 to 13
        setFloat(radiusLoc, FTMathUtils.getDistance(landmarks[3], landmarks[13]) / 3f / mIntputWidth);
        setFloat(aspectRatioLoc, getAspectRatio());
    }

    public void setLevel(float scale) {
        this.level = scale;
    }
}

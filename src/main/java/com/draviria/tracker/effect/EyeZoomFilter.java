/*
 * Magnifies an elliptical face region in a fragment shader, driven by tracked landmarks on each
 * frame. uploadMatrix first lets the base class upload its data, then reads fixed landmark
 * indices, normalizes the chosen points and derives the two ellipse radii from landmark distances.
 * It pushes all of these as uniforms through the locations resolved in initLocations. Inside the
 * ellipse each pixel samples from a point pulled toward the centre, which enlarges the content.
 * Outside it, the frame passes through unchanged.
 */
package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class EyeZoomFilter extends BaseTrackFilter {
    private int scaleLocation;
    private int radiusLocation;
    private int centerLocation;
    private int centerBottomLocation;
    private int aspectRatioLocation;
    private int newRadiusLocation;
    private int leftPointLocation;
    private int rightPointLocation;
    /**
     * Magnification strength for the shader, default 0.3. It is kept in a field so every
     * uploadMatrix call re-sends the last value given to setScale.
     */
    private float scale = 0.3f;

    public EyeZoomFilter() {
        // The fragment shader splits each pixel's offset from center into disX along the
        // leftpoint-rightpoint direction and disY across it. It then tests disX²/radius² +
        // disY²/newradius² <= 1. Inside, newR shrinks the offset toward center, with the falloff
        // based on the larger radius. Example: radius 0.2, newradius 0.1, scale 0.3 and a pixel
        // 0.1 from center along the axis give fRad 0.25, scalex ≈ 0.671 and newR ≈ 1 -
        // 0.5*0.671*0.75 ≈ 0.748. That pixel samples 0.075 from center, so the region looks
        // enlarged. At the ellipse edge fRad is 1, so newR is 1 and the warp meets the unwarped
        // image without a seam.
        super(
                "" +
                        "uniform mat4 uMVPMatrix;\n" +
                        "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = uMVPMatrix * position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",

                " varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        " uniform highp float aspectRatio;\n" +
                        " uniform highp vec2 center;\n" +
                        " uniform highp vec2 centerbottom;\n" +
                        " uniform highp vec2 leftpoint;\n" +
                        " uniform highp vec2 rightpoint;\n" +
                        " uniform highp float radius;\n" +
                        " uniform highp float newradius;\n" +
                        " uniform highp float scale;\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + center.y - center.y * aspectRatio));\n" +
                        "     highp float dist = distance(center, textureCoordinateToUse);\n" +
                        "     highp float dist_new = distance(centerbottom, textureCoordinateToUse);\n" +
                        "     textureCoordinateToUse = textureCoordinate;\n" +
                        "     \n" +
                        "     // 按照眼睛的平行线作为参考\n" +
                        "     highp vec2 vecHorizon = normalize(vec2(leftpoint.x - rightpoint.x, leftpoint.y - rightpoint.y));\n" +
                        "     highp vec2 vecCoordinate = normalize(center - textureCoordinate);\n" +
                        "     highp float cosangleV = dot(vecHorizon,vecCoordinate);\n" +
                        "     \n" +
                        "     highp float disVecCoordinate = length(center - textureCoordinate);\n" +
                        "     highp float disX = cosangleV*disVecCoordinate;\n" +
                        "     highp float disY = sqrt(disVecCoordinate*disVecCoordinate - disX*disX);\n" +
                        "     highp float fRad = disX*disX / (radius*radius) + disY*disY /(newradius*newradius);\n" +
                        "\n" +
                        "     if (fRad <= 1.0)\n" +
                        "     {\n" +
                        "         highp float tx = textureCoordinate.x - center.x;\n" +
                        "         highp float ty = textureCoordinate.y - center.y;\n" +
                        "         \n" +
                        "         \n" +
                        "         \n" +
                        "         highp float newR = 1.0;\n" +
                        "         if (radius > newradius)\n" +
                        "         {\n" +
                        "             highp float scalex = scale/sqrt(radius);\n" +
                        "             newR = 1.0 - ((radius - disVecCoordinate) / radius) * scalex * (1.0 - fRad);\n" +
                        "         }\n" +
                        "         else\n" +
                        "         {\n" +
                        "             highp float scalex = scale/sqrt(newradius);\n" +
                        "             newR = 1.0 - ((newradius - disVecCoordinate) / newradius) * scalex * (1.0 - fRad);\n" +
                        "         }\n" +
                        "         \n" +
                        "         highp float newX = center.x + tx * newR;\n" +
                        "         highp float newY = center.y + ty * newR;\n" +
                        "         \n" +
                        "         gl_FragColor = texture2D(inputImageTexture, vec2(newX, newY));\n" +
                        "         return;\n" +
                        "     }\n" +
                        "\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate );\n" +
                        " }\n");
    }

    @Override
    protected void initLocations() {
        // These locations are queried after the base class resolves its own. A name missing from
        // the linked program yields -1, and GL ignores uniform uploads to -1.
        super.initLocations();
        scaleLocation = GLES20.glGetUniformLocation(mGLProgId, "scale");
        radiusLocation = GLES20.glGetUniformLocation(mGLProgId, "radius");
        centerLocation = GLES20.glGetUniformLocation(mGLProgId, "center");
        centerBottomLocation = GLES20.glGetUniformLocation(mGLProgId, "centerbottom");
        aspectRatioLocation = GLES20.glGetUniformLocation(mGLProgId, "aspectRatio");
        newRadiusLocation = GLES20.glGetUniformLocation(mGLProgId, "newradius");
        leftPointLocation = GLES20.glGetUniformLocation(mGLProgId, "leftpoint");
        rightPointLocation = GLES20.glGetUniformLocation(mGLProgId, "rightpoint");
    }

    @Override
    protected void uploadMatrix(float[] matrix, FloatBuffer gLCubeBuffer, int coordsPerVertex,
                                int vertexStride, FloatBuffer gLTextureBuffer, int textureStride) {
        // The base class's uploads run first. The eye-zoom uniforms are added for the same draw.
        super.uploadMatrix(matrix, gLCubeBuffer, coordsPerVertex, vertexStride,
                gLTextureBuffer, textureStride);

        // The indices 33, 27, 36 and 45 are fixed, so the landmark array must hold at least 46
        // points.
        PointF[] result68Pts = getFaceLandmarks();
        PointF centerPt = result68Pts[33];
        PointF centerPtBottom = result68Pts[27];
        PointF leftPoint = result68Pts[36];
        PointF rightPoint = result68Pts[45];

        // Points sent to the shader go through toNormalizedPoint. The radii below are computed
        // from the raw landmark points by normalizedDistance, using the track result's
        // orientation.
        PointF centerNormPt = toNormalizedPoint(centerPt, true);
        PointF centerBottomNormPt = toNormalizedPoint(centerPtBottom, true);

        PointF leftPt = toNormalizedPoint(leftPoint, true);
        PointF rightPt = toNormalizedPoint(rightPoint, true);

        // ADJUST_RATIO enlarges only the radius along the leftpoint-rightpoint line. The cross
        // axis uses a factor of 1.
        final float ADJUST_RATIO = 1.3f;
        // radius comes from the leftPoint-rightPoint distance and sets the axis along that line.
        // newRadius comes from the centerPt-centerPtBottom distance and sets the cross axis. If
        // either pair of landmarks coincides, that radius is 0.
        float radius = normalizedDistance(leftPoint, rightPoint, ADJUST_RATIO, trackResult.getImageOrientation());
        float newRadius = normalizedDistance(centerPt, centerPtBottom, 1.0f, trackResult.getImageOrientation());

        // The shader's axis along the leftpoint-rightpoint line is twice the computed distance, so
        // 0.1 becomes 0.2. newradius is sent as computed.
        setRadius(radius * 2);
        setCenter(centerNormPt);
        setCenterBottom(centerBottomNormPt);

        setAspectRatio(getAspectRatio());
        setScale(scale);

        setNewRadius(newRadius);
        setLeftPoint(leftPt);
        setRightPoint(rightPt);
    }

    private void setAspectRatio(float aspectRatio) {
        setFloat(aspectRatioLocation, aspectRatio);
    }

    public void setRadius(float radius) {
        setFloat(radiusLocation, radius);
    }

    public void setScale(float scale) {
        this.scale = scale;
        setFloat(scaleLocation, scale);
    }

    public void setCenter(PointF center) {

        setPoint(centerLocation, center);
    }

    public void setCenterBottom(PointF center) {

        setPoint(centerBottomLocation, center);
    }

    public void setNewRadius(float newRadius) {

        setFloat(newRadiusLocation, newRadius);
    }

    public void setLeftPoint(PointF point) {

        setPoint(leftPointLocation, point);
    }

    public void setRightPoint(PointF point) {

        setPoint(rightPointLocation, point);
    }
}

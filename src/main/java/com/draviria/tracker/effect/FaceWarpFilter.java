/*
 * Applies, in one inline fragment shader, two circular warps and a directional push around a third
 * point, all placed by face landmarks. On every draw, uploadMatrix takes the first tracked face
 * and derives the two centres and their radius, the aspect ratio, two reference points, nosepoint
 * and a second radius. It uploads these together with the stored scale. Each pixel samples either
 * the circle-warped coordinate or, inside the second radius on one side of the reference line, a
 * point scaled away from nosepoint.
 */
package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class FaceWarpFilter extends BaseTrackFilter {

    private int scaleLoc;
    private int radiusLoc;
    private int centerLoc;
    private int newCenterLoc;
    private int aspectRatioLoc;
    private int newRadiusLoc;
    private int facePointLoc;
    private int facePoint2Loc;
    private int nosePointLoc;
    /**
     * Defaults to 0.5 and drives both scaley and scalex in the shader.
     */
    private float scale = 0.5f;

    /**
     * In the shader, each circle of radius around center or newcenter moves the sample point
     * toward that centre by percent = (1 - ((radius - dist)/radius) * scaley)^2, where scaley =
     * scale/4/sqrt(radius). With scale 0.5 and radius 0.25, scaley is 0.25, so a pixel at the
     * centre gets 0.5625 and one at the rim gets 1, keeping the edge continuous. A pixel inside
     * both circles is warped by each in turn.
     */
    public FaceWarpFilter(){
        // face_dist is measured after y is stretched about nosepoint by aspectRatio, then the
        // coordinate is reset to the raw one. horizonRot turns facepoint minus facepoint2 to (-y,
        // x). Only pixels within newradius whose direction toward nosepoint has a positive dot
        // product with it are scaled away by 1 + ((newradius - face_dist)/newradius) *
        // scale/sqrt(newradius) * result, and those pixels skip the circle warps.
        super("" +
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
                "" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                " uniform sampler2D inputImageTexture;\n" +
                " \n" +
                " uniform highp float aspectRatio;\n" +
                " uniform highp vec2 center;\n" +
                " uniform highp vec2 newcenter;\n" +
                " uniform highp vec2 facepoint;\n" +
                " uniform highp vec2 facepoint2;\n" +
                " uniform highp vec2 nosepoint;\n" +
                " uniform highp float radius;\n" +
                " uniform highp float newradius;\n" +
                " uniform highp float scale;\n" +
                "\n" +
                " void main()\n" +
                " {\n" +
                "    highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + nosepoint.y - nosepoint.y * aspectRatio));\n" +
                "    highp vec2 textureCoordinateToUse_eye = vec2(textureCoordinate.x, textureCoordinate.y);\n" +
                "    highp float dist = distance(center, textureCoordinateToUse_eye);\n" +
                "    highp float newdist = distance(newcenter, textureCoordinateToUse_eye);\n" +
                "    highp float face_dist = distance(nosepoint, textureCoordinateToUse);\n" +
                "     \n" +
                "    highp vec2 vecHorizon = vec2(facepoint - facepoint2);\n" +
                "     highp mat2 modelrot = mat2(0,1,-1,0);\n" +
                "     highp vec2 horizonRot = modelrot * vecHorizon;\n" +
                "     \n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "     \n" +
                "     highp vec2 vecY = normalize(horizonRot);\n" +
                "     highp vec2 vecCoordinate = normalize(nosepoint - textureCoordinate);\n" +
                "     highp float result = dot(vecY,vecCoordinate);\n" +
                "    \n" +
                "     \n" +
                "    highp float scaley = scale / 4.0 / sqrt(radius);\n" +
                "    if (dist < radius * 1.0)\n" +
                "    {\n" +
                "        textureCoordinateToUse_eye -= center;\n" +
                "        highp float percent = 1.0 - ((radius - dist) / radius) * scaley;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse_eye = textureCoordinateToUse_eye * percent;\n" +
                "        textureCoordinateToUse_eye += center;\n" +
                "    }\n" +
                "     if (newdist < radius * 1.0)\n" +
                "     {\n" +
                "         textureCoordinateToUse_eye -= newcenter;\n" +
                "         highp float percent = 1.0 - ((radius - newdist) / radius) * scaley;\n" +
                "         percent = percent * percent;\n" +
                "         \n" +
                "         textureCoordinateToUse_eye = textureCoordinateToUse_eye * percent;\n" +
                "         textureCoordinateToUse_eye += newcenter;\n" +
                "     }\n" +
                "     \n" +
                "     if (face_dist < newradius && result > 0.0)\n" +
                "     {\n" +
                "         highp float scalex = scale / sqrt(newradius);\n" +
                "         textureCoordinateToUse -= nosepoint;\n" +
                "         highp float percent = 1.0 + ((newradius - face_dist) / (newradius)) * scalex * result;\n" +
                "         textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "         textureCoordinateToUse += nosepoint;\n" +
                "         \n" +
                "         gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
                "         return;\n" +
                "     }\n" +
                "    \n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse_eye );\n" +
                " }\n");
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        scaleLoc = GLES20.glGetUniformLocation(this.mGLProgId, "scale");
        radiusLoc = GLES20.glGetUniformLocation(this.mGLProgId, "radius");
        centerLoc = GLES20.glGetUniformLocation(this.mGLProgId, "center");
        newCenterLoc = GLES20.glGetUniformLocation(this.mGLProgId, "newcenter");
        aspectRatioLoc = GLES20.glGetUniformLocation(this.mGLProgId, "aspectRatio");
        // These four locations serve only the shader's third region.
        newRadiusLoc = GLES20.glGetUniformLocation(this.mGLProgId, "newradius");
        facePointLoc = GLES20.glGetUniformLocation(this.mGLProgId, "facepoint");
        facePoint2Loc = GLES20.glGetUniformLocation(this.mGLProgId, "facepoint2");
        nosePointLoc = GLES20.glGetUniformLocation(this.mGLProgId, "nosepoint");
    }

    @Override
    protected void uploadMatrix(float[] matrix, FloatBuffer gLCubeBuffer,
                                int coordsPerVertex, int vertexStride, FloatBuffer gLTextureBuffer, int texCoordStride) {
        super.uploadMatrix(matrix, gLCubeBuffer, coordsPerVertex, vertexStride, gLTextureBuffer, texCoordStride);
        PointF[] points = getFaceLandmarks();
        // Index 47 is the highest read, so the face needs at least 48 landmarks.
        PointF p37 = points[37], p40 = points[40], p44 = points[44], p47 = points[47];
        boolean yFlip = true;
        PointF center = midpointNormalized(p37, p40, yFlip);
        PointF newCenter = midpointNormalized(p44, p47, yFlip);
        // Twice the 37-to-40 distance, normalized by width or height according to the orientation;
        // both circles use it.
        float radius = normalizedDistance(p37, p40, 2.0f, trackResult.getImageOrientation());
        setRadius(radius);
        setCenter(center);
        setNewCenter(newCenter);
        setAspectRatio(getAspectRatio());

        // Re-sent each frame, so a value set through setScale stays.
        setScale(scale);

        PointF p33 = points[33];
        PointF p36 = points[36];
        PointF p45 = points[45];
        // Points 36 and 45 define the reference line, and its 90-degree turn decides which side of
        // nosepoint is pushed.
        PointF facePoint = toNormalizedPoint(p36, yFlip);
        PointF facePoint2 = toNormalizedPoint(p45, yFlip);
        PointF nosePoint = toNormalizedPoint(p33, yFlip);
        // 1.3 times the 36-to-45 distance; points 200 px apart at orientation 0 on a 1280 px
        // height give 260/1280 ≈ 0.203.
        float newRadius = normalizedDistance(p36, p45, 1.3f, trackResult.getImageOrientation());
        setNewRadius(newRadius);
        setFacePoint(facePoint);
        setFacePoint2(facePoint2);
        setNosePoint(nosePoint);
    }

    private void setAspectRatio(float aspectRatio) {
        setFloat(aspectRatioLoc, aspectRatio);
    }

    public void setRadius(float radius){
        setFloat(radiusLoc, radius);
    }

    public void setScale(float scale){
        // Stored as well as uploaded, so the per-frame upload sends it again.
        this.scale = scale;
        setFloat(scaleLoc, scale);
    }

    public void setCenter(PointF center){
        setPoint(centerLoc, center);
    }

    public void setNewCenter(PointF newCenter){
        setPoint(newCenterLoc, newCenter);
    }

    public void setNewRadius(float newRadius){
        setFloat(newRadiusLoc, newRadius);
    }

    public void setFacePoint(PointF facePoint){
        setPoint(facePointLoc, facePoint);
    }

    public void setFacePoint2(PointF facePoint2){
        setPoint(facePoint2Loc, facePoint2);
    }

    public void setNosePoint(PointF nosePoint){
        setPoint(nosePointLoc, nosePoint);
    }
}

/*
 * Feeds a fragment shader, loaded from a raw resource, with two landmark-derived centres, a shared
 * radius, an aspect ratio and a scale that defaults to 0.05. On every draw, uploadMatrix
 * recomputes these from the current track result and re-sends the stored scale, so a value set
 * through the renderer's queue persists across frames.
 */
package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;

public class EyeEnlargeFilter extends BaseTrackFilter {

    private int scaleLoc;
    private int radiusLoc;
    private int centerLoc;
    private int newCenterLoc;
    private int aspectRatioLoc;
    /**
     * Kept on the Java side so it can be re-sent on every frame, not only when setScale is called.
     */
    private float scale = 0.05f;

    public EyeEnlargeFilter(){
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
                OpenGlUtils.readShaderFromRawResource(R.raw.d_eye));
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        scaleLoc = GLES20.glGetUniformLocation(this.mGLProgId, "scale");
        radiusLoc = GLES20.glGetUniformLocation(this.mGLProgId, "radius");
        centerLoc = GLES20.glGetUniformLocation(this.mGLProgId, "center");
        newCenterLoc = GLES20.glGetUniformLocation(this.mGLProgId, "newcenter");
        aspectRatioLoc = GLES20.glGetUniformLocation(this.mGLProgId, "aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Uploads the default or last scale as soon as the locations exist.
        setScale(scale);
    }

    @Override
    protected void uploadMatrix(float[] matrix, FloatBuffer gLCubeBuffer,
                                int coordsPerVertex, int vertexStride, FloatBuffer gLTextureBuffer, int texCoordStride) {
        super.uploadMatrix(matrix, gLCubeBuffer, coordsPerVertex, vertexStride, gLTextureBuffer, texCoordStride);
        PointF[] points = getFaceLandmarks();
        // Index 47 is the highest read, so the face needs at least 48 landmarks.
        PointF p37 = points[37], p40 = points[40], p44 = points[44], p47 = points[47];
        boolean yFlip = true;
        // yFlip true keeps the tracker's y direction in the normalized coordinates.
        PointF center = midpointNormalized(p37, p40, yFlip);
        PointF newCenter = midpointNormalized(p44, p47, yFlip);
        // The radius is twice the 37-to-40 distance, normalized by width or height according to
        // the orientation; both centres share it.
        float radius = normalizedDistance(p37, p40, 2.0f, trackResult.getImageOrientation());
        setRadius(radius);
        setCenter(center);
        setNewCenter(newCenter);
        setAspectRatio(getAspectRatio());
        setScale(scale);
    }

    private void setAspectRatio(float aspectRatio) {
        setFloat(aspectRatioLoc, aspectRatio);
    }

    public void setRadius(float radius){
        setFloat(radiusLoc, radius);
    }

    public void setScale(float scale){
        // The value is stored as well as uploaded, so the next uploadMatrix sends it again.
        this.scale = scale;
        setFloat(scaleLoc, scale);
    }

    public void setCenter(PointF center){
        setPoint(centerLoc, center);
    }

    public void setNewCenter(PointF newCenter){
        setPoint(newCenterLoc, newCenter);
    }
}

/*
 * Base for face-driven GPU filters. It draws through a uMVPMatrix uniform set to identity and
 * keeps the latest KwTrackResult for subclasses. Subclasses override initLocations to fetch more
 * uniform locations once the program exists. They override uploadMatrix to set per-frame uniforms,
 * because onDrawArraysPre calls it on each draw. The helpers map landmark pixel coordinates into
 * 0..1 space using the input size.
 */
package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.gles.Drawable2d;

import java.nio.FloatBuffer;

public class BaseTrackFilter extends GPUImageFilter {
    /**
     * Null until setTrackResult is called; getFaceLandmarks and isFaceMissing read it directly, so
     * it must be set before either is used.
     */
    protected KwTrackResult trackResult;
    private int mvpLocation;
    /**
     * Only supplies vertex and texture coordinate buffers and strides to uploadMatrix; the base
     * upload ignores them and sets just the matrix.
     */
    private final Drawable2d drawable;
    public BaseTrackFilter(){
        // This default shader pair is a pass-through: positions are multiplied by uMVPMatrix and
        // the texture is sampled unchanged.
        this("" +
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
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    public BaseTrackFilter(String vertexShader, String fragmentShader){
        super(vertexShader, fragmentShader);
        drawable = new Drawable2d();
        // With an identity matrix, positions pass through unchanged. mvpMatrix is public and
        // final, so callers can change its contents but cannot replace the array.
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    protected void initLocations(){
        // Runs from onInitialized, after the program id exists; a uniform missing from the shader
        // gives location -1, which GL ignores on upload.
        mvpLocation = GLES20.glGetUniformLocation(this.mGLProgId, "uMVPMatrix");
    }

    protected void uploadMatrix(float[] matrix,
                                FloatBuffer gLCubeBuffer, final int coordsPerVertex,
                                final int vertexStride, FloatBuffer gLTextureBuffer,
                                final int texCoordStride){
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, matrix, 0);
    }

    final public float mvpMatrix[] = new float[16];
    @Override
    protected void onDrawArraysPre() {
        // super runs first and then uploadMatrix, so each subclass's per-frame uniforms are set
        // right before the draw.
        super.onDrawArraysPre();
        uploadMatrix(mvpMatrix, drawable.getVertexArray(), drawable.getCoordsPerVertex()
                , drawable.getVertexStride(), drawable.getTexCoordArray(), drawable.getTexCoordStride());
    }

    protected void onAfterDraw(){

    }

    @Override
    protected void onDrawArraysAfter() {
        super.onDrawArraysAfter();
        onAfterDraw();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        initLocations();
    }

    public void setTrackResult(KwTrackResult result){
        this.trackResult = result;
    }

    @Override
    protected void setFloat(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    @Override
    protected void setPoint(int location, PointF point) {
        float[] vec2 = new float[2];
        vec2[0] = point.x;
        vec2[1] = point.y;
        GLES20.glUniform2fv(location, 1, vec2, 0);
    }

    /**
     * Divides by the input size. yFlip true keeps y's direction and false mirrors it: for a
     * 720x1280 input, (360, 320) gives (0.5, 0.25), or (0.5, 0.75) with yFlip false.
     */
    protected PointF toNormalizedPoint(PointF point, boolean yFlip) {
        PointF normalizedPoint = new PointF();
        normalizedPoint.x = point.x / mIntputWidth;
        normalizedPoint.y = yFlip?point.y / mIntputHeight:1.0F - point.y / mIntputHeight;
        return normalizedPoint;
    }

    /**
     * The same mapping applied to the midpoint: (100, 200) and (300, 400) on 720x1280 give about
     * (0.278, 0.234) with yFlip true.
     */
    protected PointF midpointNormalized(PointF point0, PointF point1, boolean yFlip) {
        PointF normalizedPoint = new PointF();
        normalizedPoint.x = (point0.x + point1.x) / (2.0F * mIntputWidth);
        normalizedPoint.y = yFlip?(point0.y + point1.y) / (2.0f * mIntputHeight)
                :1.0F - (point0.y + point1.y) / (2.0F * mIntputHeight);
        return normalizedPoint;
    }

    /**
     * Euclidean distance times scale, divided by the width for orientation 1 or 3 and by the
     * height otherwise. Points 60 by 80 apart with scale 2 give 200, which is about 0.278 at
     * orientation 1 and 0.156 at orientation 0 on 720x1280.
     */
    protected float normalizedDistance(PointF point0, PointF point1, float scale, int orientation) {
        float distance = (float)Math.sqrt((point0.x - point1.x) * (point0.x - point1.x) + (point0.y - point1.y) * (point0.y - point1.y)) * scale;
        return distance / (orientation == 1 || orientation == 3 ? mIntputWidth : mIntputHeight);
    }

    protected PointF[] getFaceLandmarks(){
        // Reads only the first face; indexing fails if the array is empty, so isFaceMissing must
        // be false first.
        return trackResult.getFaceTrackArrs()[0].getPointsArray();
    }

    public boolean isFaceMissing() {
        return !trackResult.isTrackedFace() ||
                trackResult.getFaceTrackArrs() == null ||
                trackResult.getFaceTrackArrs().length == 0;
    }

    @Override
    protected float getAspectRatio() {
        // Height over width, for example 1280/720 ≈ 1.78 for a portrait input.
        return (float) this.mIntputHeight / this.mIntputWidth;
    }

}

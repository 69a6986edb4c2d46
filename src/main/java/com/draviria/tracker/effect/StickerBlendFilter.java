/*
 * Renders sticker textures over the frame left by the base tracker pass, using a private
 * textured-quad program. On each frame onDrawFrame asks the manager set through setStickerMgr for
 * the current stickers. If a face is tracked, drawStickers pairs every face with every sticker and
 * drawSticker picks a vertex layout by sticker type. drawQuad binds the sticker's current texture
 * on unit 0 and draws the four vertices as an alpha-blended triangle strip. The program is
 * compiled in onInit and deleted in onDestroy.
 */
package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.sticker.FacePointFactory;
import com.draviria.tracker.bean.FacePoint;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.result_68_t;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.IStickerMgr;
import com.draviria.tracker.gles.Graphics;
import com.draviria.tracker.utils.FTMathUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Draws each current sticker onto each tracked face. TYPE_FACE stickers are placed from landmarks.
 * All other types fill the whole viewport, with a corner order chosen by orientation.
 */
public class StickerBlendFilter extends BaseTrackFilter {

    private static final String TAG = StickerBlendFilter.class.getName();
    private int programId;
    /**
     * Set through setStickerMgr. While it is null, frames pass through with no stickers.
     */
    private IStickerMgr stickerMgr;
    private int uvLocation;
    private int textureLocation;
    private int colorLocation;
    private int positionLocation;

    @Override
    protected void onInit() {
        initProgram();
        super.onInit();
    }

    private void initProgram() {
        String vs = "attribute vec4 a_Position;" +
                "attribute vec2 a_UV;" +
                "varying vec2 v_UV;" +
                "void main()" +
                "{" +
                "\tgl_Position = a_Position;" +
                "\tv_UV = a_UV;" +
                "}";

        String fs = "precision mediump float;" +
                "varying vec2 v_UV;" +
                "uniform sampler2D u_Texture;" +
                "uniform vec4 u_Color;" +
                "void main()" +
                "{" +
                "\tgl_FragColor = texture2D(u_Texture,v_UV) ;" +
                "}";
        programId = OpenGlUtils.loadProgram(vs, fs);
        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        uvLocation = GLES20.glGetAttribLocation(programId, "a_UV");
        textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
        colorLocation = GLES20.glGetUniformLocation(programId, "u_Color");
    }

    private void setAttribEnabled(boolean enabled) {
        if (enabled) {
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(uvLocation);
        } else {
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(uvLocation);
        }
    }

    /**
     * Callers outside this class never see a missing face. onDrawFrame consults the base class's
     * own check through super.isFaceMissing().
     */
    @Override
    public boolean isFaceMissing() {
        return false;
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {

        int newTextureId = super.onDrawFrame(textureId, gLCubeBuffer, gLTextureBuffer);


        if (stickerMgr == null) {
            if (Config.isDebug) {
                Log.i(TAG, "can not sticker mgr");
            }
            return newTextureId;
        }

        // Stickers are loaded before the face check, so this call runs even on frames where
        // nothing is drawn.
        List<Sticker> stickerList = stickerMgr.loadCurrentStickersTexture();

        if (stickerList == null) {
            if (Config.isDebug) {
                Log.d(TAG, "can not get the stickers");
            }
            return newTextureId;
        }

        if (super.isFaceMissing()) {
            return newTextureId;
        }

        long start = System.currentTimeMillis();

        drawStickers(trackResult, stickerList, mIntputWidth, mIntputHeight);

        if (Config.isDebug) {
            Log.i(TAG, "draw sticker cost:" + (System.currentTimeMillis() - start));
        }

        return newTextureId;
    }

    private void drawStickers(KwTrackResult trackResult, List<Sticker> stickers, int w, int h) {

        // The vertex helpers compare this orientation against the values 0 to 3, not against
        // degrees.
        int imageOrientation = trackResult.getImageOrientation();
        boolean isFrontCamera = trackResult.getIsFrontCamera();

        result_68_t[] faces = trackResult.getFaceTrackArrs();

        // Every sticker is drawn once per face, so two faces and three stickers give six quads. An
        // empty face array draws nothing.
        for (result_68_t face : faces) {
            PointF[] origin68Pts = face.getPointsArray();
            for (Sticker sticker : stickers) {
                drawSticker(sticker, origin68Pts, imageOrientation, isFrontCamera, w, h);
            }
        }
    }

    private void drawSticker(Sticker sticker, PointF[] origin68Pts, int imageOrientation, boolean isFrontCamera, int w, int h) {

        float[] cords;

        int textureID = sticker.getCurrentTexture();

        // The sticker has no frame texture yet.
        if (textureID == Sticker.NO_TEXTURE) {
            return;
        }

        // A name that is not a texture in the current GL context is logged with the sticker's
        // frame folder and skipped.
        if (!GLES20.glIsTexture(textureID)) {
            Log.d("tracker", "name:" + sticker.getFrameFolder() + ",textureID is invalid,value:" + textureID);
            return;
        }

        // TYPE_ALIGN currently takes the same full-frame path as all other types but TYPE_FACE.
        if (sticker.getType() == Sticker.TYPE_FACE) {
            cords = getAnchoredVertices(sticker, origin68Pts, imageOrientation, w, h, isFrontCamera);
        } else if (sticker.getType() == Sticker.TYPE_ALIGN) {
            cords = getAlternateVertices(sticker, origin68Pts, imageOrientation, w, h, isFrontCamera);
        } else {
            cords = getOrientationVertices(sticker, origin68Pts, imageOrientation, w, h, isFrontCamera);
        }

        // The texture coordinates use the 270-degree rotation, and the front-camera flag is passed
        // as the first flip argument. The mirroring therefore changes with camera facing while the
        // vertices stay the same.
        drawQuad(cords, TextureRotationUtil.getRotation(Rotation.ROTATION_270, isFrontCamera, false),
                Graphics.index, Graphics.colorData, textureID, Graphics.BlendMode.ALPHA);
    }

    private float[] getAlternateVertices(Sticker sticker, PointF[] origin68Pts,
                                         int orientation, int w, int h, boolean isFrontCamera) {
        //先不做处理
        return getOrientationVertices(sticker, origin68Pts, orientation, w, h, isFrontCamera);
    }

    /**
     * Ignores the sticker and the landmarks and returns a full-viewport quad whose corner order
     * depends on orientation. The values 0, 1 and 2 each have their own order, and every other
     * value, including 3, uses the default. For 0 the corners are (-1,-1), (-1,1), (1,-1), (1,1).
     */
    private float[] getOrientationVertices(Sticker sticker, PointF[] origin68Pts,
                                           int orientation, int w, int h, boolean isFrontCamera) {
        float[] cords;

        Log.e("imageOrientation", orientation + "");
        switch (orientation) {
            case 0:
                cords = new float[]{
                        -1.0f, -1.0f, 0.0f,
                        -1.0f, 1.0f, 0.0f,
                        1.0f, -1.0f, 0.0f,
                        1.0f, 1.0f, 0.0f
                };
                break;
            case 1:
                cords = new float[]{
                        -1.0f, +1.0f, 0.0f,
                        +1.0f, +1.0f, 0.0f,
                        -1.0f, -1.0f, 0.0f,
                        +1.0f, -1.0f, 0.0f,
                };
                break;
            case 2:
                cords = new float[]{
                        1.0f, 1.0f, 0.0f,
                        1.0f, -1.0f, 0.0f,
                        -1.0f, 1.0f, 0.0f,
                        -1.0f, -1.0f, 0.0f,
                };
                break;
            default:
                cords = new float[]{
                        1.0f, -1.0f, 0.0f,
                        -1.0f, -1.0f, 0.0f,
                        1.0f, 1.0f, 0.0f,
                        -1.0f, 1.0f, 0.0f,
                };
        }
        return cords;
    }

    /**
     * Builds a rectangle anchored to the face for a sticker. Width is the distance between the
     * sticker's left and right landmarks plus widthXOffset, and height keeps the frame's aspect: a
     * 200x100 frame stretched to width 300 gets height 150. The offsets scale with the base face
     * width. Every landmark index used here must lie within origin68Pts.
     */
    private float[] getAnchoredVertices(Sticker sticker, PointF[] origin68Pts,
                                         int imageOrientation, int w, int h, boolean isFrontCamera) {
        PointF leftPoint = origin68Pts[sticker.getLeftPoint()];
        PointF rightPoint = origin68Pts[sticker.getRightPoint()];
        PointF centerPoint = origin68Pts[sticker.getCenterPoint()];

        FacePoint baseFacePoint = FacePointFactory.getFacePoints(2);

        PointF baseRightPoint = origin68Pts[baseFacePoint.getRightPoint()];
        PointF baseLeftPoint = origin68Pts[baseFacePoint.getLeftPoint()];

        float baseFaceWidth = FTMathUtils.getDistance(baseRightPoint, baseLeftPoint);

        float offsetX = sticker.getXOffset(baseFaceWidth);
        float offsetY = sticker.getYOffset(baseFaceWidth);

        float widthXOffset = sticker.getWidthXOffset(baseFaceWidth);

        int stickerFrameW = sticker.getFrameWidth();
        int stickerFrameH = sticker.getFrameHeight();

        float angle = FTMathUtils.getAngleDegree(rightPoint, leftPoint);

        float width = FTMathUtils.getDistance(rightPoint, leftPoint);
        width += widthXOffset;

        float height = (stickerFrameH * (width / stickerFrameW));

        // Front camera at orientation 1, or back camera at orientation 3, reverses the sign
        // applied to both offsets. Every other case keeps xFlip 1 and yFlip -1.
        int xFlip = 1;
        int yFlip = -1;

        if ((isFrontCamera && imageOrientation == 1 || !isFrontCamera && imageOrientation == 3)) {
            xFlip = -1;
            yFlip = 1;
        }

        // Only x changes, so disNew equals the absolute value of offsetY. For example, offsetY -12
        // gives disNew 12.
        PointF newPoint = new PointF(centerPoint.x, centerPoint.y);
        newPoint.x += xFlip * offsetY;
        float disNew = FTMathUtils.getDistance(newPoint, centerPoint);

        float finalAngle = angle;

        // disNew carries no sign, so the sign of offsetY reaches rotatePoint only through this
        // 180-degree change to the angle passed to it.
        if (offsetY > 0) {
            finalAngle = finalAngle - 180;
        }

        PointF finalPoint = Graphics.rotatePoint(finalAngle, disNew, centerPoint);
        finalPoint.y += yFlip * offsetX;

        // The rectangle is laid out unrotated around finalPoint, with height spanning x and width
        // spanning y.
        PointF leftTopPointF = new PointF(finalPoint.x - height / 2, finalPoint.y + width / 2);
        PointF leftBottomPointF = new PointF(finalPoint.x - height / 2, finalPoint.y - width / 2);
        PointF rightTopPointF = new PointF(finalPoint.x + height / 2, finalPoint.y + width / 2);
        PointF rightBottomPointF = new PointF(finalPoint.x + height / 2, finalPoint.y - width / 2);


        // Each corner is re-placed about finalPoint using its own angle from finalPoint plus the
        // face angle, at its original distance, which turns the rectangle with the face.
        leftTopPointF = Graphics.rotatePoint(angle + FTMathUtils.getAngleDegree(leftTopPointF, finalPoint), FTMathUtils.getDistance(leftTopPointF, finalPoint), finalPoint);
        leftBottomPointF = Graphics.rotatePoint(angle + FTMathUtils.getAngleDegree(leftBottomPointF, finalPoint), FTMathUtils.getDistance(leftBottomPointF, finalPoint), finalPoint);
        rightTopPointF = Graphics.rotatePoint(angle + FTMathUtils.getAngleDegree(rightTopPointF, finalPoint), FTMathUtils.getDistance(rightTopPointF, finalPoint), finalPoint);
        rightBottomPointF = Graphics.rotatePoint(angle + FTMathUtils.getAngleDegree(rightBottomPointF, finalPoint), FTMathUtils.getDistance(rightBottomPointF, finalPoint), finalPoint);

        leftTopPointF = Graphics.translatScreenPoint(leftTopPointF, w, h);
        leftBottomPointF = Graphics.translatScreenPoint(leftBottomPointF, w, h);
        rightTopPointF = Graphics.translatScreenPoint(rightTopPointF, w, h);
        rightBottomPointF = Graphics.translatScreenPoint(rightBottomPointF, w, h);

        // Vertex order here is left-top, right-top, left-bottom, right-bottom, paired with the
        // texture coordinates chosen in drawSticker.
        return new float[]{
                leftTopPointF.x, leftTopPointF.y, 0.0f,
                rightTopPointF.x, rightTopPointF.y, 0.0f,
                leftBottomPointF.x, leftBottomPointF.y, 0.0f,
                rightBottomPointF.x, rightBottomPointF.y, 0.0f
        };
    }

    /**
     * 动态渲染贴图的四个点的坐标
     *
     * @param textureCords      贴图纹理的基本坐标
     * @param blendModeEnum     透明方式
     */
    private void drawQuad(float[] cords, float[] textureCords,
                          byte[] indexes, Graphics.ColorData colorData, int textureId, Graphics.BlendMode blendModeEnum) {

        GLES20.glUseProgram(programId);
        setAttribEnabled(true);
        // Culling is turned off so the quad is drawn whichever way its corners wind.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Fresh buffers are built from the arrays on every call.
        FloatBuffer xyuvBuffer = Graphics.makeFloatBuffer(textureCords);
        ByteBuffer indexBuffer = Graphics.makeByteBuffer(indexes);
        FloatBuffer xyzBuffer = Graphics.makeFloatBuffer(cords);

        //设置透明通道
        Graphics.setBlend(blendModeEnum);

        //绑定纹理到插槽
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        //设置着色器参数， 第二个参数表示纹理单元索引
        GLES20.glUniform1i(textureLocation, 0);

        //将顶点纹理坐标传入到着色器程序
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 0, xyuvBuffer);

        //颜色传入到着色器里
        GLES20.glUniform4f(colorLocation,
                colorData.getR(),
                colorData.getG(),
                colorData.getB(),
                colorData.getA());

        //将顶点坐标传入到着色器程序
        GLES20.glVertexAttribPointer(positionLocation,
                3, GLES20.GL_FLOAT, false, 0, xyzBuffer);

        //开始用indexes渲染上面顶点
        //参数2 count 顶点的数量
        //参数3 type 顶点ByteBuffer数据的类型，由于前面设置的byte类型，这里也是byte类型
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexes.length,
                GLES20.GL_UNSIGNED_BYTE, indexBuffer);

        setAttribEnabled(false);
        // Blending is switched off after the draw so it does not carry into later passes.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes this filter's sticker program, after the base teardown.
        GLES20.glDeleteProgram(programId);
    }


    /**
     * onDrawFrame reads this field on each frame, so passing null stops sticker drawing from the
     * next frame on.
     */
    public void setStickerMgr(IStickerMgr stickerMgr) {
        this.stickerMgr = stickerMgr;
    }

    @Override
    public String toString() {
        return "StickerBlendFilter";
    }
}

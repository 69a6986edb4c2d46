/*
 * Overlays one externally supplied bitmap on each camera frame after the base tracker pass has
 * drawn. A newly queued image is uploaded as a GL texture and stored, with its placement
 * rectangle, in the blend settings, so later frames keep redrawing it until another image arrives.
 * The rectangle is held as fractions of the frame. It is scaled to pixels for the current
 * orientation, rotated and mirrored into frame space, converted to screen coordinates and drawn as
 * an alpha-blended quad.
 */
package com.draviria.tracker.effect;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.bean.BlendImage;
import com.draviria.tracker.bean.KwBlendImageSettings;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.gles.Graphics;
import com.draviria.tracker.gles.LoadTextureUtils;
import com.draviria.tracker.utils.FTMathUtils;

import java.nio.FloatBuffer;

public class BlendImageFilter extends TrackerFilter {

    /**
     * trackerSettings supplies camera orientation and facing on each frame. blendSettings holds
     * the queued image, the stored texture name and the fractional rectangle between frames.
     */
    private KwTrackerSettings trackerSettings;
    private KwBlendImageSettings blendSettings;

    public BlendImageFilter(KwTrackerSettings settings, KwBlendImageSettings kwBlendSettings) {
        this.trackerSettings = settings;
        this.blendSettings = kwBlendSettings;
    }


    @Override
    public int onDrawFrame(int textureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        // The overlay is drawn over whatever the base pass produced, and the texture id returned
        // by the base pass is passed back unchanged.
        int newTextureId = super.onDrawFrame(textureId, gLCubeBuffer, gLTextureBuffer);

        long start = System.currentTimeMillis();

        drawBlendImage();

        if (Config.isDebug) {
            Log.i("FtTracker", "draw Image cost:" + (System.currentTimeMillis() - start));
        }


        return newTextureId;
    }

    private void drawBlendImage() {
        // pollImage hands over a newly queued image, if any. Without one, the texture stored by an
        // earlier frame is reused. With one, the new texture and its rectangle are written back
        // together.
        BlendImage blendImage = blendSettings.pollImage();

        int textureID = blendSettings.getBlendImageTexture();


        if (blendImage != null) {
            textureID = loadBlendTexture(blendImage.bitmap, textureID);

            blendSettings.setBlendRect(blendImage.rect);
            blendSettings.setBlendImageTexture(textureID);
        }

        // No image has been uploaded yet.
        if (textureID == OpenGlUtils.NO_TEXTURE) {
            return;
        }

        // A stored name that does not refer to a texture in the current GL context is logged and
        // skipped instead of being bound.
        if (!GLES20.glIsTexture(textureID)) {
            Log.d("tracker", "textureID is invalid,value:" + textureID);
            return;
        }

        int imageOrientation = trackerSettings.getCameraOrientation();
        RectF rect = computeBlendRect(imageOrientation);

        float[] cords = computeVertexCoords(rect, imageOrientation, trackerSettings.getCameraFaceId() == 1);

        // Texture coordinates use the 270-degree rotation with no mirroring. Front-camera
        // mirroring is applied to the vertices in computeVertexCoords instead.
        drawQuad(cords, TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, false),
                Graphics.index, Graphics.colorData, textureID, Graphics.BlendMode.ALPHA);
    }


    /**
     * Scales the fractional blend rectangle to pixels of the frame as seen at this orientation.
     * For 90 and 270 the width and height swap: a 720x1280 input at 90 gives w=1280 and h=720, so
     * fractions (0.1, 0.2, 0.5, 0.6) become (128, 144, 640, 432). Any other orientation value
     * keeps the input size.
     */
    private RectF computeBlendRect(int imageOrientation) {

        int w = mIntputWidth;
        int h = mIntputHeight;

        switch (imageOrientation) {
            case 90:
            case 270:
                w = mIntputHeight;
                h = mIntputWidth;
                break;
        }
        RectF fractions = blendSettings.getBlendRect();
        return new RectF(w * fractions.left, h * fractions.top, w * fractions.right, h * fractions.bottom);
    }


    /**
     * Replaces the previous overlay texture with one uploaded from the bitmap and returns the new
     * name for the caller to store. A null or recycled bitmap leaves the old texture alone and
     * returns its name. Otherwise the old texture is deleted before the upload, so the previous
     * name must not be used afterwards.
     */
    public int loadBlendTexture(Bitmap bitmap, int blendTexture) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e("FtTracker", "load image is null");
            return blendTexture;
        }

        GLES20.glDeleteTextures(1, new int[]{blendTexture}, 0);
        blendTexture = LoadTextureUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE);

        Log.d("FtTracker", "load image texture:" + blendTexture
                + ",img w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight());
        return blendTexture;
    }

    private float[] computeVertexCoords(RectF rect, int imageOrientation, boolean isFrontCamera) {

        int w = mIntputWidth;
        int h = mIntputHeight;

        // The four pixel-space corners are rotated with the unswapped input width and height, and
        // then converted to screen coordinates.
        PointF leftTopResult = new PointF(rect.left, rect.top);
        PointF rightTopResult = new PointF(rect.right, rect.top);
        PointF leftBottomResult = new PointF(rect.left, rect.bottom);
        PointF rightBottomResult = new PointF(rect.right, rect.bottom);


        //矫正
        FTMathUtils.RotateResult rotation = FTMathUtils.createRotation(
                FTMathUtils.getRotationFaceUpToOrientationByDegree(imageOrientation), w, h);

        leftTopResult = rotation.rotate(leftTopResult);
        leftBottomResult = rotation.rotate(leftBottomResult);
        rightTopResult = rotation.rotate(rightTopResult);
        rightBottomResult = rotation.rotate(rightBottomResult);

        // Front-camera frames flip each y about the frame height: with h=1280, a corner at y=200
        // moves to y=1080.
        if (isFrontCamera) {

            //镜像
            leftTopResult.y = h - leftTopResult.y;
            leftBottomResult.y = h - leftBottomResult.y;
            rightTopResult.y = h - rightTopResult.y;
            rightBottomResult.y = h - rightBottomResult.y;
        }

        leftTopResult = Graphics.translatScreenPoint(leftTopResult, w, h);
        rightTopResult = Graphics.translatScreenPoint(rightTopResult, w, h);
        leftBottomResult = Graphics.translatScreenPoint(leftBottomResult, w, h);
        rightBottomResult = Graphics.translatScreenPoint(rightBottomResult, w, h);


        // Corners are emitted as left-top, left-bottom, right-top, right-bottom, three floats each
        // with z fixed at 0. This order stays paired with the texture coordinates passed to
        // drawQuad.
        float[] vertexCoordinations = new float[12];

        vertexCoordinations[0] = leftTopResult.x;
        vertexCoordinations[1] = leftTopResult.y;
        vertexCoordinations[2] = 0.0f;

        vertexCoordinations[3] = leftBottomResult.x;
        vertexCoordinations[4] = leftBottomResult.y;
        vertexCoordinations[5] = 0.0f;

        vertexCoordinations[6] = rightTopResult.x;
        vertexCoordinations[7] = rightTopResult.y;
        vertexCoordinations[8] = 0.0f;

        vertexCoordinations[9] = rightBottomResult.x;
        vertexCoordinations[10] = rightBottomResult.y;
        vertexCoordinations[11] = 0.0f;

        return vertexCoordinations;
    }

}

/*
 * Loads one animated sticker's PNG frames and cycles them as OpenGL textures. fromJsonObject fills
 * the layout fields, init lists the frame files under the given folder and picks the face key
 * points, and loadBitmap decodes one more frame per call. loadTexture uploads decoded frames one
 * at a time and advances a ring index that sets the texture to draw. The decode index currentIndex
 * bounds the upload index, so a texture appears only for a frame already decoded. release deletes
 * the uploaded textures and resets both indices.
 */
package com.draviria.tracker.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.blankj.utilcode.utils.FileUtils;
import com.draviria.sticker.FacePointFactory;
import com.draviria.tracker.bean.conf.BaseSticker;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.gles.LoadTextureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker extends BaseSticker {

    /**
     * 没有纹理
     */
    public static final int NO_TEXTURE = -1;

    /**
     * One frame's state: its path, its decoded bitmap until upload, then its GL texture ID.
     */
    private class BitmapResource {
        //文件名
        String file ;
        //Bitmap
        Bitmap bitmap;
        //纹理ID
        int texture = NO_TEXTURE;

        public BitmapResource(String file) {
            this.file = file;
        }
    }

    //图片资源列表
    private transient List<BitmapResource> bitmapFiles;

    //图片文件数量
    private transient int bitmapSize;

    //当前加载的图片索引
    private transient int currentIndex;

    //当前渲染的纹理索引
    private int currentTextureIndex;

    //当前激活的纹理ID
    private int currentTexture = NO_TEXTURE;

    //人脸关键点
    private transient FacePoint facePoint;

    /**
     * Must run before loadBitmap and loadTexture. A missing folder leaves bitmapFiles null and
     * bitmapSize 0, so loadBitmap returns at once, and loadTexture returns early because both
     * indices stay 0.
     */
    public void init(String dirPath){
        String path = dirPath+ File.separator+getFrameFolder();
        Log.i("Tracker"," dir path:"+path);
        File dir = new File(path);
        if(!dir.exists()){
            Log.i("Tracker","invalid dir path:"+path);
            return ;
        }

        bitmapFiles = new ArrayList<>();
        // Frames are kept and later uploaded in the order this listing returns; no sort is applied
        // here.
        List<File> filesList = FileUtils.listFilesInDirWithFilter(path,"png");
        for (File file: filesList) {
            bitmapFiles.add(new BitmapResource(file.getAbsolutePath()));
        }
        bitmapSize = bitmapFiles.size();
        Log.i("Tracker","dir:"+getFrameFolder()+",file size:"+bitmapSize);
        if(bitmapSize == 0){
            return ;
        }

        //初始化人脸关键点
        facePoint = FacePointFactory.getFacePoints(getFacePos());
    }


    public int getLeftPoint() {
        return facePoint.getLeftPoint();
    }

    public int getRightPoint() {
        return facePoint.getRightPoint();
    }

    public int getCenterPoint() {
        return facePoint.getCenterPoint();
    }

    /**
     * Offsets scale with the face size; for example, scaleXOffset 0.5 with faceWidth 200 gives an
     * X offset of 100.
     */
    public float getWidthXOffset(float faceWidth) {
        return getScaleWidthOffset()*faceWidth;
    }

    public float getHeightYOffset(float faceHight) {
        return getScaleHightOffset()*faceHight;
    }

    public float getXOffset(float faceWidth) {
        return getScaleXOffset()*faceWidth;
    }

    public float getYOffset(float faceHight) {
        return getScaleYOffset()*faceHight;
    }




    public Sticker(){}



    /**
     * type, facePos, frameFolder, frameWidth and frameHeight are required, and getInt or getString
     * throws JSONException when one is missing. Every other key is optional and keeps its
     * BaseSticker default when absent or JSON null; for example, scaleHightOffset stays 1.
     */
    public static Sticker fromJsonObject(JSONObject jsonObj) throws JSONException {
        Sticker sticker = new Sticker() ;
        sticker.setType(jsonObj.getInt("type"));
        sticker.setFacePos(jsonObj.getInt("facePos"));
        if(!jsonObj.isNull("scaleWidthOffset")) {
            sticker.setScaleWidthOffset((float) jsonObj.getDouble("scaleWidthOffset"));
        }
        if(!jsonObj.isNull("scaleHightOffset")) {
            sticker.setScaleHightOffset((float) jsonObj.getDouble("scaleHightOffset"));
        }
        if(!jsonObj.isNull("scaleXOffset")) {
            sticker.setScaleXOffset((float) jsonObj.getDouble("scaleXOffset"));
        }
        if(!jsonObj.isNull("scaleYOffset")) {
            sticker.setScaleYOffset((float) jsonObj.getDouble("scaleYOffset"));
        }
        if(!jsonObj.isNull("alignPos")) {
            sticker.setAlignPos(jsonObj.getInt("alignPos"));
        }
        if(!jsonObj.isNull("alignX")) {
            sticker.setAlignX(jsonObj.getInt("alignX"));
        }
        if(!jsonObj.isNull("alignY")) {
            sticker.setAlignY(jsonObj.getInt("alignY"));
        }
        sticker.setFrameFolder(jsonObj.getString("frameFolder"));
        if(!jsonObj.isNull("frameNum")) {
            sticker.setFrameNum(jsonObj.getInt("frameNum"));
        }
        if(!jsonObj.isNull("frameDuration")) {
            sticker.setFrameDuration(jsonObj.getInt("frameDuration"));
        }
        sticker.setFrameWidth(jsonObj.getInt("frameWidth"));
        sticker.setFrameHeight(jsonObj.getInt("frameHeight"));

        if(!jsonObj.isNull("trigerType")) {
            sticker.setTrigerType(jsonObj.getInt("trigerType"));
        }

        return sticker;
    }

    /**
     * Decodes at most one frame per call so loading can be spread over many calls. The index moves
     * on even when decoding fails or returns null, leaving that frame's bitmap null so loadTexture
     * skips it.
     */
    public void loadBitmap() {
        if(currentIndex >= bitmapSize){
            return ;
        }
        BitmapResource res = bitmapFiles.get(currentIndex);
        try {
            res.bitmap = loadBitmap(res.file);
        } catch (Exception e) {
            Log.e("Tracker","failed to load bitmap,path:"+res.file);
        }
        currentIndex ++;
    }

    /**
     * True once every listed frame has been attempted, failed ones included; for a sticker with no
     * frames it is true at once because both counts are 0.
     */
    public boolean isBitmapLoadedAll() {
        return currentIndex >= bitmapSize;
    }

    /**
     * Decodes as ARGB_8888 so the frame keeps its alpha channel.
     */
    private Bitmap loadBitmap(String path) throws InterruptedException, ExecutionException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }



    /**
     * Stays NO_TEXTURE until the first successful upload, and again after release.
     */
    public int getCurrentTexture() {
        return currentTexture;
    }

    /**
     * 加载纹理，依次递增
     */
    public void loadTexture() {

        //纹理索引已追上已加载的图片索引,返回
        if(currentTextureIndex >= currentIndex){
            if(Config.isDebug ) {
                Log.d("Tracker", String.format("dir:%s,currentTextureIndex:%s > currentIndex:%s", getFrameFolder(), currentTextureIndex, currentIndex));
            }
            return ;
        }
        BitmapResource res = bitmapFiles.get(currentTextureIndex);
        if(res.texture == NO_TEXTURE){
            if(res.bitmap != null) {
                // Uploads on the first pass only. The bitmap is then dropped so only the GL
                // texture holds the frame, and later passes reuse res.texture.
                res.texture = LoadTextureUtils.loadTexture(res.bitmap, NO_TEXTURE, true);
                res.bitmap = null;
                if(Config.isDebug ){
                    Log.d("Tracker",String.format("load dir:%s,currentTextureIndex:%s", res.file, currentTextureIndex));
                }
            } else {
                if(Config.isDebug ){
                    Log.d("Tracker",String.format("load dir:%s,currentTextureIndex:%s,bitmap is null", res.file, currentTextureIndex));
                }
            }

        }

        // A frame with no texture leaves the previous frame's texture on screen instead of showing
        // nothing.
        if(res.texture != NO_TEXTURE){
            currentTexture = res.texture ;
        }
        // Pre-increment then modulo wraps the ring; with 3 frames the index goes 0, 1, 2, 0. This
        // line is reached only when currentTextureIndex is below currentIndex, so bitmapSize is at
        // least 1 here and the modulo cannot divide by zero.
        currentTextureIndex = ++currentTextureIndex%bitmapSize;
    }

    /**
     * 释放资源，应该在opengl线程调用
     */
    public void release() {
        // A sticker whose frame folder was missing has no frames, so nothing to delete.
        if (bitmapFiles == null) {
            return;
        }
        // Only uploaded IDs are packed into the front of texts, so glDeleteTextures gets exactly
        // that count; for example, 4 frames with 2 uploaded delete 2 IDs.
        int size = 0 ;
        int texts[] = new int[bitmapFiles.size()];
        for (BitmapResource res: bitmapFiles) {
            if(res.texture != NO_TEXTURE){
                texts[size++] = res.texture;
                res.texture = NO_TEXTURE ;
            }
        }
        if(size > 0) {
            GLES20.glDeleteTextures(size, texts, 0);
        }
        // Bitmaps were dropped at upload, so after this reset the frames must be decoded again
        // with loadBitmap before loadTexture can show them.
        currentIndex = 0 ;
        currentTextureIndex = 0;
        // The shown texture is deleted too; none shows until loadTexture uploads a frame again.
        currentTexture = NO_TEXTURE;
    }
}

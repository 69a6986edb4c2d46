/*
 * Carries the settings for blending one image over the output: an enable flag, a target rectangle
 * and a texture ID that starts as OpenGlUtils.NO_TEXTURE. A producer hands in a bitmap and
 * rectangle through updateImage, which keeps at most one pending BlendImage in a one-slot queue. A
 * consumer takes it with pollImage, which returns null when nothing is pending. blendRect and
 * blendImageTexture change only through their setters; updateImage does not touch them.
 */
package com.draviria.tracker.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.draviria.filter.utils.OpenGlUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class KwBlendImageSettings {
    //是否开启叠加图片
    public boolean enable ;

    //最多保存一张图
    private BlockingQueue<BlendImage> imageQueue = new ArrayBlockingQueue<BlendImage>(1);

    //叠加图片的坐标
    private RectF blendRect ;

    //叠加图片的纹理ID
    private int blendImageTexture = OpenGlUtils.NO_TEXTURE;


    public KwBlendImageSettings() {

    }

    /**
     * Only an enabled instance queues the bitmap; when disabled, the bitmap and rectangle are
     * dropped.
     */
    public KwBlendImageSettings(boolean enable, Bitmap blendImage, RectF blendRect) {
        this.enable = enable;
        if(this.enable) {
            updateImage(blendImage,blendRect);
        }
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public RectF getBlendRect() {
        return blendRect;
    }

    public void setBlendRect(RectF blendRect) {
        this.blendRect = blendRect;
    }

    public int getBlendImageTexture() {
        return blendImageTexture;
    }

    public void setBlendImageTexture(int blendImageTexture) {
        this.blendImageTexture = blendImageTexture;
    }

    /**
     * The queue holds one image, so an image still waiting for the next pollImage is replaced by
     * the newer one.
     */
    public synchronized void updateImage(Bitmap blendImage, RectF blendRect) {
        this.imageQueue.clear();
        this.imageQueue.offer(new BlendImage(blendImage, blendRect));
    }

    public BlendImage pollImage() {
        return imageQueue.poll();
    }
}

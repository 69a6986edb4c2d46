/*
 * Holds the options a tracker renderer reads for each frame: which effects are on, beauty
 * strengths, filter, distortion, sticker, watermark, blend image and camera details. Slider
 * positions from 0 to 100 become effect strengths through progressToValue, which uses the START
 * and END constants, so each effect's value stays between its pair. isNeedTrack combines several
 * of these options to decide whether face tracking runs at all. The nested settings objects are
 * created once and updated in place by the setters, so objects returned by the getters stay
 * current. defaultDirection is static and so shared by every instance.
 */
package com.draviria.tracker;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.draviria.tracker.bean.KwBlendImageSettings;
import com.draviria.tracker.bean.KwFilter;
import com.draviria.tracker.bean.KwWaterMarkSettings;
import com.draviria.tracker.bean.conf.StickerConfig;

public class KwTrackerSettings {

    /**
     * Each START value is what progress 0 gives and each END value is what progress 100 gives.
     * Several pairs run downward, so for whitening, dermabrasion and thin face a higher progress
     * gives a smaller value; thin face, for example, goes from 0.99 at 0 to 0.95 at 100.
     */
    public static final float WHITE_START = 1.2f;
    public static final float WHITE_END = 0.6f;
    public static final float DERMABRASION_START = 1.2f;
    public static final float DERMABRASION_END = 0;
    public static final float SATURATED_START = 0;
    public static final float SATURATED_END = 0.9f;
    public static final float PINK_START = 0;
    public static final float PINK_END = 0.5f;
    public static final float BIG_EYE_START = 0;
    public static final float BIG_EYE_END = 0.15f;
    public static final float THIN_FACE_START = 0.99f;
    public static final float THIN_FACE_END = 0.95f;

    /**
     * Static, so setDefaultDirection on any instance changes it for all instances and for any code
     * that reads the field directly.
     */
    public static int defaultDirection = -1;

    private KwFilter filter;
    private KwWaterMarkSettings mWaterMarkSettings = new KwWaterMarkSettings();
    private KwBlendImageSettings mBlendImageSettings = new KwBlendImageSettings();
    private boolean beautyEnabled;
    private boolean beautyFaceEnabled;
    /**
     * Starts with thinFaceScale at THIN_FACE_START (0.99), bigEyeScale 0.05 and beautyLevel 1; the
     * 0.05 big-eye default lies between BIG_EYE_START and BIG_EYE_END, a third of the way along.
     */
    private BeautySettings beautySettings = new BeautySettings(THIN_FACE_START, 0.05f, 1);
    private boolean beauty2Enabled;
    /**
     * Defaults for white, dermabrasion, saturated and pink, in that order; each lies inside its
     * START to END range, e.g. white 0.7 matches a progress of about 83.
     */
    private BeautySettings2 beautySettings2 = new BeautySettings2(
            0.7f, 0.365f, 0.2f, 0.12f);
    private boolean supportDrawPoints = false;
    private KwFilterType distortionType;
    private StickerConfig stickerConfig;
    private int cameraFaceId = 1;
    /**
     * When true, isNeedTrack returns true whatever the effects are.
     */
    private boolean continuousTrackFace;
    private int cameraOrientation;

    public KwFilter getFilter() {
        return filter;
    }

    public void setFilter(KwFilter filter) {
        this.filter = filter;
    }

    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    public boolean isBeautyFaceEnabled() {
        return beautyFaceEnabled;
    }

    public boolean isBeauty2Enabled() {
        return beauty2Enabled;
    }


    /**
     * Returns the same instance so calls can be chained; this flag itself is not one of the
     * conditions in isNeedTrack.
     */
    public KwTrackerSettings setBeautyEnabled(boolean beautyEnabled) {
        this.beautyEnabled = beautyEnabled;
        return this;
    }

    public KwTrackerSettings setBeautyFaceEnabled(boolean beautyFaceEnabled) {
        this.beautyFaceEnabled = beautyFaceEnabled;
        return this;
    }

    public KwTrackerSettings setBeauty2Enabled(boolean beauty2Enabled) {
        this.beauty2Enabled = beauty2Enabled;
        return this;
    }

    public KwTrackerSettings setCameraFaceId(int cameraFaceId) {
        this.cameraFaceId = cameraFaceId;
        return this;
    }

    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    public int getCameraFaceId() {
        return cameraFaceId;
    }


    /**
     * Copies the three values into the existing BeautySettings instead of keeping the argument.
     * Later changes to the argument do not reach these settings, and objects obtained earlier from
     * getBeautySettings see the new values; a null argument throws NullPointerException.
     */
    public KwTrackerSettings setBeautySettings(BeautySettings beautySettings) {
        this.beautySettings.thinFaceScale = beautySettings.thinFaceScale;
        this.beautySettings.bigEyeScale = beautySettings.bigEyeScale;
        this.beautySettings.beautyLevel = beautySettings.beautyLevel;
        return this;
    }

    /**
     * Same copy-in pattern as setBeautySettings, for the four skin values; the passed object is
     * not retained.
     */
    public KwTrackerSettings setBeautySettings2(BeautySettings2 beautySettings2) {
        this.beautySettings2.white = beautySettings2.white;
        this.beautySettings2.dermabrasion = beautySettings2.dermabrasion;
        this.beautySettings2.saturated = beautySettings2.saturated;
        this.beautySettings2.pink = beautySettings2.pink;
        return this;
    }

    /**
     * Returns the live object, so calling its setters changes these settings directly.
     */
    public BeautySettings getBeautySettings() {
        return beautySettings;
    }

    public BeautySettings2 getBeautySettings2() {
        return beautySettings2;
    }

    public KwFilterType getDistortionType() {
        return distortionType;
    }

    public void setDistortionType(KwFilterType distortionType) {
        this.distortionType = distortionType;
    }

    public boolean isSupportDrawPoints() {
        return supportDrawPoints;
    }

    /**
     * 是否支持绘制人脸轮廓，关键点等信息
     */
    public void setSupportDrawPoints(boolean supportDrawPoints) {
        this.supportDrawPoints = supportDrawPoints;
    }

    public StickerConfig getStickerConfig() {
        return stickerConfig;
    }

    public void setStickerConfig(StickerConfig stickerConfig) {
        this.stickerConfig = stickerConfig;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    /**
     * 美颜设置
     */
    public static class BeautySettings {
        /**
         * 美颜等级
         */
        private float beautyLevel;

        private float thinFaceScale;

        private float bigEyeScale;

        public BeautySettings() {
        }

        public BeautySettings(float thinFaceScale, float bigEyeScale, float beautyLevel) {
            this.thinFaceScale = thinFaceScale;
            this.bigEyeScale = bigEyeScale;
            this.beautyLevel = beautyLevel;
        }

        public float getBeautyLevel() {
            return beautyLevel;
        }

        /**
         * Each of the three plain setters logs the whole settings through toString after the
         * change; the progress setters below update the field without logging.
         */
        public void setBeautyLevel(float beautyLevel) {
            this.beautyLevel = beautyLevel;
            Log.i("Tracker", "BeautySettings changed,settings:" + this);
        }

        public float getThinFaceScale() {
            return thinFaceScale;
        }


        public void setThinFaceScale(float thinFaceScale) {
            this.thinFaceScale = thinFaceScale;
            Log.i("Tracker", "BeautySettings changed,settings:" + this);
        }

        public float getBigEyeScale() {
            return bigEyeScale;
        }

        public void setBigEyeScale(float bigEyeScale) {
            this.bigEyeScale = bigEyeScale;
            Log.i("Tracker", "BeautySettings changed,settings:" + this);
        }

        @Override
        public String toString() {
            return String.format("beautyLevel:%s,bigEyeScale:%s,thinFaceScale:%s", beautyLevel, bigEyeScale, thinFaceScale);
        }

        /**
         * Maps a 0 to 100 slider position onto BIG_EYE_START..BIG_EYE_END, e.g. 40 gives 0 + 0.15
         * * 40 / 100 = 0.06.
         */
        public void setBigEyeScaleProgress(int progress) {
            bigEyeScale = progressToValue(progress, BIG_EYE_START, BIG_EYE_END);
        }

        /**
         * Thin face runs downward: 0 gives 0.99, 50 gives 0.97 and 100 gives 0.95.
         */
        public void setThinFaceScaleProgress(int progress) {
            thinFaceScale = progressToValue(progress, THIN_FACE_START, THIN_FACE_END);
        }
    }

    /**
     * Holds four skin-effect strengths; unlike BeautySettings, its setters store the value without
     * logging.
     */
    public static class BeautySettings2 {
        /**
         * 美白效果
         */
        private float white;
        /**
         * 磨皮效果
         */
        private float dermabrasion;
        /**
         * 饱和度效果
         */
        private float saturated;
        /**
         * 粉嫩效果
         */
        private float pink;

        public BeautySettings2() {
        }

        public BeautySettings2(float white, float dermabrasion, float saturated, float pink) {
            this.white = white;
            this.dermabrasion = dermabrasion;
            this.saturated = saturated;
            this.pink = pink;
        }

        public float getWhite() {
            return white;
        }

        public void setWhite(float white) {
            this.white = white;
        }

        public float getDermabrasion() {
            return dermabrasion;
        }

        public void setDermabrasion(float dermabrasion) {
            this.dermabrasion = dermabrasion;
        }

        public float getSaturated() {
            return saturated;
        }

        public void setSaturated(float saturated) {
            this.saturated = saturated;
        }

        public float getPink() {
            return pink;
        }

        public void setPink(float pink) {
            this.pink = pink;
        }

        @Override
        public String toString() {
            return String.format("white:%s,dermabrasion:%s,saturated:%s,pink:%s", white, dermabrasion, saturated, pink);
        }

        /**
         * White runs downward: progress 50 gives 1.2 + (0.6 - 1.2) * 50 / 100 = 0.9.
         */
        public void setWhiteProgress(int progress) {
            white = progressToValue(progress, WHITE_START, WHITE_END);
        }

        /**
         * Progress 0 gives 1.2 and progress 100 drives dermabrasion to 0; 25 gives 0.9.
         */
        public void setDermabrasionProgress(int progress) {
            dermabrasion = progressToValue(progress, DERMABRASION_START, DERMABRASION_END);
        }

        /**
         * Saturation runs from 0 to 0.9, e.g. 10 gives 0.09.
         */
        public void setSaturatedProgress(int progress) {
            saturated = progressToValue(progress, SATURATED_START, SATURATED_END);
        }

        /**
         * Pink runs from 0 to 0.5, e.g. 60 gives 0.3.
         */
        public void setPinkProgress(int progress) {
            pink = progressToValue(progress, PINK_START, PINK_END);
        }
    }

    /**
     * @param progress   0 ~ 100
     */
    private static float progressToValue(int progress, float valueStart, float valueEnd) {
        // Linear interpolation done in float: the int progress is promoted before the division by
        // 100, so 33 gives a fraction of 0.33 rather than truncating to 0. Values outside 0 to 100
        // are not clamped and extrapolate past the ends, e.g. 120 with 0 to 0.5 gives 0.6.
        return valueStart + (valueEnd - valueStart) * progress / 100;
    }

    public boolean isNeedTrack() {
        // && binds tighter than ||, so this is true when continuous tracking, face beauty or point
        // drawing is on, or when a distortion other than DISTORTION_NO is set, or a sticker other
        // than NO_STICKER is set. beautyEnabled, beauty2Enabled, the filter, the watermark and the
        // blend image never cause tracking.
        return
                continuousTrackFace
                        ||
                        beautyFaceEnabled
                        ||
                        supportDrawPoints
                        ||
                        (distortionType != null)
                                &&
                                (!distortionType.equals(KwFilterType.DISTORTION_NO))
                        ||
                        (stickerConfig != null)
                                &&
                                (!stickerConfig.equals(StickerConfig.NO_STICKER));
    }

    /**
     * true:连续不断追踪人脸
     * false:只有在特效需要的时候才追踪人脸
     */
    public KwTrackerSettings setContinuousTrackFace(boolean continuousTrackFace) {
        this.continuousTrackFace = continuousTrackFace;
        return this;
    }

    /**
     * 水印设置
     */
    public void setWaterMarkEnabled(boolean enable) {
        // Only toggles the flag and leaves any image set earlier in place.
        mWaterMarkSettings.enable = enable;
    }

    public boolean isWaterMarkEnable() {
        return mWaterMarkSettings.enable;
    }

    public KwWaterMarkSettings getKwWaterMarkSettings() {
        return mWaterMarkSettings;
    }

    /**
     * bitmap and rectF are handed to updateImage only when enabling; when enable is false they are
     * ignored and may be null.
     */
    public KwTrackerSettings setWaterMarkSettings(boolean enable, Bitmap bitmap, RectF rectF) {
        mWaterMarkSettings.enable = enable;
        if (enable) {
            mWaterMarkSettings.updateImage(bitmap, rectF);
        }
        return this;
    }


    public void setBlendImageEnabled(boolean enable){
        mBlendImageSettings.enable = enable;
    }

    public boolean isBlendImageEnable(){
        return mBlendImageSettings.enable;
    }

    public KwBlendImageSettings getBlendImageSettings(){
        return mBlendImageSettings;
    }

    /**
     * Same rule as setWaterMarkSettings: bitmap and rectF reach updateImage only when enable is
     * true.
     */
    public KwTrackerSettings setBlendImageSettings(boolean enable,Bitmap bitmap,RectF rectF){
        mBlendImageSettings.enable = enable;
        if(enable){
            mBlendImageSettings.updateImage(bitmap,rectF);
        }

        return this;
    }


    /**
     * Writes the static field, so the change is global rather than per instance, even though the
     * method chains like the other setters.
     */
    public KwTrackerSettings setDefaultDirection(int defaultDirection) {
        KwTrackerSettings.defaultDirection = defaultDirection;
        return this;
    }
}

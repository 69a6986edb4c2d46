/*
 * Reads the held settings afresh on every createFilters call, so the list reflects their values at
 * that moment. The list order is the order a filter group chains them in, each filter drawing over
 * the previous result, so later entries end up on top. With only beauty-face, draw-points and a
 * sticker enabled, the list is eye, lift, shape, sticker, points: five filters.
 */
package com.draviria.tracker;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.filter.preset.PixarFilter;
import com.draviria.filter.filter.preset.RiseFilter;
import com.draviria.tracker.bean.KwFilter;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.effect.BlendImageFilter;
import com.draviria.tracker.effect.EyeEnlargeFilter;
import com.draviria.tracker.effect.EyeZoomFilter;
import com.draviria.tracker.effect.FaceLiftFilter;
import com.draviria.tracker.effect.FaceShapeFilter;
import com.draviria.tracker.effect.FaceWarpFilter;
import com.draviria.tracker.effect.PointDrawFilter;
import com.draviria.tracker.effect.SmoothFilter;
import com.draviria.tracker.effect.StickerBlendFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the filters a KwTrackerSettings enables, in drawing order: colour preset, smoothing,
 * face beauty, distortion, stickers, landmark points, blend image, watermark.
 */
public class KwFilterAssembler {

    /**
     * Kept by reference, not copied, so later changes to the settings show up in the next
     * createFilters call.
     */
    private final KwTrackerSettings settings;

    public KwFilterAssembler(KwTrackerSettings settings) {
        this.settings = settings;
    }

    /**
     * Returns a new list on every call, with the settings' current values.
     */
    public List<GPUImageFilter> createFilters() {
        List<GPUImageFilter> filters = new ArrayList<>();
        // Only PIXAR and RISE add a preset; null adds none.
        if (settings.getFilter() == KwFilter.PIXAR) {
            filters.add(new PixarFilter());
        } else if (settings.getFilter() == KwFilter.RISE) {
            filters.add(new RiseFilter());
        }
        KwTrackerSettings.BeautySettings beauty = settings.getBeautySettings();
        // Smoothing and face beauty have separate flags; the smoothing level is read at this call.
        if (settings.isBeautyEnabled()) {
            SmoothFilter smoothFilter = new SmoothFilter();
            smoothFilter.setLevel(beauty.getBeautyLevel());
            filters.add(smoothFilter);
        }
        // One flag adds three filters, eye before lift before shape, with scale and level read at
        // this call.
        if (settings.isBeautyFaceEnabled()) {
            EyeEnlargeFilter eyeFilter = new EyeEnlargeFilter();
            eyeFilter.setScale(beauty.getBigEyeScale());
            filters.add(eyeFilter);
            FaceLiftFilter liftFilter = new FaceLiftFilter();
            liftFilter.setLevel(beauty.getThinFaceScale());
            filters.add(liftFilter);
            filters.add(new FaceShapeFilter());
        }
        // At most one distortion filter; DISTORTION_NO adds none.
        if (settings.getDistortionType() == KwFilterType.DISTORTION_FACE_WARP) {
            filters.add(new FaceWarpFilter());
        } else if (settings.getDistortionType() == KwFilterType.DISTORTION_EYE_ZOOM) {
            filters.add(new EyeZoomFilter());
        }
        StickerConfig sticker = settings.getStickerConfig();
        // Uses equals, so any config equal to NO_STICKER, or null, adds no sticker filter.
        if (sticker != null && !sticker.equals(StickerConfig.NO_STICKER)) {
            filters.add(new StickerBlendFilter());
        }
        if (settings.isSupportDrawPoints()) {
            filters.add(new PointDrawFilter());
        }
        // The blend image and the watermark share one filter class with different settings; the
        // watermark is added last, so it is drawn over everything.
        if (settings.isBlendImageEnable()) {
            filters.add(new BlendImageFilter(settings, settings.getBlendImageSettings()));
        }
        if (settings.isWaterMarkEnable()) {
            filters.add(new BlendImageFilter(settings, settings.getKwWaterMarkSettings()));
        }
        return filters;
    }
}

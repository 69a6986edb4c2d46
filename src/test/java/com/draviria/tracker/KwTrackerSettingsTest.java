/*
 * Checks what KwTrackerSettings feeds to KwFilterAssembler and its readers: which filters are
 * built and in what order, how beauty progress values turn into floats, which settings make
 * isNeedTrack true, and how the blend image and the watermark queue their images. Filter settings
 * are read from private fields through TestPipeline.field, so renaming such a field breaks these
 * tests even where behaviour stays the same. Each test builds its own settings, so no state passes
 * from one test to the next.
 */
package com.draviria.tracker;

import static com.draviria.tracker.TestPipeline.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.filter.preset.PixarFilter;
import com.draviria.filter.filter.preset.RiseFilter;
import com.draviria.tracker.bean.KwBlendImageSettings;
import com.draviria.tracker.bean.KwFilter;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.effect.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class KwTrackerSettingsTest {

    /**
     * Tolerance for the floats that progress values map to, which are not exact in binary.
     */
    private static final float EPS = 1e-6f;

    /**
     * Only the bitmap's identity matters here, since the tests check it with assertSame, so a 4 x
     * 4 bitmap is enough.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    /**
     * Builds a new assembler on each call, so the list of classes reflects the settings as they
     * are at the moment of the call.
     */
    private static List<Class<?>> classes(KwTrackerSettings settings) {
        return new KwFilterAssembler(settings).createFilters().stream().<Class<?>>map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    public void assemblerBuildsTheEnabledFiltersInDrawingOrder() throws Exception {
        Config.init(RuntimeEnvironment.getApplication());
        // The three constructor values end up in different filters: 0.6 reaches
        // SmoothFilter.level, 0.1 reaches EyeEnlargeFilter.scale and 0.96 reaches
        // FaceLiftFilter.level, as the checks on the filters at indexes 1, 2 and 3 show.
        KwTrackerSettings s = new KwTrackerSettings().setBeautyEnabled(true).setBeautyFaceEnabled(true)
                .setBeautySettings(new KwTrackerSettings.BeautySettings(0.96f, 0.1f, 0.6f))
                .setBlendImageSettings(true, bitmap(), new RectF(0, 0, 0.5f, 0.5f));
        s.setFilter(KwFilter.PIXAR);
        s.setDistortionType(KwFilterType.DISTORTION_EYE_ZOOM);
        s.setStickerConfig(new StickerConfig("cat"));
        s.setSupportDrawPoints(true);
        s.setWaterMarkEnabled(true);
        List<GPUImageFilter> all = new KwFilterAssembler(s).createFilters();
        // The preset filter comes first and the beauty filters follow, then shape, distortion,
        // sticker and points. The blend image and the watermark come last, and both are
        // BlendImageFilter, told apart only by the settings object each holds.
        assertEquals(Arrays.<Class<?>>asList(PixarFilter.class, SmoothFilter.class, EyeEnlargeFilter.class,
                FaceLiftFilter.class, FaceShapeFilter.class, EyeZoomFilter.class, StickerBlendFilter.class,
                PointDrawFilter.class, BlendImageFilter.class, BlendImageFilter.class), classes(s));
        assertEquals(0.6f, field(all.get(1), "level"));
        assertEquals(0.1f, field(all.get(2), "scale"));
        assertEquals(0.96f, field(all.get(3), "level"));
        // The filters hold the settings' own objects, not copies, so later updates to the settings
        // reach a filter that is already built.
        assertSame(s.getBlendImageSettings(), field(all.get(8), "blendSettings"));
        assertSame(s.getKwWaterMarkSettings(), field(all.get(9), "blendSettings"));

        KwTrackerSettings few = new KwTrackerSettings();
        // Default settings enable nothing, so the assembler returns an empty list.
        assertEquals(0, classes(few).size());
        few.setFilter(KwFilter.RISE);
        few.setDistortionType(KwFilterType.DISTORTION_FACE_WARP);
        few.setStickerConfig(StickerConfig.NO_STICKER);
        few.setBlendImageSettings(false, bitmap(), new RectF());
        // NO_STICKER and a disabled blend image add nothing, which leaves only the preset filter
        // and the distortion filter.
        assertEquals(Arrays.<Class<?>>asList(RiseFilter.class, FaceWarpFilter.class), classes(few));
    }

    @Test
    public void progressMapsToValuesIncludingDownwardPairs() {
        KwTrackerSettings s = new KwTrackerSettings();
        s.getBeautySettings2().setWhiteProgress(50);
        // White progress 50 maps to 0.9.
        assertEquals(0.9f, s.getBeautySettings2().getWhite(), EPS);
        KwTrackerSettings.BeautySettings b = s.getBeautySettings();
        b.setBigEyeScaleProgress(20);
        b.setThinFaceScaleProgress(50);
        // Big-eye progress 20 gives 0.03 and thin-face progress 50 gives 0.97; the thin-face value
        // counts downward from 1.
        assertArrayEquals(new float[]{0.03f, 0.97f}, new float[]{b.getBigEyeScale(), b.getThinFaceScale()}, EPS);

        // new values are copied into the object handed out before
        s.setBeautySettings(new KwTrackerSettings.BeautySettings(0.95f, 0.15f, 0.5f));
        // b still reports the new second and first constructor values (0.15 and 0.95), so
        // getBeautySettings keeps returning one object for the life of the settings.
        assertArrayEquals(new float[]{0.15f, 0.95f}, new float[]{b.getBigEyeScale(), b.getThinFaceScale()}, EPS);
    }

    @Test
    public void isNeedTrackOnlyForFaceDrivenSettings() {
        // Beauty, beauty2, a preset filter, no distortion, no sticker and a watermark together
        // still need no face landmarks.
        KwTrackerSettings s = new KwTrackerSettings().setBeautyEnabled(true).setBeauty2Enabled(true);
        s.setFilter(KwFilter.PIXAR);
        s.setDistortionType(KwFilterType.DISTORTION_NO);
        s.setStickerConfig(StickerConfig.NO_STICKER);
        s.setWaterMarkEnabled(true);
        assertFalse(s.isNeedTrack());
        // Continuous face tracking alone, or beauty face alone, is enough to turn tracking on.
        assertTrue(new KwTrackerSettings().setContinuousTrackFace(true).isNeedTrack());
        assertTrue(new KwTrackerSettings().setBeautyFaceEnabled(true).isNeedTrack());
        // Drawing points needs landmarks, so it turns tracking on even with the other face
        // features off.
        s.setSupportDrawPoints(true);
        assertTrue(s.isNeedTrack());
        s.setSupportDrawPoints(false);
        s.setDistortionType(KwFilterType.DISTORTION_FACE_WARP);
        assertTrue(s.isNeedTrack());
        // A null distortion type is accepted; here the named sticker alone makes tracking needed.
        s.setDistortionType(null);
        s.setStickerConfig(new StickerConfig("cat"));
        assertTrue(s.isNeedTrack());
    }

    @Test
    public void imageSettingsQueueOneImageAndKeepItWhenDisabled() {
        KwTrackerSettings s = new KwTrackerSettings();
        Bitmap first = bitmap(), second = bitmap();
        RectF rect = new RectF(0.1f, 0.1f, 0.3f, 0.2f);

        // The second update disables the watermark but leaves the first image queued, and it does
        // not queue the second image.
        s.setWaterMarkSettings(true, first, rect).setWaterMarkSettings(false, second, new RectF());
        assertFalse(s.isWaterMarkEnable());
        // The watermark updates never touched the separate blend-image queue.
        assertNull(s.getBlendImageSettings().pollImage());
        KwBlendImageSettings mark = s.getKwWaterMarkSettings();
        assertSame(first, mark.pollImage().bitmap);
        // pollImage hands out the queued image once and returns null after that.
        assertNull(mark.pollImage());

        // one image waits at a time: a second update before the poll replaces the first
        s.setBlendImageSettings(true, first, new RectF()).setBlendImageSettings(true, second, rect);
        assertTrue(s.isBlendImageEnable());
        // The rect of the latest update wins along with its image.
        assertSame(rect, s.getBlendImageSettings().pollImage().rect);
        assertNull(s.getBlendImageSettings().pollImage());
    }
}

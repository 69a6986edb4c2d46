/*
 * Runs the effect filters inside TrackFilterGroup with RecordingGles as the GLES20 shadow. It
 * draws beauty, distortion and point filters on a tracked face, advances sticker frames on each
 * draw, has the blend image and the watermark take their queued images once, and has the presets
 * read raw shaders and load lookup textures once. The shadow hands out texture ids by counting up,
 * so the tests take an id before and after a step to learn how many textures that step created.
 * Config.init runs before each test.
 */
package com.draviria.tracker.effect;

import static com.draviria.filter.utils.OpenGlUtils.NOT_INIT;
import static com.draviria.filter.utils.OpenGlUtils.ON_DRAWN;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.filter.base.TrackFilterGroup;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.filter.preset.PixarFilter;
import com.draviria.filter.filter.preset.RiseFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.sticker.StickerMgr;
import com.draviria.sticker.StickerMgrTest;
import com.draviria.tracker.KwFaceTracker;
import com.draviria.tracker.KwFilterAssembler;
import com.draviria.tracker.KwTrackerContext;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.RecordingGles;
import com.draviria.tracker.TrackerFilterRenderer;
import com.draviria.tracker.bean.KwBlendImageSettings;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.gles.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RecordingGles.class)
public class EffectsTest {

    /**
     * The same frame size as TestPipeline, declared here because this test sits in another
     * package.
     */
    private static final int W = 64, H = 48;
    /**
     * A full-screen quad with unrotated, unflipped texture coordinates, shared by every draw.
     */
    private final FloatBuffer cube = Graphics.makeFloatBuffer(TextureRotationUtil.CUBE);
    private final FloatBuffer coords = Graphics.makeFloatBuffer(
            TextureRotationUtil.getRotation(Rotation.NORMAL, false, false));

    @Before
    public void setUp() {
        Config.init(RuntimeEnvironment.getApplication());
    }

    /** One face from the stand-in tracker: a bright block on a dark NV21 frame. */
    private static KwTrackResult trackedFace() {
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Luma 200 fills the middle half of the frame, x 16..47 and y 12..35; the chroma bytes
        // stay zero.
        for (int y = H / 4; y < H * 3 / 4; y++) {
            for (int x = W / 4; x < W * 3 / 4; x++) {
                nv21[y * W + x] = (byte) 200;
            }
        }
        // Tracks directly with a new KwFaceTracker, with no renderer involved.
        KwTrackResult result = new KwFaceTracker("").track(nv21, KwFaceTracker.FORMAT_NV21, 1, W, H, 0, true);
        assertEquals(68, result.getFaceTrackArrs()[0].getPointsArray().length);
        return result;
    }

    /** Takes a texture id from the GL stand-in, which counts them up from 1. */
    private static int takeTextureId() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        return id[0];
    }

    /** Inits a group of the filters and sizes it; its framebuffer textures follow the returned id. */
    private static int initGroup(TrackFilterGroup group) {
        // The id is taken between init and sizing, so the framebuffer textures created by sizing
        // follow it: with before = 10 and seven filters they are 11 to 17.
        group.init();
        int before = takeTextureId();
        group.onDisplaySizeChanged(W, H);
        group.onInputSizeChanged(W, H);
        return before;
    }

    private static void assertDeclares(int rawShader, String... uniforms) {
        String shader = OpenGlUtils.readShaderFromRawResource(rawShader);
        for (String uniform : uniforms) {
            // The leading space and the semicolon make the name match a declaration's last word
            // rather than a longer name that contains it.
            assertTrue(uniform, shader.contains(" " + uniform + ";"));
        }
    }

    @Test
    public void beautyDistortionAndPointFiltersDrawATrackedFace() {
        List<GPUImageFilter> filters = Arrays.asList(new SmoothFilter(), new EyeEnlargeFilter(),
                new FaceLiftFilter(), new FaceShapeFilter(), new FaceWarpFilter(), new EyeZoomFilter(),
                new PointDrawFilter());
        TrackFilterGroup group = new TrackFilterGroup(filters);
        // The track result can be applied before init.
        group.applyTrackResult(trackedFace());
        // Before init, the group and each filter only report NOT_INIT.
        assertEquals(NOT_INIT, group.onDrawFrame(1, cube, coords));
        for (GPUImageFilter filter : filters) {
            assertEquals(NOT_INIT, filter.onDrawFrame(1, cube, coords));
        }

        int before = initGroup(group);
        assertEquals(ON_DRAWN, group.onDrawFrame(1, cube, coords));
        // every filter drew into its own framebuffer, so the result is the last one's texture
        assertEquals(before + filters.size(), group.getCurrentTexture());
        for (GPUImageFilter filter : filters) {
            // Each filter also draws on its own, outside the group.
            assertEquals(ON_DRAWN, filter.onDrawFrame(1, cube, coords));
        }

        // a second point filter keeps its own program when the first one is destroyed
        PointDrawFilter newer = new PointDrawFilter();
        newer.init();
        newer.setTrackResult(trackedFace());
        // Index 6 is the first point filter, which is destroyed after the newer one has been
        // initialised.
        filters.get(6).destroy();
        newer.onDrawFrame(1, cube, coords);
        // The program the newer filter used is not among the deleted programs.
        assertFalse(RecordingGles.deleted.contains("program " + RecordingGles.usedProgram));
    }

    @Test
    public void stickerFilterTakesTheNextFrameEachDrawWithOrWithoutAFace() throws Exception {
        // Writes a sticker set named "fx" with StickerMgrTest's helpers, so the StickerConfig
        // below can find it.
        StickerMgrTest.writeSet("fx", StickerMgrTest.SET_JSON);
        KwTrackerSettings settings = new KwTrackerSettings();
        settings.setStickerConfig(new StickerConfig("fx"));
        StickerMgr mgr = new StickerMgr();
        // The renderer starts with a plain filter and no listener; the assembled group is switched
        // in by the first draw.
        TrackerFilterRenderer renderer = new TrackerFilterRenderer(new GPUImageFilter(),
                Config.TRACK_PRIORITY_QUALITY, mgr, "", new KwFilterAssembler(settings), null);
        KwTrackerContext context = new KwTrackerContext(renderer, mgr);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        context.onCreate(activity);
        context.onResume(activity);
        context.onSurfaceCreated(activity);
        context.onSurfaceChanged(W, H, W, H);
        // the first draw switches in the assembled group, which holds the sticker filter
        renderer.drawWithResult(1, KwTrackResult.NO_TRACK_RESULT);
        // switchSticker loads the sticker asynchronously, and awaitLoaded blocks until it is
        // ready.
        mgr.switchSticker(settings.getStickerConfig());
        Sticker sticker = StickerMgrTest.awaitLoaded(mgr);

        KwTrackResult face = trackedFace();
        // A face, then no face, then a face again, to see whether the faceless draw advances the
        // sticker.
        KwTrackResult[] results = {face, KwTrackResult.NO_TRACK_RESULT, face};
        int[] shown = new int[results.length];
        for (int i = 0; i < results.length; i++) {
            assertNotEquals(NOT_INIT, renderer.drawWithResult(1, results[i]));
            // The texture is read after each draw, so it shows which frame that draw used.
            shown[i] = sticker.getCurrentTexture();
        }
        // three frames, three textures: the faceless draw advanced too
        assertNotEquals(Sticker.NO_TEXTURE, shown[0]);
        assertEquals(3, Arrays.stream(shown).distinct().count());
        context.onPause(activity);
    }

    @Test
    public void blendImageAndWatermarkTakeTheirQueuedImageOnce() {
        KwTrackerSettings settings = new KwTrackerSettings();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        RectF blendRect = new RectF(0.1f, 0.1f, 0.3f, 0.3f);
        RectF markRect = new RectF(0.7f, 0.8f, 0.9f, 0.9f);
        settings.setBlendImageSettings(true, image, blendRect);
        settings.setWaterMarkSettings(true, image, new RectF());
        // the queue holds one image: a second update before a draw replaces the first
        settings.setWaterMarkSettings(true, image, markRect);
        List<GPUImageFilter> filters = new KwFilterAssembler(settings).createFilters();
        // Only the blend image and the watermark are enabled, so the group holds these two
        // filters.
        assertEquals(2, filters.size());
        TrackFilterGroup group = new TrackFilterGroup(filters);
        initGroup(group);

        assertEquals(ON_DRAWN, group.onDrawFrame(1, cube, coords));
        KwBlendImageSettings blend = settings.getBlendImageSettings();
        KwBlendImageSettings mark = settings.getKwWaterMarkSettings();
        // The first draw copies each queued rect into its settings.
        assertSame(blendRect, blend.getBlendRect());
        assertSame(markRect, mark.getBlendRect());
        int markTexture = mark.getBlendImageTexture();
        // The watermark received a real texture, not -1.
        assertNotEquals(-1, markTexture);
        // The two filters get separate textures even though they were given the same bitmap.
        assertNotEquals(blend.getBlendImageTexture(), markTexture);
        // the image was handed out once, to its filter
        assertNull(mark.pollImage());

        // nothing queued: the stored texture and rect stay; a new image replaces both
        group.onDrawFrame(1, cube, coords);
        // Without a new image the texture is not recreated.
        assertEquals(markTexture, mark.getBlendImageTexture());
        RectF moved = new RectF(0f, 0f, 0.5f, 0.5f);
        settings.setWaterMarkSettings(true, image, moved);
        group.onDrawFrame(1, cube, coords);
        assertSame(moved, mark.getBlendRect());
        // The new image replaced the texture, so its id changes.
        assertNotEquals(markTexture, mark.getBlendImageTexture());
    }

    @Test
    public void presetsReadRawShadersAndLoadLookupImagesOnFirstDraw() {
        // the raw shaders declare the uniforms their filters look up
        assertDeclares(R.raw.pixar, "inputImageTexture2", "strength");
        assertDeclares(R.raw.rise, "inputImageTexture2", "inputImageTexture3", "inputImageTexture4");
        assertDeclares(R.raw.d_eye, "scale", "radius", "center", "newcenter", "aspectRatio");

        // Only the presets are grouped, so every texture the draw creates belongs to them.
        TrackFilterGroup group = new TrackFilterGroup(Arrays.asList(new PixarFilter(), new RiseFilter()));
        int before = initGroup(group);
        assertEquals(ON_DRAWN, group.onDrawFrame(1, cube, coords));
        // The group's result is the second framebuffer texture.
        assertEquals(before + 2, group.getCurrentTexture());
        // after the two framebuffer textures: Pixar's one lookup image, then Rise's three
        int afterFirst = takeTextureId();
        // With before = 5, the framebuffers are 6 and 7, the lookup images are 8 to 11, and this
        // call takes 12, which is 5 + 2 + 1 + 3 + 1.
        assertEquals(before + 2 + 1 + 3 + 1, afterFirst);
        group.onDrawFrame(1, cube, coords);
        // The second draw creates no textures, so the next id is the very next number.
        assertEquals("no lookup image loads again", afterFirst + 1, takeTextureId());
    }
}

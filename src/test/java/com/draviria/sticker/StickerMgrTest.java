package com.draviria.sticker;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;

import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StickerMgrTest {

    /** One face sticker (facePos 2) over frame folder "f", with a sound. */
    public static final String SET_JSON = "{\"soundName\":\"s.ogg\",\"itemList\":[{\"type\":1,\"facePos\":2,"
            + "\"frameFolder\":\"f\",\"frameWidth\":40,\"frameHeight\":20,\"scaleWidthOffset\":0.5}]}";

    /** Records what the manager asks of its sound controller, with the stickers current at each load. */
    static class RecordingSound implements StickerMgr.SoundController {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<List<Sticker>> currentAtLoad = new CopyOnWriteArrayList<>();
        StickerMgr mgr;

        @Override
        public boolean load(String soundPath) {
            currentAtLoad.add(mgr.getCurrentStickers());
            calls.add("load " + soundPath);
            return true;
        }

        @Override
        public void stop() {
            calls.add("stop");
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final StickerMgr mgr = new StickerMgr();
    private final RecordingSound sound = new RecordingSound();

    @Before
    public void setUp() {
        Config.init(RuntimeEnvironment.getApplication());
        sound.mgr = mgr;
        mgr.setSoundController(sound);
        mgr.onCreate(activity);
    }

    /**
     * Writes the set folder dir under the sticker path: config.json (none when json is null) and
     * three PNG frames in f.
     */
    public static void writeSet(String dir, String json) throws Exception {
        File set = new File(Config.getStickerPath(), dir);
        File frames = new File(set, "f");
        assertTrue(frames.mkdirs() || frames.isDirectory());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(frames, i + ".png"))) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
        }
        if (json != null) {
            Files.write(new File(set, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the manager holds one sticker whose frames the loader has all read. */
    public static Sticker awaitLoaded(StickerMgr mgr) throws InterruptedException {
        await("frames loaded", () -> {
            List<Sticker> list = mgr.getCurrentStickers();
            return list.size() == 1 && list.get(0).isBitmapLoadedAll();
        });
        return mgr.getCurrentStickers().get(0);
    }

    private static Set<Thread> loaders() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("sticker_load_thread")).collect(Collectors.toSet());
    }

    /** Resumes the manager and returns the loader thread that onResume started. */
    private Thread resume() throws InterruptedException {
        Set<Thread> before = loaders();
        mgr.onResume(activity);
        await("loader thread", () -> loaders().size() > before.size());
        Set<Thread> started = loaders();
        started.removeAll(before);
        return started.iterator().next();
    }

    @Test
    public void switchLoadsFramesInBackgroundAndCyclesTextures() throws Exception {
        writeSet("hearts", SET_JSON);
        assertNull(mgr.loadCurrentStickersTexture());
        assertTrue(mgr.getCurrentStickers().isEmpty());

        Thread loader = resume();
        mgr.switchSticker(new StickerConfig("hearts"));
        Sticker s = awaitLoaded(mgr);
        assertEquals("load " + Config.getStickerPath() + File.separator + "hearts" + File.separator + "s.ogg",
                sound.calls.get(0));
        assertEquals(40, s.getFrameWidth());
        assertEquals(0.5f, s.getScaleWidthOffset(), 0f);
        // facePos 2 anchors on landmarks 36 / 28 / 45
        assertEquals(36, s.getLeftPoint());

        // each call shows the next of the three frames, then wraps to the first
        int[] shown = new int[4];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = mgr.loadCurrentStickersTexture().get(0).getCurrentTexture();
        }
        assertNotEquals(Sticker.NO_TEXTURE, shown[0]);
        assertEquals(3, Arrays.stream(shown, 0, 3).distinct().count());
        assertEquals(shown[0], shown[3]);

        // getCurrentStickers hands out a copy
        mgr.getCurrentStickers().clear();
        assertEquals(1, mgr.getCurrentStickers().size());

        // onPause ends the loader while a sticker is showing
        mgr.onPause(activity);
        loader.join(2000);
        assertFalse(loader.isAlive());

        // NO_STICKER stops the sound and keeps the last set
        mgr.switchSticker(StickerConfig.NO_STICKER);
        assertEquals("stop", sound.calls.get(sound.calls.size() - 1));
        assertSame(s, mgr.getCurrentStickers().get(0));

        // ... and onPause ends the loader also while no sticker is showing
        loader = resume();
        mgr.onPause(activity);
        loader.join(2000);
        assertFalse("loader parked without a sticker outlives onPause", loader.isAlive());

        // ... also when onResume follows at once
        loader = resume();
        mgr.onPause(activity);
        Thread next = resume();
        loader.join(2000);
        assertFalse("loader outlives a pause followed by a resume", loader.isAlive());
        mgr.onPause(activity);
        next.join(2000);
    }

    @Test
    public void badSetsLeaveOrEmptyTheCurrentSet() throws Exception {
        writeSet("good", SET_JSON);
        writeSet("noconfig", null);
        // frameWidth, a required key, is missing
        writeSet("noreq", SET_JSON.replace("\"frameWidth\":40,", ""));
        // only the required keys
        writeSet("minimal", "{\"itemList\":[{\"type\":0,\"facePos\":4,\"frameFolder\":\"f\","
                + "\"frameWidth\":8,\"frameHeight\":6}]}");

        mgr.switchSticker(new StickerConfig("good"));
        await("good set", () -> mgr.getCurrentStickers().size() == 1);
        Sticker good = mgr.getCurrentStickers().get(0);

        // The switches run in order; "noreq" loads its sound before it is published, so what is
        // current then is what "noconfig" left.
        mgr.switchSticker(new StickerConfig("noconfig"));
        mgr.switchSticker(new StickerConfig("noreq"));
        await("noreq sound", () -> sound.currentAtLoad.size() == 2);
        assertEquals(List.of(good), sound.currentAtLoad.get(1));
        // the failed item leaves the list empty
        await("empty set", () -> mgr.getCurrentStickers().isEmpty());

        mgr.switchSticker(new StickerConfig("minimal"));
        await("minimal set", () -> mgr.getCurrentStickers().size() == 1);
        Sticker s = mgr.getCurrentStickers().get(0);
        assertEquals(6, s.getFrameHeight());
        assertEquals(1f, s.getScaleHightOffset(), 0f);
        assertEquals(0f, s.getScaleWidthOffset(), 0f);
        assertEquals(0, s.getFrameNum());
        assertEquals(0, s.getAlignX());
        assertEquals(0, s.getTrigerType());

        // a sticker whose frame folder is missing has no frames, and releases with nothing to free
        writeSet("noframes", SET_JSON.replace("\"frameFolder\":\"f\"", "\"frameFolder\":\"none\""));
        mgr.switchSticker(new StickerConfig("noframes"));
        await("noframes set", () -> mgr.getCurrentStickers().get(0).getFrameFolder().equals("none"));
        mgr.getCurrentStickers().get(0).release();
    }
}

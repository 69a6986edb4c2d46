package com.draviria.sticker;

import static com.draviria.sticker.StickerMgrTest.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.media.SoundPool;

import com.draviria.tracker.KwFilterAssembler;
import com.draviria.tracker.KwTrackerContext;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.TrackerFilterRenderer;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = StickerSoundPlayerTest.RecordingSoundPool.class)
public class StickerSoundPlayerTest {

    /** Robolectric's SoundPool shadow, also keeping each pool and its pause/resume/stop calls. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        static final List<RecordingSoundPool> pools = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected int load(String path, int priority) {
            pools.add(this);
            return super.load(path, priority);
        }

        @Implementation
        protected void pause(int id) {
            calls.add("pause");
        }

        @Implementation
        protected void resume(int id) {
            calls.add("resume");
        }

        @Implementation
        protected void stop(int id) {
            calls.add("stop");
        }
    }

    private static String soundPath(String dir, String name) {
        return Config.getStickerPath() + File.separator + dir + File.separator + name;
    }

    @Test
    public void playerFollowsLifecycleAndPause() throws Exception {
        Config.init(RuntimeEnvironment.getApplication());
        RecordingSoundPool.pools.clear();
        StickerMgrTest.writeSet("songA", StickerMgrTest.SET_JSON.replace("s.ogg", "a.ogg"));
        StickerMgrTest.writeSet("songB", StickerMgrTest.SET_JSON.replace("s.ogg", "b.ogg"));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final StickerSoundPlayer[] player = new StickerSoundPlayer[1];
        StickerMgr mgr = new StickerMgr() {
            @Override
            public void setSoundController(SoundController controller) {
                player[0] = (StickerSoundPlayer) controller;
                super.setSoundController(controller);
            }
        };
        KwTrackerSettings settings = new KwTrackerSettings();
        TrackerFilterRenderer renderer = new TrackerFilterRenderer(null, Config.TRACK_PRIORITY_QUALITY,
                mgr, "", new KwFilterAssembler(settings), null);
        KwTrackerContext context = new KwTrackerContext(renderer, mgr);
        assertNotNull("the context makes the player the manager's sound controller", player[0]);
        context.onCreate(activity);
        context.onResume(activity);

        String a = soundPath("songA", "a.ogg");
        mgr.switchSticker(new StickerConfig("songA"));
        await("pool for a", () -> RecordingSoundPool.pools.size() == 1);
        RecordingSoundPool poolA = RecordingSoundPool.pools.get(0);

        // a load completing while paused does not play; one completing when not paused loops it
        player[0].setPaused(true);
        poolA.notifyPathLoaded(a, true);
        assertTrue(poolA.getPathPlaybacks(a).isEmpty());
        player[0].setPaused(false);
        assertTrue("nothing to resume before the sound loaded", poolA.calls.isEmpty());
        poolA.notifyPathLoaded(a, true);
        assertEquals(1, poolA.getPathPlaybacks(a).size());
        assertEquals(-1, poolA.getPathPlaybacks(a).get(0).loop);

        // pausing the activity pauses; resuming it waits for the next setPaused(false) or load
        context.onPause(activity);
        player[0].setPaused(false);
        context.onResume(activity);
        assertEquals(List.of("pause"), poolA.calls);

        // the same path again resumes instead of loading anew
        mgr.switchSticker(new StickerConfig("songA"));
        await("resume", () -> poolA.calls.size() == 2);
        assertEquals(List.of("pause", "resume"), poolA.calls);
        assertEquals(1, RecordingSoundPool.pools.size());
        player[0].setPaused(true);
        player[0].setPaused(false);
        assertEquals(List.of("pause", "resume", "pause", "resume"), poolA.calls);

        // another path stops the old sound; only the new sample's load plays
        String b = soundPath("songB", "b.ogg");
        mgr.switchSticker(new StickerConfig("songB"));
        await("pool for b", () -> RecordingSoundPool.pools.size() == 2);
        RecordingSoundPool poolB = RecordingSoundPool.pools.get(1);
        assertEquals("stop", poolA.calls.get(4));
        poolA.notifyPathLoaded(a, true);
        assertEquals("old sample's late load plays", 1, poolA.getPathPlaybacks(a).size());
        poolB.notifyPathLoaded(b, true);
        assertEquals(1, poolB.getPathPlaybacks(b).size());

        // a null path stops the sound and reports false
        assertFalse(player[0].load(null));
        assertEquals(List.of("stop"), poolB.calls);
        context.onPause(activity);
    }
}

package com.draviria.sticker;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import com.draviria.tracker.face.ActivityChangeCallback;

public class StickerSoundPlayer implements StickerMgr.SoundController, ActivityChangeCallback {

    private String tag = StickerSoundPlayer.class.getName();
    private SoundPool soundPool;
    private int soundId;
    private boolean paused = false;
    private String soundPath;
    private boolean loaded = false;
    private boolean playing = false;
    private boolean inBackground = false;

    @Override
    public boolean load(String soundPath) {
        // The same path again resumes the current sound instead of reloading it.
        if (this.soundPath != null) {
            if (this.soundPath.equals(soundPath)) {
                // already loaded
                resumePlayback();
                return true;
            }
        }
        // Releases any previous sound and clears its path before the new path is stored.
        stop();
        this.soundPath = soundPath;
        // A null path leaves nothing playing and returns false.
        if (this.soundPath == null) {
            return false;
        }
        // Each load creates a new pool with at most 3 streams.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this.soundPath, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                // Completions that arrive while paused, or that belong to an older sample or pool,
                // are ignored.
                if (paused)
                    return;
                if (sp != soundPool || StickerSoundPlayer.this.soundId != sampleId)
                    return;
                // Loop -1 repeats until stopped, at full left and right volume and normal rate.
                sp.play(StickerSoundPlayer.this.soundId, 1, 1, 0, -1, 1);
                loaded = true;
                playing = true;

            }
        });
        return true;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
        inBackground = false;
    }

    @Override
    public void onPause(Activity activity) {
        inBackground = true;
        pausePlayback();
    }

    @Override
    public void onDestory(Activity activity) {
        inBackground = true;
        pausePlayback();
    }

    /**
     * Resumes only when a pool exists, the player is not paused, the activity is in the foreground
     * and the sound has loaded but is not playing.
     */
    public void resumePlayback() {
        if (soundPool == null)
            return;
        if (paused)
            return;
        if (inBackground)
            return;
        if (!loaded)
            return;
        if (loaded && !playing) {
            soundPool.resume(soundId);
            playing = true;
        }
    }

    @Override
    public void stop() {
        if (soundPool == null)
            return;
        soundPool.stop(soundId);
        soundPool.unload(soundId);
        playing = false;
        loaded = false;
        // Clearing the path makes a later load of the same path reload it rather than resume.
        soundPath = null;
    }

    public void pausePlayback() {
        if (this.soundPath == null)
            return;

        if (this.soundPool == null)
            return;
        if (playing) {
            soundPool.pause(soundId);
            playing = false;
        }

    }

    /**
     * paused is a caller-set pause, kept apart from inBackground, which follows activity state.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

}

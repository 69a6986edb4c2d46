/*
 * Fans each activity callback out in a fixed order: renderer, then sticker manager, then sound
 * player. Pause and destroy use that same order, not the reverse. Surface callbacks go to the
 * renderer only. The sound player is attached in the constructor, so the manager has it before any
 * lifecycle call.
 */
package com.draviria.tracker;

import android.app.Activity;
import android.content.Context;

import com.draviria.sticker.StickerSoundPlayer;
import com.draviria.tracker.face.DefaultActivitySurfaceChangeCallback;
import com.draviria.tracker.face.IStickerMgr;

/**
 * Hands the activity callbacks to the renderer, the sticker manager and the sticker sound player,
 * and the surface callbacks to the renderer. The sound player becomes the sticker manager's sound
 * controller.
 */
public class KwTrackerContext extends DefaultActivitySurfaceChangeCallback {

    private final TrackerFilterRenderer renderer;
    private final IStickerMgr stickerMgr;
    /**
     * One player per context; the field is set before the constructor body runs, so it exists when
     * handed to setSoundController.
     */
    private final StickerSoundPlayer soundPlayer = new StickerSoundPlayer();

    public KwTrackerContext(TrackerFilterRenderer renderer, IStickerMgr stickerMgr) {
        this.renderer = renderer;
        this.stickerMgr = stickerMgr;
        stickerMgr.setSoundController(soundPlayer);
    }

    @Override
    public void onCreate(Activity activity) {
        renderer.onCreate(activity);
        stickerMgr.onCreate(activity);
        soundPlayer.onCreate(activity);
    }

    @Override
    public void onResume(Activity activity) {
        renderer.onResume(activity);
        stickerMgr.onResume(activity);
        soundPlayer.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        renderer.onPause(activity);
        stickerMgr.onPause(activity);
        soundPlayer.onPause(activity);
    }

    @Override
    public void onDestory(Activity activity) {
        renderer.onDestory(activity);
        stickerMgr.onDestory(activity);
        soundPlayer.onDestory(activity);
    }

    /**
     * Only the renderer hears about the surface; the sticker manager and sound player get activity
     * events alone.
     */
    @Override
    public void onSurfaceCreated(Context context) {
        renderer.onSurfaceCreated(context);
    }

    @Override
    public void onSurfaceChanged(int width, int height, int oldWidth, int oldHeight) {
        renderer.onSurfaceChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    public void onSurfaceDestroyed() {
        renderer.onSurfaceDestroyed();
    }
}

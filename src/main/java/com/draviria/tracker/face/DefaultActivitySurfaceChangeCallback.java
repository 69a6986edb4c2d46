/*
 * Implements both callback interfaces with methods that do nothing, so a subclass can be passed as
 * either one and override only the events it needs.
 */
package com.draviria.tracker.face;

import android.app.Activity;
import android.content.Context;

/**
 * Empty lifecycle callbacks; subclasses override what they need.
 */
public class DefaultActivitySurfaceChangeCallback implements ActivityChangeCallback, SurfaceChangeCallback {

    @Override
    public void onCreate(Activity context) {
    }

    @Override
    public void onPause(Activity context) {
    }

    @Override
    public void onDestory(Activity context) {
    }

    @Override
    public void onResume(Activity context) {
    }

    @Override
    public void onSurfaceCreated(Context context) {
    }

    @Override
    public void onSurfaceChanged(int width, int height, int oldWidth, int oldHeight) {
    }

    @Override
    public void onSurfaceDestroyed() {
    }
}

/*
 * Receives a drawing surface's creation, its size changes with old and new dimensions, and its
 * destruction.
 */
package com.draviria.tracker.face;

import android.content.Context;

/**
 * 用于处理Surface的生命周期变化
 */

public interface SurfaceChangeCallback {

    void onSurfaceCreated(Context context);

    void onSurfaceChanged(int width, int height, int oldWidth, int oldHeight);

    void onSurfaceDestroyed();
}

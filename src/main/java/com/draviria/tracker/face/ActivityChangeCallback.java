/*
 * Receives an Activity at its create, pause, resume and destroy stages.
 */
package com.draviria.tracker.face;

import android.app.Activity;

/**
 * 用于处理Activity的生命周期变化
 */

public interface ActivityChangeCallback {

    void onCreate(Activity context);

    void onPause(Activity context);

    void onDestory(Activity context);

    void onResume(Activity context);
}

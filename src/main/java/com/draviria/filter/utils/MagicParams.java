package com.draviria.filter.utils;

import android.content.Context;

import com.draviria.tracker.common.Config;

public class MagicParams {

    /**
     * The context kept by Config.init, so it is set in one place only.
     */
    public static Context getContext() {
        return Config.getContext();
    }
}

package com.draviria.tracker.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * An image to blend and where to put it.
 */
public class BlendImage {

    public final Bitmap bitmap;
    public final RectF rect;

    public BlendImage(Bitmap bitmap, RectF rect) {
        this.bitmap = bitmap;
        this.rect = rect;
    }
}

/*
 * Holds one face's landmark array; getPointsArray returns that same array, so callers can rescale
 * points in place.
 */
package com.draviria.tracker.bean;

import android.graphics.PointF;

/**
 * One face's 68 landmarks, in image pixels.
 */
public class result_68_t {

    private final PointF[] pointsArray;

    public result_68_t(PointF[] pointsArray) {
        this.pointsArray = pointsArray;
    }

    public PointF[] getPointsArray() {
        return pointsArray;
    }
}

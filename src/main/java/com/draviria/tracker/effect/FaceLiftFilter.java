package com.draviria.tracker.effect;

import android.graphics.PointF;

import com.draviria.tracker.utils.FTMathUtils;

/**
 * Thins the face by pulling the jaw landmarks 3..13 toward the nose tip (30). Level 1 leaves the
 * face; smaller is thinner: each jaw point is pulled (1 - level) * 2 of the way to the nose, e.g.
 * a tenth at 0.95, the slider's end.
 */
public class FaceLiftFilter extends WarpFilter {

    private static final int FIRST_JAW_POINT = 3;
    private static final int JAW_POINTS = 11;
    private static final float STRENGTH = 2f;

    // kept on the Java side and uploaded on every draw
    private float level = 1f;

    public FaceLiftFilter() {
        super(JAW_POINTS);
    }

    @Override
    protected float fillMoves(PointF[] landmarks, float[] points, float[] deltas) {
        for (int i = 0; i < JAW_POINTS; i++) {
            move(points, deltas, i, landmarks[FIRST_JAW_POINT + i], landmarks[30], (1f - level) * STRENGTH);
        }
        // a third of the jaw's width, 3 to 13
        return FTMathUtils.getDistance(landmarks[3], landmarks[13]) / 3f / mIntputWidth;
    }

    public void setLevel(float scale) {
        this.level = scale;
    }
}

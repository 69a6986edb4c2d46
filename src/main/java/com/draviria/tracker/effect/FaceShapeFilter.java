package com.draviria.tracker.effect;

import android.graphics.PointF;

import com.draviria.tracker.utils.FTMathUtils;

/**
 * Four warps of the lower face from the landmarks, each 0 by default, which leaves its part:
 * face shape pulls the lower cheeks (4, 12) toward the nose tip (30); width moves the jaw sides
 * (2, 14) in, or out when negative; chin moves the chin (8) down, or up when negative; jaw moves
 * points 5 and 11 in, or out when negative. The levels are kept on the Java side and uploaded on
 * every draw.
 */
public class FaceShapeFilter extends WarpFilter {

    private static final int POINTS = 7;

    private float faceShapeLevel;
    private float faceWidth;
    private float chinLevel;
    private float jawLevel;

    public FaceShapeFilter() {
        super(POINTS);
    }

    @Override
    protected float fillMoves(PointF[] p, float[] points, float[] deltas) {
        // fractions of the way to each target point at level 1
        move(points, deltas, 0, p[4], p[30], faceShapeLevel * 0.15f);
        move(points, deltas, 1, p[12], p[30], faceShapeLevel * 0.15f);
        move(points, deltas, 2, p[2], p[14], faceWidth * 0.08f);
        move(points, deltas, 3, p[14], p[2], faceWidth * 0.08f);
        move(points, deltas, 4, p[8], p[30], -chinLevel * 0.15f);
        move(points, deltas, 5, p[5], p[11], jawLevel * 0.08f);
        move(points, deltas, 6, p[11], p[5], jawLevel * 0.08f);
        // a third of the face's width, 2 to 14
        return FTMathUtils.getDistance(p[2], p[14]) / 3f / mIntputWidth;
    }

    public void setFaceShapeLevel(float level) {
        this.faceShapeLevel = level;
    }

    public void setFaceWidth(float level) {
        this.faceWidth = level;
    }

    public void setChinLevel(float level) {
        this.chinLevel = level;
    }

    public void setJawLevel(float level) {
        this.jawLevel = level;
    }
}

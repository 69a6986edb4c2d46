package com.draviria.tracker.bean;

/**
 * Indices into the 68 landmarks, in FacePointFactory's order: left, center, right (e.g. the eye
 * corners 36 and 45 around the nose bridge 28).
 */
public class FacePoint {

    private final int leftPoint;
    private final int rightPoint;
    private final int centerPoint;

    public FacePoint(int left, int center, int right) {
        this.leftPoint = left;
        this.centerPoint = center;
        this.rightPoint = right;
    }

    public int getLeftPoint() {
        return leftPoint;
    }

    public int getRightPoint() {
        return rightPoint;
    }

    public int getCenterPoint() {
        return centerPoint;
    }
}

/*
 * Chooses the three point indices that build a FacePoint for a given index. Indices 2 and 3 share
 * one triple, and 4, 5, 6, 7 and 9 each have their own. Any other index, including negatives,
 * falls to the default triple. A new FacePoint is created on every call.
 */
package com.draviria.sticker;

import com.draviria.tracker.bean.FacePoint;

public class FacePointFactory {

    public static FacePoint getFacePoints(int index) {
        FacePoint fp = null;
        switch (index) {
        case 6:
            fp = new FacePoint(61, 62, 63);
            break;
        case 9:
            fp = new FacePoint(48, 57, 54);
            break;
        case 7:
            fp = new FacePoint(48, 66, 54);
            break;
        case 4:
            fp = new FacePoint(31, 30, 35);
            break;
        case 5:
            fp = new FacePoint(32, 33, 34);
            break;
        case 2:
        case 3:
            fp = new FacePoint(36, 28, 45);
            break;

        default:
            fp = new FacePoint(4, 58, 14);
            break;
        }
        return fp;
    }

}

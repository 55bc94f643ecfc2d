// Stand-in for Play services face detection (not served here): with no detector model, no face is found.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    private final PointF position;

    Landmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}

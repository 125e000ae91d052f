/*
 * Stand-in for Google Play services Vision (no registry here serves it): only the members the app
 * calls. The face and eye finding is handed on to Debian's OpenCV (libopencv-java, opencv-data).
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    /** The subject's own left eye: the one on the image's right. */
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;
    private final PointF position;
    private final int type;

    Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}

/*
 * Stand-in for Google Play services Vision (no registry here serves it): only the members the app
 * calls. The face and eye finding is handed on to Debian's OpenCV (libopencv-java, opencv-data).
 */
package com.google.android.gms.vision.face;

import java.util.List;

public class Face {
    private final float width;
    private final float eulerZ;
    private final List<Landmark> landmarks;

    Face(float width, float eulerZ, List<Landmark> landmarks) {
        this.width = width;
        this.eulerZ = eulerZ;
        this.landmarks = landmarks;
    }

    /** Width of the face box, in the frame's pixels. */
    public float getWidth() {
        return width;
    }

    /** Head roll in degrees, counter-clockwise positive. */
    public float getEulerZ() {
        return eulerZ;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}

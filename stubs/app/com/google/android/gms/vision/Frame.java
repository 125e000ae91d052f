/*
 * Stand-in for Google Play services Vision (no registry here serves it): only the members the app
 * calls. The face and eye finding is handed on to Debian's OpenCV (libopencv-java, opencv-data).
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}

/*
 * Stand-in for Google Play services Vision (no registry here serves it): only the members the app
 * calls. The face and eye finding is handed on to Debian's OpenCV (libopencv-java, opencv-data).
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces and eyes with OpenCV Haar cascades read from fixed Debian paths, not with Play
 * services' own detector.
 */
public class FaceDetector {
    public static final int ACCURATE_MODE = 1;
    public static final int ALL_LANDMARKS = 1;
    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";

    static {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    private final CascadeClassifier faces = new CascadeClassifier(CASCADES + "haarcascade_frontalface_default.xml");
    private final CascadeClassifier eyes = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");

    /**
     * Faces with at least one eye found: eyes are looked for in the upper part of each face, one
     * each side of its midline, and only those found are landmarks.
     */
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat image = new Mat(height, width, CvType.CV_8UC1);
        image.put(0, 0, grey);
        Imgproc.equalizeHist(image, image);
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(image, found);
        SparseArray<Face> result = new SparseArray<>();
        for (Rect face : found.toArray()) {
            Rect upper = new Rect(face.x, face.y, face.width, face.height * 3 / 5);
            MatOfRect foundEyes = new MatOfRect();
            eyes.detectMultiScale(image.submat(upper), foundEyes);
            PointF onLeft = null, onRight = null;
            for (Rect eye : foundEyes.toArray()) {
                PointF centre = new PointF(upper.x + eye.x + eye.width / 2f, upper.y + eye.y + eye.height / 2f);
                if (centre.x < face.x + face.width / 2f) {
                    if (onLeft == null) onLeft = centre;
                } else if (onRight == null) {
                    onRight = centre;
                }
            }
            if (onLeft == null && onRight == null) continue;
            List<Landmark> landmarks = new ArrayList<>();
            if (onRight != null) landmarks.add(new Landmark(onRight, Landmark.LEFT_EYE));
            if (onLeft != null) landmarks.add(new Landmark(onLeft, Landmark.RIGHT_EYE));
            float roll = landmarks.size() < 2 ? 0 : (float) -Math.toDegrees(Math.atan2(onRight.y - onLeft.y, onRight.x - onLeft.x));
            result.append(result.size(), new Face(face.width, roll, landmarks));
        }
        image.release();
        return result;
    }

    /**
     * Does nothing in this stub, whereas Play services' release frees the detector's native
     * resources.
     */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * This setter and the two below ignore their argument in this stub, whereas in Play
         * services they set tracking, mode and landmark type.
         */
        public Builder setTrackingEnabled(boolean enabled) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setLandmarkType(int type) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}

// Stand-in for Play Services vision's FaceDetector (not served): operational, but finds no faces unless a test supplies them.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public final class FaceDetector extends Detector<Face> {
    public static final int NO_LANDMARKS = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int FAST_MODE = 0;

    private static volatile SparseArray<Face> suppliedFaces = new SparseArray<>();

    /** Test hook: the faces, keyed by tracking id, that every detector reports for each frame from now on. */
    public static void setDetectedFaces(SparseArray<Face> faces) {
        suppliedFaces = faces;
    }

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return suppliedFaces.clone();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setClassificationType(int type) {
            return this;
        }

        public Builder setLandmarkType(int type) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}

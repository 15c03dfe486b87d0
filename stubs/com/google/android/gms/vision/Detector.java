// Stand-in for Play Services vision's Detector (not served): runs detect on each frame and hands the result to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    /** The items found in one frame, keyed by tracking id. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    private Processor<T> processor;
    private SparseArray<T> lastItems = new SparseArray<>();

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Whether the id was among the items of the last frame. */
    public boolean setFocus(int id) {
        return lastItems.indexOfKey(id) >= 0;
    }

    /** Detects on the calling thread and hands the detections to the processor before returning. */
    public void receiveFrame(Frame frame) {
        lastItems = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(lastItems));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}

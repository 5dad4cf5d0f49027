// Stand-in for Mobile Vision's Detector (play-services-vision is not served): only what the scan
// screens call, plus receiveFrame, the entry a camera uses to hand a frame over.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Detects in the frame and hands what was found to the processor; a frame with nothing found
     * delivers nothing.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        // When no processor is set, the frame is dropped here; Mobile Vision's Detector throws
        // IllegalStateException instead.
        if (processor != null && items.size() != 0) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}

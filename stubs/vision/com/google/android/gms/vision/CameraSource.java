// Stand-in for Mobile Vision's CameraSource (play-services-vision is not served). The camera is a
// device and is not rebuilt: this source captures nothing; it only keeps the preview it was
// started on. Frames reach the detector through Detector.receiveFrame.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private SurfaceHolder preview;

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        this.preview = surfaceHolder;
        return this;
    }

    public void stop() {
        this.preview = null;
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final CameraSource cameraSource = new CameraSource();

        /**
         * The detector is dropped here; Mobile Vision's builder connects the camera's frames to
         * it.
         */
        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}

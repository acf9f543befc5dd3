/*
 * Stand-in for the EasyCamera library, which no package registry serves: a small replacement over
 * android.hardware.Camera with just the members that the capture screen calls. Written from its
 * callers; see README.md.
 */
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

public interface EasyCamera {

    /**
     * Shows the preview on the holder; the returned actions take pictures from it.
     */
    CameraActions startPreview(SurfaceHolder holder) throws IOException;

    void stopPreview();

    /**
     * Releases the camera.
     */
    void close();

    /**
     * Turns the preview to match the camera's mounting and the display's rotation.
     */
    void alignCameraAndDisplayOrientation(WindowManager windowManager);

    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters parameters);

    boolean enableShutterSound(boolean enabled);

    void autoFocus(Camera.AutoFocusCallback callback);

    interface PictureCallback {
        void onPictureTaken(byte[] data, CameraActions actions);
    }

    interface CameraActions {
        void takePicture(Callbacks callbacks);
    }

    class Callbacks {
        private PictureCallback jpegCallback;

        public static Callbacks create() {
            return new Callbacks();
        }

        public Callbacks withJpegCallback(PictureCallback jpegCallback) {
            this.jpegCallback = jpegCallback;
            return this;
        }

        PictureCallback getJpegCallback() {
            return jpegCallback;
        }
    }
}

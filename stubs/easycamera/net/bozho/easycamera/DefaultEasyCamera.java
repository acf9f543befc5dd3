/*
 * Stand-in for the EasyCamera library, which no package registry serves: opens an
 * android.hardware.Camera and does the work of the EasyCamera members over it. See README.md.
 */
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

public class DefaultEasyCamera implements EasyCamera {

    private final Camera camera;
    private final int cameraId;

    private DefaultEasyCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public static EasyCamera open(int cameraId) {
        return new DefaultEasyCamera(Camera.open(cameraId), cameraId);
    }

    @Override
    public CameraActions startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.startPreview();

        return new CameraActions() {
            @Override
            public void takePicture(final Callbacks callbacks) {
                final CameraActions actions = this;
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        if (callbacks.getJpegCallback() != null) {
                            callbacks.getJpegCallback().onPictureTaken(data, actions);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public void close() {
        camera.release();
    }

    @Override
    public void alignCameraAndDisplayOrientation(WindowManager windowManager) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's preview is mirrored
            orientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            orientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(orientation);
    }

    @Override
    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    @Override
    public boolean enableShutterSound(boolean enabled) {
        return camera.enableShutterSound(enabled);
    }

    @Override
    public void autoFocus(Camera.AutoFocusCallback callback) {
        camera.autoFocus(callback);
    }
}

/*
 * Camera device stand-in for Robolectric, the Android host here: a shadow of
 * android.hardware.Camera whose takePicture hands the JPEG callback a real JPEG frame of the
 * picture size set in the parameters (Robolectric's own hands over an empty array). install()
 * gives the device its cameras and camera features, as a phone would have them. See README.md.
 */
package nl.obbetix.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    /** The camera opened last. */
    public static CameraDevice lastOpened;

    @RealObject
    private Camera realCamera;
    private int cameraId;

    /**
     * A back camera 0 and a front camera 1, both mounted at 90 degrees, with the camera, autofocus
     * and flash features, and the accelerometer that tells the device's orientation.
     */
    public static void install(Context context) {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        lastOpened = null;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        lastOpened = (CameraDevice) shadowOf(camera);
        lastOpened.cameraId = cameraId;
        return camera;
    }

    /** Focusing ends: the autofocus callback gets the result. */
    public void finishFocus(boolean success) {
        invokeAutoFocusCallback(success, realCamera);
    }

    public int getCameraId() {
        return cameraId;
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(frame(size.width, size.height, cameraId == 0 ? Color.BLUE : Color.MAGENTA), realCamera);
        }
    }

    /**
     * A frame of the sensor's landscape size: a plain colour with a white bar along its top edge,
     * so that a turned or mirrored picture can be told from the frame.
     */
    private static byte[] frame(int width, int height, Color colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height / 8);
        graphics.dispose();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }
}

/*
 * Tests the capture screen with the camera stub. open goes through Demo's chooser, waits until the
 * camera button has settled, and then calls the preview surface's callbacks. Most tests act
 * through clicks or accelerometer events and then read the button state, the overlay drawable and
 * CameraDevice.lastOpened. A shot is completed by reporting focus through the stub, after which
 * the saved JPEG is read back from external storage.
 */
package nl.obbetix.units.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.io.File;

import nl.obbetix.navigation.NavigationDrawerFragment;
import nl.obbetix.stubs.CameraDevice;
import nl.obbetix.thermen.Host;
import nl.obbetix.thermen.R;
import nl.obbetix.thermen.Template;
import nl.obbetix.thermen.WithBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UAFragCaptureCameraTest extends WithBackend {
    /**
     * Positions in the chooser of the two instances in the backend's data.
     */
    private static final int NOORD = 0;
    private static final int ZUID = 1;

    /**
     * Set by open, and read by view and cameraReady.
     */
    private Template template;

    /** Opens the capture screen of the chosen instance and waits for its camera button. */
    private Template open(int choice) {
        template = startWith(choice);
        TextView button = view(R.id.capture_camera_button);
        // The same two outcomes as on a device: clickable, or the cross once the watermark has
        // failed.
        Host.await(() -> button.isClickable() || button.getText().equals(template.getString(R.string.icon_cross)));
        Host.showSurface(view(R.id.capture_surfaceview));
        return template;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) template.findViewById(id);
    }

    /**
     * Clickable alone is not enough, because the button must also show the camera icon rather than
     * the cross.
     */
    private boolean cameraReady() {
        TextView button = view(R.id.capture_camera_button);
        return button.isClickable() && button.getText().equals(template.getString(R.string.icon_camera));
    }

    /** Takes a picture and waits for the preview screen; returns the saved JPEG. */
    private Bitmap shoot(String fileName) {
        // The click shows the processing overlay at once, but the picture is taken only after
        // autofocus reports. The stub reports focus only when finishFocus is called, and the
        // preview fragment then replaces the camera.
        view(R.id.capture_camera_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.processing_overlay).getVisibility());
        CameraDevice.lastOpened.finishFocus(true);
        Host.await(() -> template.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UAFragCapturePreview);

        // The JPEG is written at the top of external storage under the given name.
        File photo = new File(Environment.getExternalStorageDirectory(), fileName);
        assertTrue(photo.exists());
        return BitmapFactory.decodeFile(photo.getPath());
    }

    /**
     * x and y carry gravity in m/s², so 9.8 along one axis means the device is held with that axis
     * pointing down.
     */
    private void turnTo(float x, float y) {
        SensorManager sensors = (SensorManager) template.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
        // Waits until the camera button is ready again after the turn.
        Host.await(this::cameraReady);
    }

    /**
     * Each channel may differ by up to 39, which allows for the colour shifts that JPEG
     * compression brings.
     */
    private static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) < 40 && Math.abs(Color.green(colour) - Color.green(expected)) < 40
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
    }

    @Test
    public void opensWithTheWatermarkThePreviewAndAnEnabledCameraButton() {
        open(NOORD);
        Drawable portrait = ((CaptureImageView) view(R.id.capture_overlay)).getDrawable();
        // The portrait watermark is 60 wide and 100 high.
        assertEquals(60, portrait.getIntrinsicWidth());
        assertEquals(100, portrait.getIntrinsicHeight());
        assertTrue(CameraDevice.lastOpened.isPreviewing());
        assertTrue(cameraReady());

        open(ZUID);
        // the landscape watermark of 100x60 is turned 90 degrees
        Drawable landscape = ((CaptureImageView) view(R.id.capture_overlay)).getDrawable();
        assertEquals(60, landscape.getIntrinsicWidth());
        assertEquals(100, landscape.getIntrinsicHeight());
        assertTrue(cameraReady());
    }

    @Test
    public void aWatermarkThatFailsGivesTheRedCrossAndAnEmptyOneEnablesTheButton() throws Exception {
        // The first instance's watermark points at an image the backend lacks, while the second
        // instance has an empty watermark.
        serveInstances("{'instances': [{'uid': 'a', 'name': 'A', 'units': [{'type': 'capture', 'watermark': '{base}images/missing.png'}]},"
                + "{'uid': 'b', 'name': 'B', 'units': [{'type': 'capture', 'watermark': ''}]}]}");
        open(0);
        TextView button = view(R.id.capture_camera_button);
        assertEquals(template.getString(R.string.icon_cross), button.getText());
        assertEquals(template.getColor(R.color.red), button.getCurrentTextColor());
        assertFalse(button.isClickable());

        // Finishing the first Template lets open build a fresh Demo and a new Template for the
        // second instance.
        template.finish();
        open(1);
        assertTrue(cameraReady());
    }

    @Test
    public void aTapOnThePreviewFocusesAndTheButtonsComeBackWhenItReports() {
        open(NOORD);
        // A tap on the preview asks for autofocus and disables the buttons until focus reports.
        view(R.id.capture_surfaceview).performClick();

        assertTrue(CameraDevice.lastOpened.hasRequestedAutoFocus());
        assertFalse(view(R.id.capture_camera_button).isClickable());
        // finishFocus delivers the result at once, so the buttons are checked without a wait.
        CameraDevice.lastOpened.finishFocus(true);
        assertTrue(view(R.id.capture_camera_button).isClickable());
        assertTrue(view(R.id.capture_surfaceview).isClickable());
    }

    @Test
    public void aShotIsSavedUnderTheAppNameWithTheWatermarkAndShownThenBackReturns() {
        open(ZUID);
        Bitmap photo = shoot("Thermen Zuid_Spa.jpg");

        int width = photo.getWidth();
        int height = photo.getHeight();
        // The saved photo is as wide as the screen in pixels.
        assertEquals(template.getResources().getDisplayMetrics().widthPixels, width);
        // the camera's blue frame, with the green watermark frame drawn over its edge
        assertTrue(near(photo.getPixel(width / 2, height / 2), Color.BLUE));
        // Three rows above the bottom edge falls inside the watermark's green frame rather than
        // the camera's blue.
        assertTrue(near(photo.getPixel(width / 2, height - 3), Color.rgb(27, 94, 32)));
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) template.getFragmentManager()
                .findFragmentById(R.id.content_frame).getView()).getDrawable();
        assertEquals(width, shown.getBitmap().getWidth());

        // The first back press pops the preview and brings the camera fragment back. The second
        // one finishes the activity.
        template.onBackPressed();
        Host.await(() -> template.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UAFragCaptureCamera);
        template.onBackPressed();
        assertTrue(template.isFinishing());
    }

    @Test
    public void theFlipButtonSwitchesCamerasAndTheFrontCameraShotIsSaved() {
        open(NOORD);
        CameraDevice back = CameraDevice.lastOpened;
        // Flipping releases the back camera before it opens camera 1.
        view(R.id.capture_flip_button).performClick();

        assertTrue(back.isReleased());
        assertEquals(1, CameraDevice.lastOpened.getCameraId());
        assertTrue(CameraDevice.lastOpened.isPreviewing());

        Bitmap photo = shoot("Thermen Noord.jpg");
        // The centre is magenta rather than the blue of camera 0, which shows the shot came from
        // camera 1.
        assertTrue(near(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2), Color.MAGENTA));

        // a device with one camera has nothing to flip to
        template.finish();
        // With only camera 0 left in the device's camera info, the flip button is hidden.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        open(NOORD);
        assertEquals(View.GONE, view(R.id.capture_flip_button).getVisibility());
    }

    @Test
    public void theMenuIconTogglesTheDrawerAndTheCameraWithoutAMessage() {
        open(NOORD);
        CameraDevice first = CameraDevice.lastOpened;
        view(R.id.menu_icon).performClick();
        // Frames are drawn in a loop because the drawer's slide progresses only as the view is
        // drawn. Opening the drawer releases the camera.
        drawUntil(template.getWindow().getDecorView(), NavigationDrawerFragment::isDrawerOpen);
        assertTrue(first.isReleased());

        // One looper step runs the work the first click queued, so the second click is not
        // ignored.
        Host.await(() -> true);
        view(R.id.menu_icon).performClick();
        // Closing the drawer opens a new camera instead of the released one.
        drawUntil(template.getWindow().getDecorView(), () -> !NavigationDrawerFragment.isDrawerOpen() && CameraDevice.lastOpened != first);
        assertTrue(CameraDevice.lastOpened.isPreviewing());
        assertEquals(View.VISIBLE, view(R.id.capture_surfaceview).getVisibility());
    }

    @Test
    public void theMenuIconShowsTheArrowAndGoesBackWithAMessage() {
        open(ZUID);
        // For this instance the menu icon is an arrow, and a click finishes Template instead of
        // opening the drawer.
        assertEquals(template.getString(R.string.ft_arrow_outlined), ((TextView) view(R.id.menu_icon)).getText());

        view(R.id.menu_icon).performClick();
        drawUntil(template.getWindow().getDecorView(), () -> NavigationDrawerFragment.isDrawerOpen() || template.isFinishing());
        assertFalse(NavigationDrawerFragment.isDrawerOpen());
        assertTrue(template.isFinishing());
    }

    @Test
    public void aLandscapeAngleTurnsTheIconsAndReloadsTheOverlayWhileGapsChangeNothing() {
        open(ZUID);
        // Gravity along y means the device is upright.
        turnTo(0, 9.8f);
        Drawable before = ((CaptureImageView) view(R.id.capture_overlay)).getDrawable();
        Animation upright = view(R.id.capture_camera_button_wrapper).getAnimation();

        // Gravity along negative x is a landscape hold: the icon animation changes and the overlay
        // is loaded again.
        turnTo(-9.8f, 0);
        Animation turned = view(R.id.capture_camera_button_wrapper).getAnimation();
        assertNotSame(upright, turned);
        assertNotSame(before, ((CaptureImageView) view(R.id.capture_overlay)).getDrawable());
        Drawable reloaded = ((CaptureImageView) view(R.id.capture_overlay)).getDrawable();
        assertEquals(100, reloaded.getIntrinsicHeight());

        // 220 degrees lies between the bands
        turnTo(0.643f * 9.8f, -0.766f * 9.8f);
        // After the turn, the animation and the drawable are the same objects as before.
        assertSame(turned, view(R.id.capture_camera_button_wrapper).getAnimation());
        assertSame(reloaded, ((CaptureImageView) view(R.id.capture_overlay)).getDrawable());
    }

    @Test
    public void withoutACameraTheAlertShowsAndItsButtonPopsTheBackStack() {
        // Without the camera feature, Template still opens, but the capture fragment shows an
        // alert instead of a preview.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        template = startWith(NOORD);
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(template.getString(R.string.capture_camera_functionality_alert_title), shadowOf(alert).getTitle());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dismissal the button queued. The camera fragment stays in place afterwards.
        Host.await(() -> true);
        assertFalse(alert.isShowing());
        assertTrue(template.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UAFragCaptureCamera);
    }
}

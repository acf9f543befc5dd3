package nl.obbetix.thermen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import nl.obbetix.stubs.Backend;
import nl.obbetix.stubs.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the Android host: starts the backend stand-in, gives the device
 * its cameras, launches Demo, chooses the first instance, brings Template and its preview surface
 * up, prints what each screen shows and saves a PNG of each under target/.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The backend listens at the address the app reads from its own resources, so the app's
        // requests reach it without any other setup.
        Backend backend = Backend.start(application.getString(R.string.base_api_url), Backend.DATA);
        // Template opens a camera while it comes up, so the device must have its cameras before
        // then.
        CameraDevice.install(application);
        try {
            Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
            // The chooser appears only once the instance list has arrived through the main looper,
            // so the looper runs until a dialog exists.
            Host.await(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView choices = chooser.getListView();
            System.out.println("Demo: chooser '" + shadowOf(chooser).getTitle() + "' with " + choices.getCount() + " instances");
            for (int i = 0; i < choices.getCount(); i++) {
                System.out.println("  " + i + ": " + choices.getItemAtPosition(i));
            }
            Host.screenshot(chooser.getWindow().getDecorView(), "start-1-chooser");

            System.out.println("Choosing: " + choices.getItemAtPosition(0));
            // Robolectric records the activity that Demo starts without launching it, so the test
            // builds Template itself from that recorded intent.
            shadowOf(chooser).clickOnItem(0);
            Intent next = shadowOf(demo).getNextStartedActivity();
            Template template = Robolectric.buildActivity(Template.class, next).setup().get();

            TextView cameraButton = template.findViewById(R.id.capture_camera_button);
            ImageView overlay = template.findViewById(R.id.capture_overlay);
            // The button ends either clickable, once the watermark has loaded, or showing the
            // cross when the watermark fails; waiting for either keeps a failed load from turning
            // into a ten-second timeout.
            Host.await(() -> cameraButton.isClickable() || cameraButton.getText().toString().equals(template.getString(R.string.icon_cross)));
            // Nothing under Robolectric calls the holder's callbacks, so they are called here,
            // letting the camera start its preview.
            Host.showSurface((SurfaceView) template.findViewById(R.id.capture_surfaceview));
            // let the watermark fade in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            System.out.println("Template: " + template.getFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName()
                    + " of " + template.getTitle());
            System.out.println("  watermark overlay: " + (overlay.getDrawable() == null ? "none"
                    : overlay.getDrawable().getIntrinsicWidth() + "x" + overlay.getDrawable().getIntrinsicHeight()));
            System.out.println("  camera button: " + cameraButton.getText() + (cameraButton.isClickable() ? " (enabled)" : " (disabled)"));
            System.out.println("  menu icon: " + ((TextView) template.findViewById(R.id.menu_icon)).getText()
                    + ", flip button: " + ((TextView) template.findViewById(R.id.capture_flip_button)).getText());
            // lastOpened is the camera the app opened most recently, here the one that backs the
            // preview.
            System.out.println("  camera previewing: " + CameraDevice.lastOpened.isPreviewing());
            Host.screenshot(template.getWindow().getDecorView(), "start-2-capture");
        } finally {
            // Stopping the backend in finally means a timed-out await does not leave it running.
            backend.stop();
        }
    }
}

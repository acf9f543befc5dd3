package nl.obbetix.thermen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import nl.obbetix.stubs.Backend;
import nl.obbetix.stubs.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs against a fresh backend stand-in on a device with cameras.
 */
public abstract class WithBackend {
    protected Application app;
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.start(app.getString(R.string.base_api_url), Backend.DATA);
        CameraDevice.install(app);
    }

    @After
    public void stopBackend() {
        // runs what the test left queued, such as the click debouncer's reset
        Host.await(() -> true);
        backend.stop();
    }

    /** Sends a request and waits for the message its handler gets. */
    protected static Message reply(Consumer<Handler> request) {
        final Message[] reply = new Message[1];
        request.accept(new Handler(Looper.getMainLooper(), msg -> {
            reply[0] = Message.obtain(msg);
            return true;
        }));
        Host.await(() -> reply[0] != null);
        return reply[0];
    }

    /** Draws the view's frames, as a screen would, until the condition holds. */
    protected static void drawUntil(View root, BooleanSupplier condition) {
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Host.await(() -> {
            root.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    /** Serves this instance list, with ' for ", in place of the data file's. */
    protected void serveInstances(String json) throws Exception {
        backend.stop();
        File data = Files.createTempDirectory("backend").toFile();
        Files.copy(new File(Backend.DATA, "users.json").toPath(), new File(data, "users.json").toPath());
        Files.createSymbolicLink(new File(data, "images").toPath(), new File(Backend.DATA, "images").getAbsoluteFile().toPath());
        new File(data, "apps").mkdir();
        Files.write(new File(data, "apps/thermen.json").toPath(), json.replace('\'', '"').getBytes());
        backend = Backend.start(app.getString(R.string.base_api_url), data);
    }

    /**
     * Launches Demo and chooses an instance in its chooser, if it offers one; Template comes up
     * with the selected instance.
     */
    protected static Template startWith(int choice) {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        Host.await(() -> ShadowDialog.getLatestDialog() != null || shadowOf(demo).peekNextStartedActivity() != null);
        if (ShadowDialog.getLatestDialog() != null) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        }
        Intent next = shadowOf(demo).getNextStartedActivity();
        Template template = Robolectric.buildActivity(Template.class, next).setup().get();
        Host.await(() -> template.findViewById(R.id.capture_camera_button) != null);
        return template;
    }
}

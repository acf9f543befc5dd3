package nl.obbetix.thermen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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

    /** Launches Demo and chooses an instance in its chooser; Template comes up with it. */
    protected static Template startWith(int choice) {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        Intent next = shadowOf(demo).getNextStartedActivity();
        Template template = Robolectric.buildActivity(Template.class, next).setup().get();
        Host.await(() -> template.findViewById(R.id.capture_camera_button) != null);
        return template;
    }
}

/*
 * Tests how Demo starts: with two instances it shows a chooser and Template opens the chosen one;
 * with one instance it selects that instance itself and starts Template without a chooser. With
 * the backend stopped, Demo shows the retry alert instead, and its button starts Demo again
 * through the application.
 */
package nl.obbetix.thermen;

import android.app.AlertDialog;
import android.content.Intent;


import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.units.capture.UAFragCaptureCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithBackend {

    @Test
    public void twoInstancesAreCachedAndOfferedInAChooserThenTemplateOpensTheChosenOne() {
        // Picks the second entry in the chooser.
        Template template = startWith(1);

        assertEquals(2, AppInstanceHelper.getAppsFromPreferences(app).size());
        assertEquals("thermen-zuid", AppInstanceHelper.getSelectedApp(app).getAppUid());
        assertTrue(template.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UAFragCaptureCamera);
    }

    @Test
    public void oneInstanceIsSelectedByItselfAndTemplateOpensWithoutAChooser() throws Exception {
        // A list with a single instance replaces the usual two.
        serveInstances("{'instances': [{'uid': 'solo', 'name': 'Solo', 'units': [{'type': 'capture', 'title': 'Photo'}]}]}");

        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        // The wait ends as soon as Demo starts Template or finishes, whichever shows first.
        Host.await(() -> shadowOf(demo).getNextStartedActivity() != null || demo.isFinishing());

        assertEquals("solo", AppInstanceHelper.getSelectedApp(app).getAppUid());
        assertTrue(demo.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnreachableBackendGivesTheRetryAlertWhichRestartsTheApp() {
        // Stopped before Demo is built, so Demo's first fetch fails.
        backend.stop();

        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.general_alert_noload_title), shadowOf(alert).getTitle());
        // A failed fetch caches nothing.
        assertTrue(AppInstanceHelper.getAppsFromPreferences(app).isEmpty());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The restart is recorded on the application rather than on the activity, so the test
        // watches there.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Demo.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The current Demo is not finished; the restart relies on CLEAR_TOP instead.
        assertFalse(demo.isFinishing());
    }
}

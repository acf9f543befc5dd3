package nl.obbetix.helpers;

import android.os.Message;

import java.io.File;

import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.stubs.Backend;
import nl.obbetix.thermen.WithBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UAUserRequestTest extends WithBackend {
    /**
     * The uid of a user already present in the backend's data. migrate resolves the known client
     * code to this uid, and update, delete and syncCredits act on it.
     */
    private static final String SEEDED_UID = "5f0c2a9e-1d3b-4c8e-9a57-2b6d8e4f1c01";

    @Test
    public void registerSendsTheProfileAndSetUserStoresTheReply() throws Exception {
        UserModel user = UserModel.getInstance(app);
        user.setFirstname("Piet");
        user.setLastname("Smit");
        user.setEmail("piet@example.nl");
        user.setStreet("Dorpsstraat");
        user.setHousenumber("4");
        user.setPhone("");
        user.setUserImage(new File(Backend.DATA, "images/watermark_portrait.png").getAbsolutePath());

        // register builds its request from the profile set up in UserModel just above.
        Message reply = reply(h -> UAUserRequest.register(app, h));
        assertEquals(1, reply.arg1);
        assertTrue(UAUserRequest.setUser(app, (JSONObject) reply.obj));

        String uid = user.getUserUid();
        JSONObject stored = backend.users().get(uid);
        // The street and house number are joined into the one street field, as "Dorpsstraat" plus
        // "4" gives "Dorpsstraat 4". The empty phone is not sent at all.
        assertEquals("Dorpsstraat 4", stored.getString("street"));
        assertFalse(stored.has("phone"));
        assertFalse(stored.has("housenumber"));
        assertEquals(UAModel.getInstance(app).getDeviceUid(), stored.getString("device_uid"));
        assertEquals(stored.getString("clientcode"), user.getClientcode());
        assertEquals(0, user.getCredits());
        // setUser replaces the local file path set earlier with the backend's image addresses for
        // the new uid.
        assertTrue(user.getUserThumb().endsWith("user/image/" + uid + "/thumb"));
        assertTrue(user.getUserImage().endsWith("user/image/" + uid));
        assertTrue(user.getActivated());

        // With true as the third argument, register succeeds again even though this device already
        // has a stored uid.
        assertEquals(1, reply(h -> UAUserRequest.register(app, h, true)).arg1);
        assertEquals(3, backend.users().size());
    }

    @Test
    public void migrateTiesTheDeviceToAKnownClientCodeOnly() throws Exception {
        // A known client code ties the seeded user to this device: the reply is that user's
        // record, and the device uid is written onto it.
        Message known = reply(h -> UAUserRequest.migrate(app, "THM7K2", h));
        assertEquals(1, known.arg1);
        assertEquals(SEEDED_UID, ((JSONObject) known.obj).getString("user_uid"));
        assertEquals(UAModel.getInstance(app).getDeviceUid(), backend.users().get(SEEDED_UID).getString("device_uid"));

        // A client code the backend does not know gives a failure reply.
        assertEquals(0, reply(h -> UAUserRequest.migrate(app, "NOSUCH", h)).arg1);
    }

    @Test
    public void updateChangesTheFieldsSent() throws Exception {
        // Only the changed field is sent. The firstname check below shows that fields left out of
        // the change are kept.
        JSONObject change = new JSONObject().put("city", "Breda");
        Message reply = reply(h -> UAUserRequest.update(app, SEEDED_UID, change, h));

        assertEquals(1, reply.arg1);
        assertEquals("Breda", ((JSONObject) reply.obj).getString("city"));
        assertEquals("Breda", backend.users().get(SEEDED_UID).getString("city"));
        assertEquals("Anna", backend.users().get(SEEDED_UID).getString("firstname"));
    }

    @Test
    public void deleteRemovesTheUserAndSyncCreditsForItFails() {
        assertEquals(1, reply(h -> UAUserRequest.delete(app, SEEDED_UID, h)).arg1);
        assertFalse(backend.users().containsKey(SEEDED_UID));

        UserModel.getInstance(app).setUserUid(SEEDED_UID);
        // Once the user is deleted its uid no longer exists on the backend, so a credit sync for
        // that uid fails.
        assertEquals(0, reply(h -> UAUserRequest.syncCredits(app, false, h)).arg1);
    }

    @Test
    public void syncCreditsRepliesWithTheCreditsOnly() throws Exception {
        UserModel.getInstance(app).setUserUid(SEEDED_UID);

        Message reply = reply(h -> UAUserRequest.syncCredits(app, false, h));

        JSONObject credits = (JSONObject) reply.obj;
        // The reply object holds a single key, so no other profile fields come back with the
        // credits.
        assertEquals(1, credits.length());
        assertEquals(12, credits.getInt("credits"));
    }

    @Test
    public void setUserReadsBothImageShapesAndRejectsNonNumericCredits() throws Exception {
        UserModel user = UserModel.getInstance(app);

        // Two shapes are accepted: flat "thumb" and "image" strings, or an "image" object holding
        // "thumb" and "source".
        assertTrue(UAUserRequest.setUser(app, new JSONObject().put("thumb", "t1").put("image", "i1")));
        assertEquals("t1", user.getUserThumb());
        assertEquals("i1", user.getUserImage());

        assertTrue(UAUserRequest.setUser(app, new JSONObject()
                .put("image", new JSONObject().put("thumb", "t2").put("source", "i2"))));
        assertEquals("t2", user.getUserThumb());
        assertEquals("i2", user.getUserImage());

        user.setActivated(false);
        // Non-numeric credits make setUser return false. The firstname read before that is still
        // stored, and activated stays false.
        assertFalse(UAUserRequest.setUser(app, new JSONObject().put("firstname", "Kees").put("credits", "many")));
        assertEquals("Kees", user.getFirstname());
        assertFalse(user.getActivated());
    }
}

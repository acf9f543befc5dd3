/*
 * Tests how the fetched instances are cached in preferences and how one of them is selected. The
 * fetch helper waits for the list through a Handler. Selection is then set by model or by index,
 * survives a refetch because it is matched by uid, and can be cleared. An instance that is not in
 * the cache cannot be found or selected.
 */
package nl.obbetix.model;

import java.util.ArrayList;

import nl.obbetix.model.AppInstanceHelper.AppInstanceModel;
import nl.obbetix.thermen.WithBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppInstanceHelperTest extends WithBackend {

    @SuppressWarnings("unchecked")
    private ArrayList<AppInstanceModel> fetch() {
        // The reply's obj field carries the fetched list, which is why it is cast here.
        return (ArrayList<AppInstanceModel>) reply(h -> AppInstanceHelper.getAppInstances(app, h)).obj;
    }

    @Test
    public void selectionMovesBetweenInstancesAndARefetchKeepsItByUid() {
        ArrayList<AppInstanceModel> instances = fetch();
        assertEquals(2, instances.size());
        // A fresh fetch leaves nothing selected.
        assertNull(AppInstanceHelper.getSelectedApp(app));

        assertTrue(AppInstanceHelper.setSelected(instances.get(1), app));
        assertEquals("thermen-zuid", AppInstanceHelper.getSelectedApp(app).getAppUid());

        // The refetched list is made of new models, yet the second one is still marked selected,
        // because the selection is kept by uid.
        ArrayList<AppInstanceModel> refetched = fetch();
        assertFalse(refetched.get(0).isSelected());
        assertTrue(refetched.get(1).isSelected());
        assertEquals("thermen-zuid", AppInstanceHelper.getSelectedApp(app).getAppUid());

        assertTrue(AppInstanceHelper.setSelectedApp(app, 0));
        assertEquals("thermen-noord", AppInstanceHelper.getSelectedApp(app).getAppUid());
    }

    @Test
    public void onlyCachedInstancesAreFoundOrSelectable() throws Exception {
        ArrayList<AppInstanceModel> instances = fetch();
        // Built only from a uid that is not in the cache.
        AppInstanceModel unknown = new AppInstanceModel(new JSONObject().put("uid", "elsewhere"));

        assertTrue(AppInstanceHelper.containsApp(instances.get(0), app));
        assertFalse(AppInstanceHelper.containsApp(unknown, app));
        assertFalse(AppInstanceHelper.setSelected(unknown, app));
    }

    @Test
    public void removingTheSelectionOrAnIndexOutsideTheListLeavesNoneSelected() {
        fetch();
        AppInstanceHelper.setSelectedApp(app, 1);
        AppInstanceHelper.removeAppSelection(app);
        assertNull(AppInstanceHelper.getSelectedApp(app));

        AppInstanceHelper.setSelectedApp(app, 1);
        // Index 5 lies outside the two cached instances: the call still returns true, but it
        // leaves nothing selected. The cached list itself stays whole.
        assertTrue(AppInstanceHelper.setSelectedApp(app, 5));
        assertNull(AppInstanceHelper.getSelectedApp(app));
        assertEquals(2, AppInstanceHelper.getAppsFromPreferences(app).size());
    }
}

/*
 * Turns a unit index into a fragment placed in Template's content_frame. openUnit looks up the
 * unit's type and hands a fragment plus its index to navigateTo. navigateTo shows the unit_loader
 * view before replacing the fragment; the new unit is expected to call hideUnitLoader once it is
 * ready.
 */
package nl.obbetix.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAModel;
import nl.obbetix.thermen.R;
import nl.obbetix.units.Unit;
import nl.obbetix.units.UnitModel;
import nl.obbetix.units.UnitModelManager;
import nl.obbetix.units.capture.UAFragCaptureCamera;

/**
 * Opens units in Template's content frame, with the unit loader shown until the unit hides it.
 */
public class UANavigation {
    private static final String TAG = UANavigation.class.getName();

    private Activity activity;

    public UANavigation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the unit at this index of the selected instance's units. Capture is the one unit type.
     */
    public void openUnit(int index) {
        // Builds a fresh UAModel on each call. An index outside the list throws
        // IndexOutOfBoundsException.
        UnitModel unitModel = UAModel.getInstance(activity).getUnitModelManager().getUnitModels().get(index);
        if (!UnitModelManager.TYPE_CAPTURE.equals(unitModel.getType())) {
            // Units of other types are only logged, and the loader is not shown for them.
            UALogger.log(TAG, "No screen for unit type " + unitModel.getType());
            return;
        }

        Bundle bundle = new Bundle();
        // The unit reads this index back through Unit.getUnitModel to find its own model.
        bundle.putInt(Unit.UNIT_INDEX, index);
        // The unit is not added to the back stack, so opening another unit replaces it. With the
        // stack empty, Unit.backPressed finishes the activity.
        navigateTo(new UAFragCaptureCamera(), bundle, false, true);
    }

    public void navigateTo(Fragment fragment, Bundle bundle, boolean addToBackStack, boolean showLoader) {
        if (showLoader) {
            // The loader is shown before the transaction, so it covers the content frame until the
            // unit hides it.
            activity.findViewById(R.id.unit_loader).setVisibility(View.VISIBLE);
        }

        fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit is asynchronous: the fragment's views are created later, on the UI thread.
        transaction.commit();
    }

    public void hideUnitLoader() {
        activity.findViewById(R.id.unit_loader).setVisibility(View.GONE);
    }
}

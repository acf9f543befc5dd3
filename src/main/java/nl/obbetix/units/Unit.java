package nl.obbetix.units;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.thermen.Template;

/**
 * Base of the screens that Template shows in its content frame. The unit a screen shows is named
 * by its index in the instance's units, in the arguments under UNIT_INDEX.
 */
public abstract class Unit extends Fragment {
    public static final String UNIT_INDEX = "unit_index";

    protected View rootView;

    protected abstract void initUnit();

    protected UAModel getUAModel() {
        return UAModel.getInstance(getActivity());
    }

    protected UnitModelManager getUnitModelManager() {
        return getUAModel().getUnitModelManager();
    }

    /**
     * Null when the arguments name no unit.
     */
    protected UnitModel getUnitModel() {
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey(UNIT_INDEX)) {
            return null;
        }
        return getUnitModelManager().getUnitModels().get(arguments.getInt(UNIT_INDEX));
    }

    protected String getLanguageString(UALanguage.UALang key) {
        return getResources().getString(getResources().getIdentifier(key.name(), "string", getActivity().getPackageName()));
    }

    protected void hideActionBar() {
        getActivity().getActionBar().hide();
    }

    protected void showActionBar() {
        getActivity().getActionBar().show();
    }

    /**
     * Pops the back stack, or finishes the activity when it is empty.
     */
    public void backPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * May be called from any thread: the transaction runs on the UI thread.
     */
    protected void navigateTo(final Fragment fragment, final Bundle bundle, final boolean addToBackStack, final boolean showLoader) {
        final Template template = (Template) getActivity();
        template.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                template.getUaNavigation().navigateTo(fragment, bundle, addToBackStack, showLoader);
            }
        });
    }
}

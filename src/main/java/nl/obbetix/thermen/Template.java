/*
 * Hosts the unit fragments and gives them access to UANavigation. A unit can take over the back
 * key through setOnBackPressedListener.
 */
package nl.obbetix.thermen;

import android.app.Activity;
import android.os.Bundle;

import nl.obbetix.navigation.UANavigation;
import nl.obbetix.units.OnBackPressedListener;

/**
 * Hosts the units of the selected instance, with the navigation drawer; opens the first unit.
 */
public class Template extends Activity {

    private UANavigation uaNavigation;
    private OnBackPressedListener onBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template);

        uaNavigation = new UANavigation(this);
        // savedInstanceState is non-null only when the activity is recreated. The fragment manager
        // then restores the shown unit, so opening unit 0 again would replace it.
        if (savedInstanceState == null) {
            uaNavigation.openUnit(0);
        }
    }

    public UANavigation getUaNavigation() {
        return uaNavigation;
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onBackPressed() {
        // While a listener is set, the default back handling is skipped entirely. Setting null
        // restores it.
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else {
            super.onBackPressed();
        }
    }
}

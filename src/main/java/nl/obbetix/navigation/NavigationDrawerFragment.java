/*
 * Builds the drawer's list from the selected instance's unit titles and opens the tapped unit
 * through Template's UANavigation. The drawer layout and the fragment's view are kept in static
 * fields, set in onActivityCreated, so that static methods such as isDrawerOpen and
 * setDrawerListener can reach them. openDrawer, closeDrawer and setDrawerListener need
 * onActivityCreated to have run first.
 */
package nl.obbetix.navigation;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.custom.HackyDrawerLayout;
import nl.obbetix.model.UAModel;
import nl.obbetix.thermen.R;
import nl.obbetix.thermen.Template;
import nl.obbetix.units.UnitModel;

/**
 * The navigation drawer: lists the selected instance's units and opens the one chosen. A unit may
 * install its own drawer listener while it shows; setDrawerListener gives the drawer back its own.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * These are static, so they are shared by every instance and hold the most recently created
     * drawer.
     */
    private static HackyDrawerLayout mDrawerLayout;
    private static View mFragmentContainerView;
    /**
     * SimpleDrawerListener does nothing in all of its callbacks, so restoring this listener
     * removes any behaviour a unit had installed.
     */
    private static final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UAModel uaModel = UAModel.getInstance(getActivity());
        List<String> titles = new ArrayList<String>();
        // Titles are added in the order of getUnitModels, so a list position equals the unit index
        // that openUnit expects.
        for (UnitModel unitModel : uaModel.getUnitModelManager().getUnitModels()) {
            titles.add(unitModel.getTitle());
        }

        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(uaModel.getColorSchemeModel().getNavBGColour());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the unit opens, so the new unit is not hidden behind
                // it.
                closeDrawer();
                ((Template) getActivity()).getUaNavigation().openUnit(position);
            }
        });

        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must run after the activity has set its layout, which is why it is here and not in
        // onCreateView.
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        // getView returns the ListView from onCreateView, which is the drawer panel that open and
        // close act on.
        mFragmentContainerView = getView();
        setDrawerListener();
    }

    public static boolean isDrawerOpen() {
        // Returns false rather than failing when no drawer has been set up yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public HackyDrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Gives the drawer back its own listener and unlocks it.
     */
    public static void setDrawerListener() {
        // This replaces whatever listener a unit had set, and unlocks a drawer that a unit may
        // have locked.
        mDrawerLayout.setDrawerListener(mDrawerListener);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}

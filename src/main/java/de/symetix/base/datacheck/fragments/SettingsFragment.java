/*
 * Builds the settings screen: it inflates a container layout, gets the shared EIDatabase or opens
 * one on "database.db" when none can be fetched, and passes it to WarningsModel. It then puts a
 * new SettingsOptionsFragment into that container. The database is closed when the view is
 * destroyed.
 */
package de.symetix.base.datacheck.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.WarningsModel;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

public class SettingsFragment extends Fragment {

    private int mCurrentFragmentId = -1;
    /**
     * Set in onActivityCreated and closed in onDestroyView, so those two calls bracket each use.
     */
    private EIDatabase mWarningsDatabase;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.layout_settings, container, false);

        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mWarningsDatabase = EIDatabase.getInstance();
        } catch (EIDatabaseException eie) {
            // The application context is used rather than the activity itself.
            mWarningsDatabase = new EIDatabase(getActivity().getApplicationContext(), "database.db");
        }
        // Set before the options fragment is added below.
        WarningsModel.setDatabase(mWarningsDatabase);

        if (mCurrentFragmentId < 0) {
            SettingsOptionsFragment sof = new SettingsOptionsFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // The tag is the class's toString, such as "class
            // de.symetix.base.datacheck.fragments.SettingsOptionsFragment".
            ft.replace(R.id.layout_settings, sof, sof.getClass().toString());
            ft.commit();
            mCurrentFragmentId = sof.getId();
        } else {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            SettingsOptionsFragment sof = new SettingsOptionsFragment();
            ft.replace(R.id.layout_settings, sof, sof.getClass().toString());
            ft.commit();
            mCurrentFragmentId = sof.getId();
        }

    }

    public void onDestroyView() {
        super.onDestroyView();
        // The next onActivityCreated fetches or opens a database again.
        mWarningsDatabase.close();
    }
}

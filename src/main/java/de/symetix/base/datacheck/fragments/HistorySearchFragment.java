/*
 * Hosts the history search screen: it inflates its layout and, once the activity exists, puts a
 * HistorySearchDayFragment into the layout_history_search container through the fragment manager.
 * The field mCurrentFragmentId links the two branches of onActivityCreated. At -1 a new day
 * fragment is added and pushed on the back stack; otherwise the fragment stored under that id is
 * looked up and put back.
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

public class HistorySearchFragment extends Fragment {

    /**
     * -1 means no child fragment has been placed yet; after placement it holds the child's getId()
     * for a later findFragmentById.
     */
    private int mCurrentFragmentId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_history_search, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// add a core fragment if not yet done
		if (mCurrentFragmentId < 0) {
		    HistorySearchDayFragment historySearchDayFragment = new HistorySearchDayFragment();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// The class name string is used as the tag, so the child can also be found with
			// findFragmentByTag.
			ft.replace(R.id.layout_history_search, historySearchDayFragment, historySearchDayFragment.getClass().toString());

            // also add root fragment to backstack
            ft.addToBackStack("core");

            ft.commit();

            mCurrentFragmentId = historySearchDayFragment.getId();
		} else {
			FragmentManager fm = getFragmentManager();
			// Looks up the earlier child by its stored id, then in one transaction takes it out
			// and puts it back into the same container under its class-name tag.
			Fragment currentFragment = fm.findFragmentById(mCurrentFragmentId);

			FragmentTransaction ft = fm.beginTransaction();
	        ft.remove(currentFragment);
	        ft.replace(R.id.layout_history_search, currentFragment, currentFragment.getClass().toString());
	        ft.commit();

	        mCurrentFragmentId = currentFragment.getId();
		}
	}
}

/*
 * Hosts the usage screen: it inflates layout_my_usage and, once the activity exists, fills the
 * layout_my_usage container with a MyUsageMainFragment. Both branches of onActivityCreated build a
 * fresh MyUsageMainFragment and replace the container's content, so the stored id only picks the
 * branch. Unlike the history screen, nothing here is added to the back stack.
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

public class MyUsageFragment extends Fragment {

    /**
     * Stays -1 until the first child is placed; after that it holds the getId() of the latest
     * MyUsageMainFragment.
     */
    private int mCurrentFragmentId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_my_usage, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// add a core fragment if not yet done
		if (mCurrentFragmentId < 0) {
            MyUsageMainFragment mainFragment = new MyUsageMainFragment();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.layout_my_usage, mainFragment, mainFragment.getClass().toString());

			ft.commit();
            mCurrentFragmentId = mainFragment.getId();
		} else {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
            // A new instance is made each time instead of looking up the earlier child by the
            // stored id, so the previous child is replaced.
            MyUsageMainFragment mainFragment = new MyUsageMainFragment();
	        ft.replace(R.id.layout_my_usage, mainFragment, mainFragment.getClass().toString());
	        ft.commit();

            mCurrentFragmentId = mainFragment.getId();
		}
	}
}

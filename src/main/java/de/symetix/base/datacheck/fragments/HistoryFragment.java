/*
 * Acts as the container for the history screens: it inflates the history layout and, the first
 * time its activity is created, places a HistoryDayFragment into the container id mLayout. Later
 * activity creations find the fragment by its stored id and detach and re-attach it, so its view
 * is rebuilt in the new hierarchy.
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

public class HistoryFragment extends Fragment {
	
	/**
	 * -1 marks that no child fragment has been placed yet.
	 */
	private int mCurrentFragmentId = -1;
	private int mLayout = R.id.layout_history;
	
    /**
     * Takes effect only if called before onActivityCreated places the first child.
     */
    public void setLayout(int layout) {
        mLayout = layout;
    }

	public HistoryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_history, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// init with HistoryDayFragment if no fragment was yet loaded
		if (mCurrentFragmentId < 0) {
			HistoryDayFragment historyDayFragment = new HistoryDayFragment();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(mLayout, historyDayFragment, historyDayFragment.getClass().toString());
			ft.commit();
	
			mCurrentFragmentId = historyDayFragment.getId();
		} else {
			// show the fragment that was loaded again in the new view
			FragmentManager fm = getFragmentManager();
			Fragment currentFragment = fm.findFragmentById(mCurrentFragmentId);
			FragmentTransaction ft = fm.beginTransaction();
			// Detaching then attaching in one transaction makes the fragment tear down and
			// recreate its view inside the newly inflated layout.
			ft.detach(currentFragment);
			ft.attach(currentFragment);
			ft.commit();
	
			mCurrentFragmentId = currentFragment.getId();
		}
	}
}

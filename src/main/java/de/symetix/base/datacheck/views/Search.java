/*
 * Shows the history search screen. It opens or reuses the shared database, then fills the layout
 * container with a day-search fragment.
 */
package de.symetix.base.datacheck.views;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.fragments.HistorySearchDayFragment;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

public class Search extends FragmentActivity {

	EIDatabase mDb;
	
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_history_search);

		// If getInstance throws EIDatabaseException, a new database over database.db is built with
		// the application context instead.
		try {
			mDb = EIDatabase.getInstance();
		} catch (EIDatabaseException e) {
			mDb = new EIDatabase(getApplicationContext(), "database.db");
		}

		HistorySearchDayFragment fragment = new HistorySearchDayFragment();

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment's class name string is used as its tag.
		ft.replace(R.id.layout_history_search, fragment, fragment.getClass().toString());

		ft.commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database is closed when the activity is destroyed, whichever path obtained it.
		mDb.close();
	}

}

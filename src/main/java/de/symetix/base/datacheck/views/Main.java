/*
 * The main activity hands one shared database to the models, builds four tabs with empty content
 * views, and swaps a new fragment into realtabcontent whenever the tab changes. UsageStatsModel
 * and WarningsModel receive their database and resources before the first fragment is shown.
 * onCreate ensures this by calling onTabChanged for the usage tab last.
 */
package de.symetix.base.datacheck.views;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.fragments.ApplicationsFragment;
import de.symetix.base.datacheck.fragments.HistoryFragment;
import de.symetix.base.datacheck.fragments.MyUsageFragment;
import de.symetix.base.datacheck.fragments.SettingsFragment;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.utils.FontLoader;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

/**
 * The main screen: four tabs whose fragments are shown in realtabcontent.
 */
public class Main extends FragmentActivity implements TabHost.OnTabChangeListener {

	private static final String TAB_MY_USAGE = "my_usage";
	private static final String TAB_HISTORY = "history";
	private static final String TAB_APPS = "apps";
	private static final String TAB_SETTINGS = "settings";

	EIDatabase mDb;
	private TabHost mTabHost;

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		// Requests a 32-bit RGBA format for the window.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		try {
			// If getInstance throws EIDatabaseException, a new EIDatabase is opened on the file
			// database.db instead.
			mDb = EIDatabase.getInstance();
		} catch (EIDatabaseException e) {
			mDb = new EIDatabase(this, "database.db");
		}
		UsageStatsModel.setDatabase(mDb);
		UsageStatsModel.setResources(getResources());
		WarningsModel.setDatabase(mDb);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		addTab(TAB_MY_USAGE, R.string.my_usage, R.drawable.tab_my_usage_state);
		addTab(TAB_HISTORY, R.string.history, R.drawable.tab_history_state);
		addTab(TAB_APPS, R.string.apps, R.drawable.tab_top5_state);
		addTab(TAB_SETTINGS, R.string.settings, R.drawable.tab_settings_state);
		mTabHost.setOnTabChangedListener(this);

		// Called directly so that the usage fragment is on screen from the start.
		onTabChanged(TAB_MY_USAGE);
	}

	/**
	 * Adds a tab with its indicator made from the tabs_bg layout.
	 */
	private void addTab(String tag, int label, int icon) {
		View indicator = getLayoutInflater().inflate(R.layout.tabs_bg, null);
		((ImageView) indicator.findViewById(R.id.tabsIcon)).setImageResource(icon);
		TextView text = (TextView) indicator.findViewById(R.id.tabsText);
		text.setText(label);
		text.setTypeface(FontLoader.getInstance(getApplicationContext()).getHeadlineNormal());

		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// Each tab's content is only an empty View; the visible screen is the fragment
				// placed in realtabcontent.
				return new View(Main.this);
			}
		}));
	}

	/**
	 * Shows the fragment of the chosen tab, dropping the back stack of the tab left.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Fragment fragment;
		// Any tag not matched here falls through to MyUsageFragment.
		if (TAB_HISTORY.equals(tabId)) {
			fragment = new HistoryFragment();
		} else if (TAB_APPS.equals(tabId)) {
			fragment = new ApplicationsFragment();
		} else if (TAB_SETTINGS.equals(tabId)) {
			fragment = new SettingsFragment();
		} else {
			fragment = new MyUsageFragment();
		}

		FragmentManager fm = getSupportFragmentManager();
		// Clearing the whole back stack keeps Back from returning into a screen of the tab just
		// left. The new fragment is tagged with the tab id.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.realtabcontent, fragment, tabId).commit();
	}
}

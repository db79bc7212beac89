/*
 * Runs the first-launch setup flow in one container. A welcome explanation fragment is shown
 * first; when its last page is reached, a right action-bar button appears that swaps in the
 * limit-settings fragment in first-boot mode. mFillingFragment tracks the fragment currently
 * placed in setup_content.
 */
package de.symetix.base.datacheck.views;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.fragments.InfoExplanationFragment;
import de.symetix.base.datacheck.fragments.SettingsLimitFragment;

public class Setup extends FragmentActivity {

	/**
	 * The listener casts this back to InfoExplanationFragment, so it must still hold the welcome
	 * fragment when the last page is reached.
	 */
	Fragment mFillingFragment;

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_setup);

		mFillingFragment = new InfoExplanationFragment(InfoExplanationFragment.WELCOME_SCREEN);
		((InfoExplanationFragment) mFillingFragment).setOnReachedLastPageListener(new InfoExplanationFragment.OnReachedLastPageListener() {

			@Override
			public void onReachedLastPage() {
				((InfoExplanationFragment) mFillingFragment).getActionBar().setRightButton(getString(R.string.go_further),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							makeDisclamerScreen();
						}
					});

			}
		});

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.replace(R.id.setup_content, mFillingFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Goes straight to the limit settings; no separate screen is shown in between.
	 */
	private void makeDisclamerScreen()
	{
		makeSetupScreen();
	}

	private void makeSetupScreen() {
		SettingsLimitFragment slf = new SettingsLimitFragment(SettingsLimitFragment.FIRST_BOOT);

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.replace(R.id.setup_content, slf);

		fragmentTransaction.commit();
		// Updated after committing so the field tracks the fragment now in the container.
		mFillingFragment = slf;
	}
}

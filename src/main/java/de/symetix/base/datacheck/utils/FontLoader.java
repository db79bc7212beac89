/*
 * Loads six typefaces from the app's font assets once and hands them out through getters, so views
 * share one Typeface per style instead of re-reading assets. getInstance creates the single
 * instance lazily on its first call, using the Context passed then; later calls ignore their
 * argument.
 */
package de.symetix.base.datacheck.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

	private static FontLoader sharedInstance = null;
	private Context mContext;
	
	private Typeface mFontHeadlineNormal, mFontHeadlineLight, mFontHeadlineBold, mFontHeadlineDemiBold, mFontSansNormal, mFontSansBold;

	public static FontLoader getInstance(Context context) {
		if (sharedInstance == null)
			sharedInstance = new FontLoader(context);

		return sharedInstance;
	}

	/**
	 * Several styles load the same asset file: normal, light and sans-normal share one file, and
	 * bold, demi-bold and sans-bold share another. Each still gets its own Typeface object.
	 */
	private FontLoader(Context context) {

		mContext = context;

		mFontHeadlineNormal = Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica.otf");
		mFontHeadlineLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica.otf");
		mFontHeadlineBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaBold.otf");
		mFontHeadlineDemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaBold.otf");

		mFontSansNormal = Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica.otf");
		mFontSansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaBold.otf");

	}

	public Typeface getHeadlineNormal() {
		return mFontHeadlineNormal;
	}

	public Typeface getHeadlineLight() {
		return mFontHeadlineLight;
	}

	public Typeface getHeadlineBold() {
		return mFontHeadlineBold;
	}

	public Typeface getHeadlineDemiBold() {
		return mFontHeadlineDemiBold;
	}

	public Typeface getSansNormal() {
		return mFontSansNormal;
	}

	public Typeface getSansBold() {
		return mFontSansBold;
	}

}

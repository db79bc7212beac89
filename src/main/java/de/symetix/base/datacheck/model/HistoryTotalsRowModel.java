/*
 * Holds a summary row that pairs a caption with Wi-Fi and mobile totals and a boolean roaming
 * flag. The constructor sets every field, and there are no setters.
 */
package de.symetix.base.datacheck.model;

public class HistoryTotalsRowModel {

	private String mTitle;

	private float mTotalWifi;

	private float mTotalMobile;

	private boolean mRoaming;

	public HistoryTotalsRowModel(final String title, final float totalWifi, final float totalMobile, final boolean roaming) {

		mTitle = title;
		mTotalWifi = totalWifi;
		mTotalMobile = totalMobile;
		mRoaming = roaming;
	}

	public String getTitle() {

		return mTitle;
	}

	public float getTotalWifi() {

		return mTotalWifi;
	}

	public float getTotalMobile() {

		return mTotalMobile;
	}

	public boolean isRoaming() {

		return mRoaming;
	}

}

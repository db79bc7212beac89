/*
 * Holds one day's row of Wi-Fi and mobile totals with a roaming flag. getDate renders a day and
 * month label, or the month name from UsageStatsModel.getMonthName when the row was built with
 * showDateAsMonth set.
 */
package de.symetix.base.datacheck.model;

public class HistoryRowDayModel {

	private int mDay;

	private int mMonth;

	private int mYear;

	private float mTotalWifi;

	private float mTotalMobile;

	private boolean mShowDateAsMonth;

	private boolean mRoaming;

	/**
	 * This form always labels the row by day and month. Note that the totals are passed Wi-Fi
	 * first, then mobile.
	 */
	public HistoryRowDayModel(final int day, final int month, final int year, final float totalWifi, final float totalMobile, final boolean roaming) {

		mDay = day;
		mMonth = month;
		mYear = year;
		mTotalMobile = totalMobile;
		mTotalWifi = totalWifi;
		mShowDateAsMonth = false;
		mRoaming = roaming;
	}

	public HistoryRowDayModel(final int day, final int month, final int year, final float totalWifi, final float totalMobile, boolean showDateAsMonth, final boolean roaming) {

		mDay = day;
		mMonth = month;
		mYear = year;
		mTotalMobile = totalMobile;
		mTotalWifi = totalWifi;
		mShowDateAsMonth = showDateAsMonth;
		mRoaming = roaming;
	}

	public String getDate() {

		String date;

		if (mShowDateAsMonth) {

			date = UsageStatsModel.getMonthName(mMonth);
		}
		else {

			// The month is zero-based, so it is shifted by one for display: day 5 and month 0 give
			// "05 / 01".
			date = String.format("%02d / %02d", mDay, mMonth + 1);
		}

		return date;
	}

	public int getDay() {

		return mDay;
	}

	public int getMonth() {

		return mMonth;
	}

	public int getYear() {

		return mYear;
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

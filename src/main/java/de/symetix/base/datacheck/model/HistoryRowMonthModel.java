/*
 * Holds one month's row of Wi-Fi and mobile totals. Its label is the month name from
 * UsageStatsModel with the first character upper-cased.
 */
package de.symetix.base.datacheck.model;

public class HistoryRowMonthModel {

	private int mYear;

	private int mMonth;

	private float mTotalWifi;

	private float mTotalMobile;

	private int mRoaming;

	public HistoryRowMonthModel(final int year, final int month, final float totalWifi, final float totalMobile, final int roaming) {

		mYear = year;
		mMonth = month;
		mTotalMobile = totalMobile;
		mTotalWifi = totalWifi;
		mRoaming = roaming;
	}

	public int getYear() {

		return mYear;
	}

	public int getMonth() {

		return mMonth;
	}

	public String getDate() {

		return UsageStatsModel.asUpperCaseFirstChar(UsageStatsModel.getMonthName(mMonth));
	}

	public float getTotalWifi() {

		return mTotalWifi;
	}

	public float getTotalMobile() {

		return mTotalMobile;
	}

	public boolean isRoaming() {

		// Roaming is stored as an int, and only exactly 1 counts as true, so 0, 2 or -1 all read
		// as false.
		return mRoaming == 1 ? true : false;
	}

}

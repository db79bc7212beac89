/*
 * Holds one session row with Wi-Fi and mobile totals, a roaming int and a time packed as hours
 * times 100 plus minutes. getTime unpacks that time into an HH:MM label, which toString also uses.
 */
package de.symetix.base.datacheck.model;

public class HistoryRowSessionModel {

	private int mYear;

	private int mMonth;

	private int mDay;

	private int mTime;

	private float mTotalWifi;

	private float mTotalMobile;

	private int mRoaming;

	public HistoryRowSessionModel(final int year, final int month, final int day, final int time, final float totalWifi, final float totalMobile, final int roaming) {

		mYear = year;
		mMonth = month;
		mDay = day;
		mTime = time;
		mTotalWifi = totalWifi;
		mTotalMobile = totalMobile;
		mRoaming = roaming;
	}

	public String getTime() {

		final String sMinutes = Integer.toString(mTime);

		int minutes = mTime;

		// Once the value has three or more digits, the minutes come from its last two decimal
		// digits. Below 100 the whole value is minutes, so 1437 gives "14:37" and 5 gives "00:05".
		if (mTime >= 100) {
			minutes = Integer.parseInt(sMinutes.substring(sMinutes.length() - 2));
		}

		return String.format("%02d:%02d", mTime / 100, minutes);
	}

	public float getTotalWifi() {

		return mTotalWifi;
	}

	public float getTotalMobile() {

		return mTotalMobile;
	}

	public boolean isRoaming() {

		return mRoaming == 1 ? true : false;
	}

	@Override
	public String toString() {

		return getTime() + ":Mobile=" + getTotalMobile() + ":Wifi=" + getTotalWifi();
	}
}

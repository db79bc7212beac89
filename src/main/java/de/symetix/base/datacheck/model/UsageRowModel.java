/*
 * Holds one sample of Wi-Fi and mobile received and sent byte counts, tagged with a time encoded
 * as an HHMM integer. The totals add received and sent bytes for each network.
 */
package de.symetix.base.datacheck.model;

public class UsageRowModel {

	private int mTime;

	private float mWifiRxBytes;

	private float mWifiTxBytes;

	private float mMobileRxBytes;

	private float mMobileTxBytes;

	public UsageRowModel(final int time, final float wifiRxBytes, final float wifiTxBytes, final float mobileRxBytes, final float mobileTxBytes) {

		mTime = time;
		mWifiRxBytes = wifiRxBytes;
		mWifiTxBytes = wifiTxBytes;
		mMobileTxBytes = mobileTxBytes;
		mMobileRxBytes = mobileRxBytes;
	}

	public String getTime() {

		// Adding 100 before dropping the first digit pads the minutes to two digits. For example,
		// 905 gives "105" and then "05", so getTime returns "9:05", while 5 gives "0:05".
		String minutes = Integer.toString(100 + mTime % 100).substring(1);

		if (mTime >= 100) {
			minutes = minutes.substring(minutes.length() - 2);
		}

		String time = Integer.toString(mTime / 100);

		time = time + ":";

		time = time + minutes;

		return time;
	}

	public float getTotalWifi() {

		return mWifiRxBytes + mWifiTxBytes;
	}

	public float getTotalMobile() {

		return mMobileRxBytes + mMobileTxBytes;
	}

	@Override
	public String toString() {

		return getTime() + ":Mobile=" + getTotalMobile() + ":Wifi=" + getTotalWifi();
	}

}

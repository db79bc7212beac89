package de.symetix.base.datacheck.service;

import android.net.TrafficStats;

public class WrapperTrafficStats {

	private TrafficStats mInstance;

	/**
	 * Throws when the traffic can't be read
	 */
	static {
		try {
			// If the mobile receive counter reports UNSUPPORTED, the device is treated as having
			// no traffic stats.
			if (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED) {
				throw new RuntimeException("Device unsuppored by TrafficStats");
			}
		} catch (Exception e) {
			// Any failure here makes the class unusable for the rest of the process.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty method; calling it runs the static check above
	 */
	public static void checkAvailable() {
	}
}

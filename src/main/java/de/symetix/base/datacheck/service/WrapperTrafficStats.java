package de.symetix.base.datacheck.service;

import android.net.TrafficStats;

public class WrapperTrafficStats {

	private TrafficStats mInstance;

	/**
	 * Block, wo exceptions started werden, wenn Traffic nicht gelesen werden kann
	 */
	static {
		try {
			if (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED) {
				throw new RuntimeException("Device unsuppored by TrafficStats");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leere Methode; der Aufruf löst die statische Prüfung oben aus
	 */
	public static void checkAvaiable() {
	}
}

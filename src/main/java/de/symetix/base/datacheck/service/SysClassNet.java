package de.symetix.base.datacheck.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the byte counters of the network interfaces (/sys/class/net) and of the apps (/proc/uid_stat).
 */
public class SysClassNet {

	/** Folder of the interface statistics */
	static String mSysClassNet = "/sys/class/net/";

	/** Folder of the per-uid traffic counters */
	static String mUidStat = "/proc/uid_stat/";

	/**
	 * Received bytes of an interface
	 *
	 * @throws IOException when the counter can't be read
	 */
	public static long getRxBytes(String inter) throws IOException {
		return readLong(mSysClassNet + inter + "/statistics/rx_bytes");
	}

	/**
	 * Sent bytes of an interface
	 *
	 * @throws IOException when the counter can't be read
	 */
	public static long getTxBytes(String inter) throws IOException {
		return readLong(mSysClassNet + inter + "/statistics/tx_bytes");
	}

	/**
	 * The uids that have traffic counters, null when there are none
	 */
	public static String[] getExistingNetworkUids() {
		return new File(mUidStat).list();
	}

	/**
	 * Received plus sent TCP bytes of an uid, 0 when unreadable
	 */
	public static long readTotal(int uid) {
		try {
			return readLong(mUidStat + uid + "/tcp_rcv") + readLong(mUidStat + uid + "/tcp_snd");
		} catch (IOException e) {
			return 0;
		}
	}

	private static long readLong(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			return Long.parseLong(reader.readLine().trim());
		} catch (RuntimeException e) {
			throw new IOException("Unreadable counter " + path);
		} finally {
			reader.close();
		}
	}
}

/*
 * Holds one app's package name, display label and two usage totals, one for mobile and one for
 * Wi-Fi, all set by the constructor and read back through getters or one summary string.
 */
package de.symetix.base.datacheck.model;

public class ApplicationsModel {

	/**
	 * Index codes for the two network kinds: mobile is 0 and Wi-Fi is 1.
	 */
	public static int MOBILE = 0, WIFI = 1;

	private String package_name;

	private String app_name;

	private long mobile;

	private long wifi;

	public ApplicationsModel(final String package_name, final String app_name, final long mobile, final long wifi) {

		this.package_name = package_name;
		this.app_name = app_name;
		this.mobile = mobile;
		this.wifi = wifi;
	}

	public String getPackageName() {

		return package_name;
	}

	public String getAppName() {

		return app_name;
	}

	public long getMobile() {

		return mobile;
	}

	public long getWifi() {

		return wifi;
	}

	@Override
	public String toString() {

		return "Package: " + package_name + ", App title: " + app_name + " 3G usage: " + mobile + " Wifi usage " + wifi;
	}

}

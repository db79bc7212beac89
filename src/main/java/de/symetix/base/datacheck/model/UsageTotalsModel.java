/*
 * Holds one set of traffic totals produced by the totalsFor* queries: mobile and Wi-Fi sums, each
 * with its upload and download parts, plus the roaming flag the query used. The values are set
 * once in the constructor and only read afterward.
 */
package de.symetix.base.datacheck.model;

public class UsageTotalsModel {
	
	private float  mTotal3G;
	private float  mTotalWifi;
	private float  mTotal3GUp;    
	private float  mTotal3GDown;
	private float  mTotalWifiUp;  
	private float  mTotalWifiDown;
	private boolean mRoaming;
		
	/**
	 * The combined totals are stored as given and not recomputed from their up and down parts.
	 */
	public UsageTotalsModel(float total3G, 
							float totalWifi, 
							float total3GUp, 
							float total3GDown, 
							float totalWifiUp, 
							float totalWifiDown, 
							boolean roaming) {
		this.mTotal3G = total3G;
		this.mTotalWifi = totalWifi;
		this.mTotal3GUp = total3GUp;
		this.mTotal3GDown = total3GDown;
		this.mTotalWifiUp = totalWifiUp;
		this.mTotalWifiDown = totalWifiDown;
		this.mRoaming = roaming;
	}

	public float getTotal3G() {
		return mTotal3G;
	}

	public float getTotalWifi() {
		return mTotalWifi;
	}

	public float getTotal3GUp() {
		return mTotal3GUp;
	}

	public float getTotal3GDown() {
		return mTotal3GDown;
	}

	public float getTotalWifiUp() {
		return mTotalWifiUp;
	}

	public float getTotalWifiDown() {
		return mTotalWifiDown;
	}

	public boolean isRoaming() {
		return mRoaming;
	}

}

/*
 * Keeps one eagerly created Tracker behind getInstance; its static trackPage and destroySession
 * methods accept a Context but do nothing when called.
 */
package de.symetix.base.datacheck.utils;

import android.content.Context;

public class Tracker {

	
	private static Tracker mTrackerInstance = new Tracker();
	
	private boolean mSessionStarted = false;
	
	private Tracker()
	{
	}
	
	public static Tracker getInstance()
	{
		if(mTrackerInstance == null)
		{
			mTrackerInstance = new Tracker();
		}
		
		return mTrackerInstance;
	}
	
	public static void trackPage(String myPage, Context context)
	{

	}

	public static void destroySession(Context context)
	{
	}

}

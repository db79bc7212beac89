/*
 * Stand-in for the BugSense crash-report library, which no registry serves.
 * Only the member DataCheck calls. Its server can't be had: a crash is written to the log,
 * then handed on to the handler that was installed before.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	/** Whether this process has its handler already */
	private static boolean sInstalled;

	public static void setup(Context context, final String apiKey) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (sInstalled) {
			return;
		}
		sInstalled = true;
		Thread.setDefaultUncaughtExceptionHandler(new Recorder(previous));
	}

	private static class Recorder implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler mPrevious;

		Recorder(Thread.UncaughtExceptionHandler previous) {
			mPrevious = previous;
		}

		public void uncaughtException(Thread thread, Throwable error) {
			Log.e(TAG, "Crash in thread " + thread.getName(), error);
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, error);
			}
		}
	}
}

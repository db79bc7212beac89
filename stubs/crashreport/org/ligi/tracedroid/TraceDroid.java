/*
 * Stand-in for the TraceDroid crash-report library, which no registry serves.
 * Only the member DataCheck calls: a crash's stack trace is written to a file under the
 * app's files dir, then handed on to the handler that was installed before.
 */
package org.ligi.tracedroid;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TraceDroid {

	/** Whether this process has its handler already */
	private static boolean sInstalled;

	public static void init(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (sInstalled) {
			return;
		}
		sInstalled = true;
		Thread.setDefaultUncaughtExceptionHandler(new Recorder(new File(context.getFilesDir(), "tracedroid"), previous));
	}

	private static class Recorder implements Thread.UncaughtExceptionHandler {
		private final File mDir;
		private final Thread.UncaughtExceptionHandler mPrevious;

		Recorder(File dir, Thread.UncaughtExceptionHandler previous) {
			mDir = dir;
			mPrevious = previous;
		}

		public void uncaughtException(Thread thread, Throwable error) {
			mDir.mkdirs();
			try {
				PrintWriter out = new PrintWriter(new FileWriter(new File(mDir, System.currentTimeMillis() + ".stacktrace")));
				error.printStackTrace(out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, error);
			}
		}
	}
}

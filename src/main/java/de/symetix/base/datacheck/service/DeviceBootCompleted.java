/*
 * When a broadcast arrives, asks AlarmManager to start DataCollectService repeatedly: the first
 * start is 5 seconds after receipt, then every 2 minutes (120000 ms).
 */
package de.symetix.base.datacheck.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceBootCompleted extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startServiceIntent = new Intent(context, DataCollectService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, startServiceIntent, 0 );
		AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

		// RTC_WAKEUP counts in wall-clock time, so the first trigger is computed from
		// System.currentTimeMillis(), and it wakes the device.
		alarmManager.setRepeating( AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 5 * 1000,
				2 * 60 * 1000,
				pendingIntent );
	}
}

/*
 * Samples network traffic counters, turns them into deltas against totals kept in the
 * "DataUsageSettings" preferences, and stores them as per-app rows in application_usage and
 * per-interface rows in usage. Each start command runs performUpdate inside one database
 * transaction: updateAppUsage runs only when the static TrafficStats check passed, then
 * updateInterfaceData runs, which may post a roaming notification and finally calls getWarnings to
 * turn activeWarnings rows into threshold notifications. mCurrentInterface is set in onCreate and
 * refreshed after every update, so per-app deltas are credited to the interface seen at the
 * previous start. Small static helpers URL-encode the per-app totals map and match the Wi-Fi IP
 * address to a NetworkInterface.
 */
package de.symetix.base.datacheck.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.views.Splashscreen;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

/**
 * Started service that stores traffic deltas on each start command; the database handle, warning
 * limits and current interface are instance state that every update method shares.
 */
public class DataCollectService extends Service {
	/**
	 * Set in onCreate and used by every update and query method, so none of them may run before
	 * onCreate.
	 */
	private EIDatabase mDatabase = null;
	
	/**
	 * 100 * 1024 = 102,400 bytes. A usage row is written only when an rx or tx delta on either
	 * interface reaches this, so smaller traffic keeps adding up against the unchanged baseline
	 * until it does.
	 */
	final private long THRESHOLD = 100 * 1024;
	
	/**
	 * The initial 10 is replaced in onCreate by the stored value (default 500). The warning
	 * queries treat it as mebibytes: the limit is multiplied by 1024 * 1024.
	 */
	private int mWarningLimit = 10;
	private int mWarningLimitRoaming = 10;
	
	/**
	 * Holds WIFI, MOBILE or NO_CONNECTION; any active network other than Wi-Fi is classed as
	 * MOBILE.
	 */
	private int mCurrentInterface = WIFI; // 0: wifi, 1: mobile, 2: no connection

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Set once when the class loads and read by performUpdate to decide whether per-app usage is
	 * collected.
	 */
	private static boolean mTrafficStatsAvailable = false;
	
	// Mobile country code of the home network
	private static final int HOME_COUNTRY_CODE = 262;
	
	// The interfaces (i)
	private static final int WIFI = 0;
	private static final int MOBILE = 1;
	private static final int NO_CONNECTION = 2;

	
	static {
		// If checkAvailable throws anything, including an Error, the flag stays false and per-app
		// collection is skipped for the life of the class.
		try {
			WrapperTrafficStats.checkAvailable();
			mTrafficStatsAvailable = true;
		}
		catch(Throwable e) {
			mTrafficStatsAvailable = false;
		}
	}


	
	/**
	 * Returns the enclosing service instance; getService has package access only.
	 */
	public class LocalBinder extends Binder {
		DataCollectService getService() {
			return DataCollectService.this;
		}
	}


	/**
	 * Loads both warning limits, obtains the shared database or opens "database.db" when
	 * getInstance throws, then classifies the active network the same way onStartCommand does.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences settings = getSharedPreferences("DataUsageSettings", MODE_PRIVATE);
		mWarningLimit = settings.getInt("data_limit", 500);
		mWarningLimitRoaming = settings.getInt("data_limit_roaming", 100);
		
		try {
			mDatabase = EIDatabase.getInstance();
		} catch (EIDatabaseException e) {
			mDatabase = new EIDatabase(DataCollectService.this, "database.db");
		}
		
		// get current connection status
		ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
		// A null or unavailable network gives NO_CONNECTION; for example a connected mobile or
		// ethernet network gives MOBILE.
		if (activeNetwork != null && activeNetwork.isAvailable()) {
			int networkType = activeNetwork.getType();
			if (networkType != ConnectivityManager.TYPE_WIFI)
				mCurrentInterface = MOBILE;
			else
				mCurrentInterface = WIFI;
		}
		else
			mCurrentInterface = NO_CONNECTION;
	}

	
	/**
	 * The update runs before mCurrentInterface is refreshed, so the per-app deltas gathered now
	 * are credited to the interface recorded at the previous start or in onCreate.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		performUpdate();
		
		ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isAvailable()) {
			int networkType = activeNetwork.getType();
			if (networkType != ConnectivityManager.TYPE_WIFI)
				mCurrentInterface = MOBILE;
			else
				mCurrentInterface = WIFI;
		}
		else
			mCurrentInterface = NO_CONNECTION;
		
		// The system does not restart the service after killing it; the next sample needs a new
		// start command.
		return START_NOT_STICKY;
	}

	
	@Override
	public IBinder onBind(Intent intent) { return null; }

	
	/**
	 * Collects per-app and per-interface usage in one database transaction
	 */
	private void performUpdate() {		
		// If either update throws, endTransaction runs without setTransactionSuccessful and the
		// inserted rows are rolled back. Preference commits made inside the two methods are
		// separate from the database and are not undone.
		mDatabase.beginTransaction();
		try {
			// Per-app usage only when TrafficStats is available
			if (mTrafficStatsAvailable) {
				updateAppUsage();
			}
			
			updateInterfaceData();
			
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * Resolves the Wi-Fi and mobile interface names, reads their byte counters through
	 * SysClassNet, subtracts the stored baselines, handles counter resets, writes a usage row when
	 * enough traffic has built up or on the very first run, handles roaming, commits all
	 * preference edits, then checks warnings.
	 */
	private void updateInterfaceData() {
		// PERFORM TRAFFIC STATS
		SharedPreferences settings = getSharedPreferences("DataUsageSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Is it the first time?
		
		long lastRoamingDate = settings.getLong("lastRoamingDate", 0);
		
		// Each flag stays true until that interface's name has been found. While it is true the
		// interface's delta is stored as zero, because without a baseline the first reading would
		// hold the whole counter since the counters were last reset.
		boolean firstTimeWifi = settings.getBoolean("firsttimeWifi", true);
		boolean firstTimeMobile = settings.getBoolean("firsttimeMobile", true);
		
		// Which is the interface?
		
		String loopbackInterfaceName = "lo";
		String wifiInterfaceName = settings.getString("wifi_interface_name", null);
		String mobileInterfaceName = settings.getString("mobile_interface_name", null);
		
		// Android version changed?
		
		int lastApi = settings.getInt("lastAndroidVersion", 0);
		int currentApi = Build.VERSION.SDK_INT;
		
		// The cached names are cleared when the API level changes, so both are looked up again
		// below; these edits only take effect at the commit at the end of the method.
		if (lastApi != currentApi) {
			// Save the current api version and forget the interface names, so the interfaces will be recalculated
			editor.putInt("lastAndroidVersion", currentApi);
			editor.putString("wifi_interface_name", null);
			wifiInterfaceName = null;
			editor.putString("mobile_interface_name", null);
			mobileInterfaceName = null; //So we calculate it again
		}
		
		if (wifiInterfaceName != null && wifiInterfaceName.equalsIgnoreCase(loopbackInterfaceName)) {
			wifiInterfaceName = null; // we don't want lo
		}
		
		// Check if it's the very first time we perform this
		boolean firsttime = settings.getBoolean("firsttime", true);
		// Runs once: when the "firsttime" key is still set but interface names are already cached,
		// the per-interface first-time flags for the known names are cleared both in preferences
		// and locally.
		if (firsttime && (wifiInterfaceName != null || mobileInterfaceName != null)) {
			editor.putBoolean("firsttime", false);
			
			if (wifiInterfaceName != null) {
				editor.putBoolean("firsttimeWifi", false);
				firstTimeWifi = false;
			}
			
			if (mobileInterfaceName != null) {
				editor.putBoolean("firsttimeMobile", false);
				firstTimeMobile = false;
			}
		}
		
		float wifiStartRx = 0, wifiStartTx = 0; // The first time it is 0 bits
		float wifiCurRx = 0, wifiCurTx = 0;  // the current bits
		float networkStartRx = 0, networkStartTx = 0;  // The first time it is 0 bits
		float networkCurRx = 0, networkCurTx = 0;  // the current bits

		// Baselines are the counter values saved when the last row was written or the last reset
		// was detected; before any save they are 0.
		wifiStartTx = settings.getFloat("wifi_tx_bytes", 0);
		wifiStartRx = settings.getFloat("wifi_rx_bytes", 0);
		networkStartTx = settings.getFloat("mobile_tx_bytes", 0);
		networkStartRx = settings.getFloat("mobile_rx_bytes", 0);

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi interface is looked up on every call by matching its IP address. When nothing
		// matches, for example with Wi-Fi off, the cached name from preferences is used.
		NetworkInterface ni = getWifiNetworkInterface(wm);
		if (ni != null && !ni.getName().equalsIgnoreCase(loopbackInterfaceName)) {
			wifiInterfaceName = ni.getName();
			editor.putString("wifi_interface_name", wifiInterfaceName);
			// Only the stored flag is cleared; the local firstTimeWifi keeps the value read
			// earlier, so this call still records Wi-Fi as zero and the next call counts it.
			editor.putBoolean("firsttimeWifi", false);
		}
		
		// The mobile interface is searched for only when no name is cached. It is the first
		// interface that is neither "lo" nor the Wi-Fi name and has at least one address.
		// equalsIgnoreCase(null) is false, so with no Wi-Fi name only "lo" is excluded.
		if (mobileInterfaceName == null) {
			// Find what is the mobile interface name
			try {
				for (Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					// Check if the interface has some addresses. It will be the one we are looking for
					if (!intf.getName().equalsIgnoreCase(loopbackInterfaceName) && !intf.getName().equalsIgnoreCase(wifiInterfaceName)) {
						int len = 0;
						// Only counts the addresses; one is enough to pick the interface.
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();len++)
							enumIpAddr.nextElement();
                                        
						if (len > 0){
							mobileInterfaceName = intf.getName();
							editor.putBoolean("firsttimeMobile", false);
							editor.putBoolean("recheckInterfaceMobile", false);
							break;
						}
					}
				}
				// When no interface matched, null is stored and the search runs again on the next
				// call.
				editor.putString("mobile_interface_name", mobileInterfaceName);
			} catch (SocketException e) { e.printStackTrace(); }
		}
		else {
			// A cached mobile name means the baseline was already set up, so this call counts
			// mobile traffic.
			firstTimeMobile = false;
		}

		// Get current rates on the network interfaces
		try {
			// Counters of an interface with no name stay 0. An IOException skips every read after
			// it, so those values also stay 0.
			if (mobileInterfaceName != null) {
				networkCurRx = SysClassNet.getRxBytes(mobileInterfaceName);
				networkCurTx = SysClassNet.getTxBytes(mobileInterfaceName);
			}
			if (wifiInterfaceName != null) {
				wifiCurRx = SysClassNet.getRxBytes(wifiInterfaceName);
				wifiCurTx = SysClassNet.getTxBytes(wifiInterfaceName);
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		
		boolean wifiHasWrapped = false;
		boolean networkHasWrapped = false;
		
		// A current value below its baseline means the counter was reset, for example after a
		// reboot or when the interface was re-created.
		if ((wifiCurRx - wifiStartRx) < 0 || (wifiCurTx - wifiStartTx) < 0)
			wifiHasWrapped = true;
		
		if ((networkCurRx - networkStartRx) < 0 || (networkCurTx - networkStartTx) < 0)
			networkHasWrapped = true;
		
		// Example: baseline rx 5,000,000 and current rx 1,000,000 give 4,000,000 here. The wrap
		// handling below then sets the delta to 0 and stores 1,000,000 as the new baseline.
		float wifiRx = Math.abs(wifiCurRx - wifiStartRx);
		float wifiTx = Math.abs(wifiCurTx - wifiStartTx);
		float networkRx = Math.abs(networkCurRx - networkStartRx);
		float networkTx = Math.abs(networkCurTx - networkStartTx);

		// On a detected reset the traffic of this interval is dropped and the baseline restarts
		// from the current counters.
		if (!firstTimeWifi && wifiHasWrapped) {
			wifiRx = 0;
			wifiTx = 0;
			editor.putFloat("wifi_rx_bytes", Math.abs(wifiCurRx));
			editor.putFloat("wifi_tx_bytes", Math.abs(wifiCurTx));
           	Log.i("LocalService", "WIFI Stats have been reset");
		}
		
		if (!firstTimeMobile && networkHasWrapped) {
			networkRx = 0;
			networkTx = 0;
			editor.putFloat("mobile_rx_bytes", Math.abs(networkCurRx));
			editor.putFloat("mobile_tx_bytes", Math.abs(networkCurTx));
           	Log.i("LocalService", "3G/UMTS Stats have been reset");
		}

		// For display purpose only
        Log.i("LocalService", "Loopback: " + loopbackInterfaceName);
        Log.i("LocalService", "3G/UMTS : " + mobileInterfaceName + " => " + networkRx + ":" + networkTx + " REAL: " + networkCurRx + ":" + networkCurTx);
        Log.i("LocalService", "WiFi    : " + wifiInterfaceName + " => " + wifiRx + ":" + wifiTx + " REAL: " + wifiCurRx + ":" + wifiCurTx);
		

		// Store values if there was a consistent change, or if it is the very first insert
		boolean wifiRead = (wifiRx >= THRESHOLD || wifiTx >= THRESHOLD) ? true : false;
		boolean mobileRead = (networkRx >= THRESHOLD || networkTx >= THRESHOLD) ? true : false;

		// The "both first time" case writes a row even with no traffic, so the very first run
		// records baselines and stores a row of zeros.
		if (mobileRead || wifiRead || (firstTimeMobile && firstTimeWifi)) {
			// now find out whether there is roaming, a funky way
			boolean countryCodeIsCorrect = false;
			boolean isRoaming = false;
			TelephonyManager mPhoneState = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// The network operator string begins with the mobile country code, so a roaming report
			// while on a network of the home country is not counted as roaming.
			if (mPhoneState.getNetworkOperator() != null && mPhoneState.getNetworkOperator() instanceof String && mPhoneState.getNetworkOperator().startsWith(Integer.toString(HOME_COUNTRY_CODE)))
				countryCodeIsCorrect = true;
			
			if (mPhoneState != null && mPhoneState.isNetworkRoaming() && !countryCodeIsCorrect)
				isRoaming = true;
			
			// Baselines move to the current counters only when a row is written; this is what lets
			// traffic below the threshold keep adding up.
			editor.putFloat("mobile_rx_bytes", Math.abs(networkCurRx));
			editor.putFloat("mobile_tx_bytes", Math.abs(networkCurTx));
			editor.putFloat("wifi_rx_bytes", Math.abs(wifiCurRx));
			editor.putFloat("wifi_tx_bytes", Math.abs(wifiCurTx));

			// An interface still marked as first time contributes zero, because its delta was
			// measured against a baseline of 0.
			if (firstTimeWifi)
				wifiRx = wifiTx = 0;
			
			if (firstTimeMobile)
				networkRx = networkTx = 0;

			Calendar cal = Calendar.getInstance(); // locale-specific
			
			long currentTime = cal.getTimeInMillis();
			// 1000*60*60*24 = 86,400,000 ms, a 24-hour window measured from the last roaming
			// notification.
			boolean lessThanDay = (currentTime - lastRoamingDate < 1000*60*60*24) ? true : false;
			// Example: notified at time T; still roaming at T+3h gives lessThanDay true and no
			// notification; at T+25h a new notification is posted and T is replaced.
			if (mCurrentInterface == MOBILE && isRoaming == true && (lastRoamingDate == 0 || !lessThanDay)) {
				createRoamingNotification();
				editor.putLong("lastRoamingDate", currentTime);
			}
			else if (lastRoamingDate != 0 && isRoaming == false && !lessThanDay) {
				// Once roaming has ended and a day has passed, the date is cleared, so the next
				// roaming on mobile is notified at once.
				editor.putLong("lastRoamingDate", 0);
			}
			
			// Get the time
			int time = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
			
			// The order matches the INSERT columns. unixdate is in seconds; MONTH is 0-based
			// (January = 0), which the warning queries undo with "- 1"; time is HHMM, so 14:05
			// becomes 1405.
			String[] values = { 
				Integer.toString((int) (cal.getTimeInMillis()/1000)),
				Integer.toString(cal.get(Calendar.YEAR)),
				Integer.toString(cal.get(Calendar.MONTH)),
				Integer.toString(cal.get(Calendar.WEEK_OF_YEAR)),
				Integer.toString(cal.get(Calendar.DAY_OF_MONTH)),
				Integer.toString(time),
				Float.toString(wifiRx),
				Float.toString(wifiTx),
				Float.toString(networkRx),
				Float.toString(networkTx),
				Integer.toString((isRoaming) ? 1 : 0)
			};
			
			try {
				// A failing insert is only printed, so the new baselines are still committed below
				// and the transaction can still be marked successful.
				mDatabase.executeQuery("INSERT INTO usage (unixdate, year, month, week, day, time, `wifi_down`, `wifi_up`, `3g_down`, `3g_up`, roaming) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		// All preference edits made by this method are committed here in one step, before
		// getWarnings reads the preferences again.
		editor.commit();
		
		// Check notifications / warnings
		getWarnings();
	}
	
	/**
	 * Posts the roaming notification under the fixed id 4, so a new one replaces any earlier one
	 * still shown. Tapping it starts Splashscreen.
	 */
	private void createRoamingNotification() {
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = android.R.drawable.ic_dialog_alert;
		CharSequence tickerText = getString(R.string.roaming_started);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, Splashscreen.class);
        
        // Juggle with Intent data to surely make it unique
        notificationIntent.setAction("actionstring" + System.currentTimeMillis());
        // PendingIntent matching compares action and data but not extras, so the time-based values
        // give a distinct PendingIntent instead of updating an earlier one.
        notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
								        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
								        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        CharSequence contentTitle = getString(R.string.started_using_roaming_title);
        CharSequence contentText = getString(R.string.started_using_roaming_body);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    	// The delete intent is the same activity PendingIntent, so dismissing the notification is
    	// also sent to Splashscreen.
    	notification.deleteIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationManager.notify(4, notification);
	}
	
	/**
	 * Runs two passes over activeWarnings, first with the normal limit and then with the roaming
	 * limit, and posts one notification per returned row. The notification id is the warning type,
	 * so a later notification of the same type replaces the earlier one.
	 */
	private void getWarnings() {
		SharedPreferences settings = getSharedPreferences("DataUsageSettings", MODE_PRIVATE);
		mWarningLimit = settings.getInt("data_limit", 500);

	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = android.R.drawable.ic_dialog_alert;
	    int id = 0;
	    Cursor warnings = activeWarnings(mWarningLimit, false /*No roaming*/);
	    warnings.moveToFirst();
	    if (warnings.getCount() > 0) {
	    	do {
				CharSequence tickerText = getString(R.string.threshold);
				int type = warnings.getInt(warnings.getColumnIndex("type"));
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
	
		        Context context = getApplicationContext();
		        CharSequence contentTitle = getString(R.string.app_name_notification);
		        float usage = Float.valueOf(warnings.getFloat(warnings.getColumnIndex("usage")));
		        String usedData = UsageStatsModel.stringFromByteSize(usage);
		        // Percent of the configured limit. Example: usage 262,144,000 bytes with limit 500
		        // gives 26,214,400,000 / 524,288,000 = 50.
		        float floatPercentage = (usage * 100) / ((1024*1024)*mWarningLimit);
		        // The warning type is passed as the quantity, so the type value picks the plural
		        // form; usedData and the percentage fill the format.
		        CharSequence contentText = getResources().getQuantityString(R.plurals.threshold_reached_time, type, usedData, floatPercentage);
		        
		        Intent notificationIntent = new Intent(this, Splashscreen.class);
				if (type == WarningsModel.WARNING_DAY) {
					notificationIntent.putExtra("warning_day_amount", floatPercentage);
				}
				else {
					notificationIntent.putExtra("warning_month_amount", floatPercentage);
				}
				
				// Juggle with Intent data to surely make it unique
		        notificationIntent.setAction("actionstring" + System.currentTimeMillis());
		        notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
								        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
								        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		        
		        // id is used as the request code and grows with each row, which keeps the
		        // PendingIntents of one pass apart.
		        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	        	notification.deleteIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        mNotificationManager.notify(type, notification);
				id++;
	    	} while (warnings.moveToNext());
	    }

	    // The first cursor is closed before it is replaced by the roaming query.
	    warnings.deactivate();
	    warnings.close();
		
		// The roaming limit is read again on each call, so a changed setting applies from the next
		// update.
		mWarningLimitRoaming = settings.getInt("data_limit_roaming", 100);
	    warnings = activeWarnings(mWarningLimitRoaming, true);
	    warnings.moveToFirst();
	    if (warnings.getCount() > 0) {
	    	id = 0;
	    	do {
				CharSequence tickerText = getString(R.string.threshold);
				int type = warnings.getInt(warnings.getColumnIndex("type"));
				// Only the parity of the type is used to pick the text; the day text gets the used
				// amount only, while the month text also gets the percentage.
				int typeLocal = type % 2;
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
	
		        Context context = getApplicationContext();
		        CharSequence contentTitle = getString(R.string.app_name_notification_roaming);
		        float usage = Float.valueOf(warnings.getFloat(warnings.getColumnIndex("usage")));
		        String usedData = UsageStatsModel.stringFromByteSize(usage);
		        float floatPercentage = (usage * 100) / ((1024*1024)*mWarningLimitRoaming);
		        CharSequence contentText = "";
		        // Even types are day warnings
		        if (typeLocal == 0) {
		        	contentText = getString(R.string.using_roaming_day, usedData);
		        }
		        else {
		        	contentText = getString(R.string.using_roaming_month, usedData, floatPercentage);
		        }
		        
		        Intent notificationIntent = new Intent(this, Splashscreen.class);
				if (type == WarningsModel.WARNING_DAY_ROAMING) {
					notificationIntent.putExtra("warning_day_amount_roaming", floatPercentage);
				}
				else {
					notificationIntent.putExtra("warning_month_amount_roaming", floatPercentage);
				}
				
				// Juggle with Intent data to surely make it unique
		        notificationIntent.setAction("actionstring" + System.currentTimeMillis());
		        notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
								        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
								        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		        
		        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        notification.deleteIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        mNotificationManager.notify(type, notification);
				id++;
	    	} while (warnings.moveToNext());
	    }

	    warnings.deactivate();
	    warnings.close();
	}
	
	
	/**
	 * Returns a UNION of due month and day warnings of the chosen kind. A warning is due when its
	 * type matches, it has not fired in the current month or day, and amount percent of limit MiB
	 * is below the summed 3g_up + 3g_down of rows with the matching roaming flag; Wi-Fi columns
	 * are never counted.
	 */
	private Cursor activeWarnings(int limit, boolean roaming) {
		int day = WarningsModel.WARNING_DAY;
		int month = WarningsModel.WARNING_MONTH;
		int isRoaming = 0;
		
		if (roaming) {
			day = WarningsModel.WARNING_DAY_ROAMING;
			month = WarningsModel.WARNING_MONTH_ROAMING;
			isRoaming = 1;
		}
		
		// Example: amount 80 and limit 500 give 0.8 * 1,048,576 * 500 = 419,430,400 bytes, so a
		// month usage of 450,000,000 returns the row. TOTAL yields 0.0 for no rows, so each
		// subquery always gives exactly one row.
		String query = 
			"SELECT id, type, amount, lastFireDate, usage, ((amount / 100.0) * (1024 * 1024)  * ?) as configured \n" +

			"FROM warnings,  \n" +
			"  ( \n" +
			"    -- Usage counter of the current month \n" +
			"    SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage \n" +
			"    FROM usage \n" +
			"    WHERE roaming = " + isRoaming + " and year = strftime('%Y','now') and month = strftime('%m','now') - 1 \n" + // stored months are 0-based
			"  ) as usages   \n" +
			"WHERE  \n" +
			"  (type = " + month + ") and -- Month usage type \n" +
			"  (   \n" +
			"    -- always allow fire when there was never a warning ... \n" +
			"    (lastFireDate IS NULL) OR  \n" +
			"    (lastFireDate = '') OR  \n" +
			"    -- ... or when the last fire date was in a different month \n" +
			"    ( strftime('%Y','now') != strftime('%Y', datetime(`lastFireDate`, 'unixepoch', 'localtime'))) OR  \n" +
			"    ( strftime('%m','now') != strftime('%m', datetime(`lastFireDate`, 'unixepoch', 'localtime'))) \n" +
			"  ) and \n" +
			"  ((amount / 100.0) * (1024 * 1024)  * ?) < usage   \n" +

			"UNION \n" +
			
			"-- Day warnings \n" +
			"SELECT id, type, amount, lastFireDate, usage, ((amount / 100.0) * (1024 * 1024)  * ?) as configured \n" +
			"FROM warnings,  \n" +
			"  ( \n" +
			"    -- Usage counter of the current day \n" +
			"    SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage \n" +
			"    FROM usage \n" +
			"    WHERE roaming = " + isRoaming + " and year = strftime('%Y','now') and month = strftime('%m','now')-1 and day = strftime('%d','now') \n" + // stored months are 0-based
			"  ) as usages \n" +
			"WHERE  \n" +
			"  (type = " + day + ") and -- Day usage type \n" +
			"  (   \n" +
			"    -- always allow fire when there was never a warning .. \n" +
			"    (lastFireDate IS NULL) OR \n" +
			"    (lastFireDate = '') OR  \n" +
			"    -- ... or when the last fire date was on a different day \n" +
			"    ( strftime('%Y','now') != strftime('%Y', datetime(`lastFireDate`, 'unixepoch', 'localtime'))) OR \n" +
			"    ( strftime('%m','now') != strftime('%m', datetime(`lastFireDate`, 'unixepoch', 'localtime'))) OR \n" +
			"    ( strftime('%d','now') != strftime('%d', datetime(`lastFireDate`, 'unixepoch', 'localtime'))) \n" +
			"  ) and \n" +
			"  ((amount / 100.0) * (1024 * 1024)  * ?) < usage";

		// All four placeholders take the same limit: two in the configured column and two in the
		// comparisons. c stays null and null is returned when the query throws.
		Cursor c = null;
		try {
			c = mDatabase.executeQuery(query, new String[] { 
				Integer.toString(limit),
				Integer.toString(limit),
				Integer.toString(limit),
				Integer.toString(limit),
			});
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		return c;
	}
	


	/**
	 * Joins the entries as key=value pairs separated by "&", URL-encoding both parts so any "&" or
	 * "=" inside them is escaped and stringToMap can split safely. A null key or value becomes an
	 * empty string, and the pair order follows HashMap iteration.
	 */
	private static String mapToString(HashMap<String, String> map) {
		StringBuilder stringBuilder = new StringBuilder();

		if (map.isEmpty())
			return "";
		
		for (String key : map.keySet()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("&");
			}
			String value = map.get(key);
			try {
				stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
				stringBuilder.append("=");
				stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
			} 
			catch (UnsupportedEncodingException e) {
				throw new RuntimeException("This method requires UTF-8 encoding support", e);
			}
		}

		return stringBuilder.toString();
	}
	
	
	/**
	 * Reverses mapToString; a pair with no "=" gets an empty value. An empty input yields one
	 * entry with an empty key, which is why updateAppUsage checks for "" before calling this.
	 */
	private static HashMap<String, String> stringToMap(String input) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] nameValuePairs = input.split("&");
		
		for (String nameValuePair : nameValuePairs) {
			String[] nameValue = nameValuePair.split("=");
			try {
				map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			} 
			catch (UnsupportedEncodingException e) {
				new RuntimeException("This method requires UTF-8 encoding support", e);
			}
		}

		return map;
	}
	
	
	/**
	 * Keeps each package's last traffic total in the "uidData" preference. When nothing is stored,
	 * this run only records totals and writes no rows. Later runs credit total minus the stored
	 * value to the current interface and insert it, or add it to an existing row when the insert
	 * hits a constraint.
	 */
	private void updateAppUsage() {
		int currentInterface = mCurrentInterface;
		SharedPreferences settings = getSharedPreferences("DataUsageSettings", MODE_PRIVATE);
		
		Calendar rightNow = Calendar.getInstance();
		int day = rightNow.get(Calendar.DAY_OF_MONTH);
		int month = rightNow.get(Calendar.MONTH);
		int year = rightNow.get(Calendar.YEAR);
		
		String dayS = Integer.toString(day);
		String monthS = Integer.toString(month);
		String yearS = Integer.toString(year);
		
		boolean firstTimeWifi = settings.getBoolean("firsttimeWifi", true);
		boolean firstTimeMobile = settings.getBoolean("firsttimeMobile", true);
		
		// Utilize the uidData field of the SharedPreferences to store the totals of traffic since the last refresh
		boolean default_ = false;
		// An empty value switches this run into baseline mode through default_.
		String uidDataString = settings.getString("uidData", "");
		HashMap<String, String> uidData;
		
		if (uidDataString.equals("")) {
			uidData = new HashMap<String, String>();
			default_ = true;
		}
		else {
			uidData = stringToMap(uidDataString);
		}
		
		// Now get the rates of each application
		
		HashMap<String, Long> uids = getAppData();
		
		// With no app data the stored totals are cleared below, so the next run is again
		// baseline-only.
		if (!uids.isEmpty()) {
			Iterator<String> it = uids.keySet().iterator();
			
			PackageManager pm = getPackageManager();
			long total = 0;
			
			while (it.hasNext()) {
				String key = it.next();
				long totalTS = Long.valueOf(uids.get(key));
				
				if (default_) {
					String totalBytes = Long.toString(totalTS);
					uidData.put(key, totalBytes);
				}
				else {
					// We have to find the app name
					String appName = "";
					// Keys that are not package names, such as "Streaming Media" or a bare uid,
					// fail the lookup and keep an empty name.
					try {
					    ApplicationInfo appInfo = pm.getApplicationInfo(key, 0);	
					    appName = pm.getApplicationLabel(appInfo).toString();
					}
					catch (PackageManager.NameNotFoundException e) {}
					

					long value = totalTS;

					// Check if that value was read before
			        if (uidData.containsKey(key)) {
			        	String oldValue = uidData.get(key);
			        	
			        	long valueSP = Long.valueOf(oldValue);
			        	
			        	// Example: stored 5,000 and now 12,000 give 7,000; now 3,000 is below the
			        	// stored value, so all 3,000 count.
			        	if (totalTS < valueSP) { // Total going below the old value => counters were reset
			        		value = totalTS;
			        	}
			        	else {
			        		value = totalTS - valueSP;
			        	}
			        }
			        
					String wifi, mobile;
					// The first-time flags were read from preferences before updateInterfaceData
					// runs, so they are the ones saved by the previous update.
					if (currentInterface == MOBILE) {
						
						// Check if it's the first time because we might get some random previous traffic stats
						if (firstTimeMobile)
							value = 0;
						
						mobile = Long.toString(value);
						wifi = "0"; // Okay, technically we're not right because we can't get from the delta if it was wifi or not... dah
					}
					else {
						// Check if it's the first time because we usually get some random previous traffic stats
						if (firstTimeWifi)
							value = 0;
						
						wifi = Long.toString(value);
						mobile = "0";
					}
					
					// Update original
					String totalBytes = Long.toString(totalTS);
					uidData.put(key, totalBytes);
					
					
					// With no connection the stored total still advances but no row is written, so
					// that interval's traffic is dropped.
					if (currentInterface != NO_CONNECTION) {
						// Write into database
						ContentValues values = new ContentValues();
						values.put("package", key);
						values.put("name", appName);
						values.put("mobile", mobile);
						values.put("wifi", wifi);
						values.put("year", year);
						values.put("month", month);
						values.put("day", day);
						values.put("timestamp", rightNow.getTimeInMillis());

						try {
							// insertOrThrow raises SQLiteConstraintException on a constraint
							// conflict, which moves to the additive UPDATE for the same package
							// and day. monthS is the same 0-based month as the inserted row.
							mDatabase.getDb().insertOrThrow("application_usage", null, values);
						}
						catch (SQLiteConstraintException e) {
							if (appName.equals("")) {
								values.remove("name"); // If the name was empty: do NOT overwrite
							}
							String query =
									"UPDATE application_usage SET mobile=mobile+?, wifi=wifi+?, timestamp=? " +
									"WHERE package=? AND year=? AND " +
									"month=? AND day=?";
							// executeQuery is also used for the UPDATE; any returned cursor is
							// closed at once.
							Cursor c = mDatabase.executeQuery(query, new String[] { 
								mobile, wifi, Long.toString(rightNow.getTimeInMillis()), key, yearS, monthS, dayS
							});
							if (c !=null) {
								c.deactivate();
								c.close();
							}
						}
					}

					total += value; // Might not be added to the database
				}
			}
		}
		else {
			uidData = new HashMap<String, String>();
		}

		// And finally write back the uid data...
		SharedPreferences.Editor editor = settings.edit();
		// The totals are written back even when no row was inserted, so each run's delta is
		// measured from this run's totals.
		editor.putString("uidData", mapToString(uidData));
		editor.commit();
	}

	
	/**
	 * Builds a map from package name to total bytes for every uid reported by SysClassNet with
	 * positive traffic. Uids below 10000 are skipped except 1013. When several uids resolve to the
	 * same name, the later total replaces the earlier one.
	 */
	private HashMap<String, Long> getAppData() {
		HashMap<String, Long> uids = new HashMap<String, Long>();
		PackageManager pm = getPackageManager();
		ArrayList<Integer> calculated = new ArrayList<Integer>();
		
		long alltotal = 0;
		
		String[] fileList = SysClassNet.getExistingNetworkUids();
		if (fileList != null) {
			for (String file : fileList) {
				// Every name must parse as an integer, otherwise NumberFormatException leaves the
				// update and its transaction.
				int uid = Integer.parseInt(file);
				
				if (calculated.contains(uid))
					continue;
				
				if (uid < 10000 && uid != 1013) //Ignore normal linux system uids, but we want the media traffic (uid 1013)
					continue;

				calculated.contains(uid);
				
				long total = SysClassNet.readTotal(uid);
				if (total > 0) {
					alltotal += total;
					
					// Name order: the label for 1013, else the first package sharing the uid, else
					// getNameForUid, else the uid text itself.
					String packageName = pm.getNameForUid(uid);
	
					if (uid == 1013) { //Android.process.media (audio/video/pictures)
						packageName = "Streaming Media";
					}
					else {
						// Use the first package sharing this uid
						String pkgs[] = pm.getPackagesForUid(uid);
						if (pkgs != null && pkgs.length > 0)
							packageName = pkgs[0];
					}
	
					// Check if we have found it, otherwise, simply use the uid
				    if (packageName == null) {
				    	packageName = file;
				    }
				    uids.put(packageName, total);
				}
			}
		}

		return uids;
	}
	
	
	/**
	 * Returns the first non-loopback interface with an address whose 4-byte value equals the Wi-Fi
	 * IP in either byte order, or null when none matches or the interface list cannot be read.
	 */
	public static NetworkInterface getWifiNetworkInterface(WifiManager wm) {
		int wifiIp;
		Enumeration<NetworkInterface> interfaces = null;
		NetworkInterface ni = null;

		try { interfaces = NetworkInterface.getNetworkInterfaces(); }
		catch (SocketException e) { return ni; }

		wifiIp = wm.getConnectionInfo().getIpAddress();

		int reverseWifiIP = Integer.reverseBytes(wifiIp);

		while (interfaces.hasMoreElements()) {
			ni = interfaces.nextElement();

			if (!ni.getName().equalsIgnoreCase("lo")) {
				Enumeration<InetAddress> niAddress = ni.getInetAddresses();

				while (niAddress.hasMoreElements()) {
					InetAddress nextElement = niAddress.nextElement();

					byte[] address = nextElement.getAddress();

					int byteArrayToInt = byteArrayToInt(address, 0);

					if (byteArrayToInt == wifiIp || byteArrayToInt == reverseWifiIP)
						return ni;
				}
			}
		}

		return null;
	}


	/**
	 * Reads four bytes from offset as a big-endian int, so [192, 168, 1, 5] gives 0xC0A80105,
	 * which is -1062731515. A null array or fewer than four bytes gives -1, the same value as
	 * 255.255.255.255.
	 */
	public static int byteArrayToInt(byte[] arr, int offset) {
		return (arr != null && arr.length - offset >= 4) 
			? ((arr[offset] & 0xff) << 24) + ((arr[offset+1] & 0xff) << 16) + ((arr[offset+2] & 0xff) << 8) + (arr[offset+3] & 0xff) 
			: -1;
	}
}

/*
 * Launch activity that applies warning amounts passed in from a notification, schedules the data
 * collection service, checks for an update and then opens the next screen. onCreate stores each
 * non-zero warning extra through WarningsModel and sets a repeating alarm for DataCollectService.
 * onStart begins the update check, and its onUpdateAvailable callback either shows a
 * non-cancelable update dialog or calls goToApp. After a short delay goToApp opens Main when a
 * data limit is stored, otherwise Setup, and finishes.
 */
package de.symetix.base.datacheck.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.bugsense.trace.BugSenseHandler;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.service.DataCollectService;
import de.symetix.base.datacheck.utils.Tracker;
import de.symetix.deployplus.DeployPlusApi;
import de.symetix.deployplus.DeployPlusApiListener;
import de.symetix.deployplus.DeployPlusDefinitions;
import de.symetix.deployplus.views.InstallApk;

import nl.selvador.android.framework.eidatabase.EIDatabase;

import org.ligi.tracedroid.TraceDroid;

public class Splashscreen extends Activity implements DeployPlusApiListener
{
	/**
	 * Set by onUpdateAvailable and handed to InstallApk when the user accepts the update.
	 */
	private String url;

	private static final int DLG_UPDATE = 0;

	// Delay in ms
	private final int SPLASHSCREEN_DELAY = 300;

	private DeployPlusApi deployPlus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");

		// Track page view
		Tracker.trackPage("/splash_screen", Splashscreen.this);

		// If opened from notification
		Bundle extras = getIntent().getExtras();
		// Each amount defaults to 0 and a zero is skipped, so only the supplied warnings are
		// updated, split into normal and roaming.
		if (extras != null)
		{
			// Read warning amounts
			float warningDayAmount = extras.getFloat("warning_day_amount", 0f);
			float warningMonthAmount = extras.getFloat("warning_month_amount", 0f);
			float warningDayAmountRoaming = extras.getFloat("warning_day_amount_roaming", 0f);
			float warningMonthAmountRoaming = extras.getFloat("warning_month_amount_roaming", 0f);

			// The handle is fetched before the updates and closed once they are done.
			EIDatabase db = WarningsModel.getDb(this);

			// Update models
			if (warningDayAmount != 0f)
			{
				WarningsModel.updateDayWarningsAbove(warningDayAmount, false);
			}

			if (warningMonthAmount != 0f)
			{
				WarningsModel.updateMonthWarningsAbove(warningMonthAmount, false);
			}

			if (warningDayAmountRoaming != 0f)
			{
				WarningsModel.updateDayWarningsAbove(warningDayAmountRoaming, true);
			}

			if (warningMonthAmountRoaming != 0f)
			{
				WarningsModel.updateMonthWarningsAbove(warningMonthAmountRoaming, true);
			}

			db.close();

			// Close splashscreen and go back to opened view
			if (!isTaskRoot())
			{
				finish();
			}
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splashscreen);

		TraceDroid.init(this);

		// Start background service
		Intent dataInfoCollectService = new Intent(Splashscreen.this, DataCollectService.class);
		// Request code 0 and flags 0 yield the same PendingIntent on each launch, so setRepeating
		// replaces the earlier alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getService(Splashscreen.this, 0, dataInfoCollectService, 0);
		// RTC_WAKEUP wakes the device; the first run is about 100 ms from now, then every 120000
		// ms.
		AlarmManager alarmReceivedManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Run the data collect service every 2 minutes
		alarmReceivedManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, 2 * 60 * 1000, pendingIntent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The listener is registered before the check, so the result arrives through
		// onUpdateAvailable.
		deployPlus = new DeployPlusApi(this);
		deployPlus.addListener(this);
		deployPlus.checkForUpdate();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DLG_UPDATE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.deployplus_update_message);
				builder.setTitle(R.string.deployplus_update_title);
				// Not cancelable, so the user must either install or continue.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.deployplus_ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Accepting starts InstallApk with the stored URL; the splash screen stays
						// open.
						Intent myIntent = new Intent(Splashscreen.this, InstallApk.class);

						myIntent.putExtra(DeployPlusDefinitions.EXTRA_APP_URL, url);

						startActivity(myIntent);

					}
				});
				builder.setNegativeButton(R.string.deployplus_cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Declining continues into the app.
						dialog.dismiss();
						goToApp();
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private void goToApp()
	{

		// The Handler posts to the calling thread's looper, opening the next screen after
		// SPLASHSCREEN_DELAY ms.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{

				SharedPreferences settings = getSharedPreferences("DataUsageSettings", MODE_PRIVATE);
				int dataLimit = settings.getInt("data_limit", 0);

				Intent myIntent;
				// A positive data_limit opens Main; when the key is absent it reads as 0 and Setup
				// opens.
				if (dataLimit > 0)
				{
					myIntent = new Intent(Splashscreen.this, Main.class);
				}
				else
				{
					myIntent = new Intent(Splashscreen.this, Setup.class);
				}

				startActivity(myIntent);
				finish();
			}
		}, SPLASHSCREEN_DELAY);

	}

	@Override
	public void onUpdateAvailable(String url)
	{
		// A null or empty URL means no update, so the app opens directly.
		if (url != null && url.length() > 0)
		{
			this.url = url;
			showDialog(DLG_UPDATE);
		}
		else
		{
			goToApp();
		}

		// The API object is dropped once its result has been handled.
		deployPlus = null;
	}

	@Override
	public void onValidateDeviceResult(boolean isSuccess, String password)
	{

	}

	@Override
	public void onOfflineCallsPosted()
	{

	}
}

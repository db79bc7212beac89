/*
 * Builds the settings screen: two lists of warning rows, one for home data and one for roaming,
 * the current home and roaming limits, and buttons for editing limits, adding warnings, help
 * pages, clearing history, generating sample usage and opening two pages in a browser. Each
 * warning row's text is computed from the stored limits in "DataUsageSettings" and the warning's
 * percentage. Taps open detail fragments through sendToFragment, which replaces the settings
 * container and pushes a back stack entry tagged with the target's class name. clearSettings and
 * generateFakeUsage each write to the usage tables through EIDatabase inside one transaction and
 * then reset the stored start date.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

public class SettingsOptionsFragment extends Fragment
{
   /**
    * Warnings loaded from WarningsModel each time the view is created; the rows and their click
    * handlers are built from this list.
    */
   private ArrayList<WarningsModel> mWarnings;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      View v = inflater.inflate(R.layout.layout_settings_options, container, false);

      Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();
      Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

      ActionBar ab = new ActionBar(v);
      ab.setTitle(getString(R.string.settings));
      ab.setLeftButtonVisibility(View.GONE);
      ab.setTypeface(tfb);
      ab.setTypefaceButtons(tf);

      LinearLayout warningList = (LinearLayout) v.findViewById(R.id.list_warnings);
      LinearLayout warningListRoaming = (LinearLayout) v.findViewById(R.id.list_roaming_warnings);
      mWarnings = WarningsModel.getWarnings();

      // Labels indexed by warning type modulo 2, giving the period part of each row's text.
      String[] thresholdTimeLimit = getResources().getStringArray(R.array.threshold_time_select_short);
      SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Activity.MODE_PRIVATE);
      // Same keys and defaults as SettingsLimitFragment, so an unset limit counts as 500 MB for
      // home and 100 MB for roaming.
      int myLimit = settings.getInt("data_limit", 500);
      int myLimitRoaming = settings.getInt("data_limit_roaming", 100);

      for (final WarningsModel warning : mWarnings)
      {
         final int limitMb;
         // Roaming warning types take their megabytes from the roaming limit, all others from the
         // home limit. The amount is a percentage, so 80 of a 500 MB limit gives 400 MB, with the
         // fraction truncated.
         if(warning.getType() == WarningsModel.WARNING_DAY_ROAMING || warning.getType() == WarningsModel.WARNING_MONTH_ROAMING)
         {
            limitMb = (int) (myLimitRoaming * (warning.getAmount() / 100f));
         }
         else
         {
            limitMb = (int) (myLimit * (warning.getAmount() / 100f));
         }

         String limitString;
         // Day warnings show only the megabytes, such as "400 MB"; the others also show the
         // percentage, such as "80% (400 MB)".
         if(warning.getType() == WarningsModel.WARNING_DAY || warning.getType() == WarningsModel.WARNING_DAY_ROAMING)
         {
            limitString = limitMb + " MB";
         }
         else
         {
            limitString = warning.getAmount() + "% (" + limitMb + " MB)";
         }

         // The parity of the type picks one of the first two labels, which is filled into the
         // format together with the limit text.
         final RelativeLayout warningRow = createWarningRow(String.format(getString(R.string.warning_name_format),
                 thresholdTimeLimit[warning.getType() % 2], limitString));
         warningRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_selector_transparent));

         // A new divider is created for every row because a view can have only one parent.
         ImageView divider = new ImageView(getActivity());
         TableRow.LayoutParams dividerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
         dividerParams.setMargins(1, 0, 1, 0);
         divider.setLayoutParams(dividerParams);
         divider.setScaleType(ScaleType.FIT_XY);
         divider.setImageDrawable(getResources().getDrawable(R.drawable.list_divider));
         // Any type other than WARNING_DAY and WARNING_MONTH lands in the roaming list. Each
         // handler captures its own warning and passes the matching roaming flag to the editor.
         if(warning.getType() != WarningsModel.WARNING_DAY && warning.getType() != WarningsModel.WARNING_MONTH)
         {
            warningRow.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  // Editing an existing warning passes it to the constructor, whereas the add
                  // buttons below pass null instead.
                  SettingsWarningFragment swf = new SettingsWarningFragment(warning);
                  Bundle arguments = new Bundle();
                  arguments.putBoolean(WarningsModel.WARNING_TYPE_ROAMING, true);
                  swf.setArguments(arguments);
                  sendToFragment(swf, SettingsWarningFragment.class.toString());
               }
            });
            // Each row is followed by its own divider, so every list ends with a divider.
            warningListRoaming.addView(warningRow);
            warningListRoaming.addView(divider);
         }
         else
         {
            warningRow.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  SettingsWarningFragment swf = new SettingsWarningFragment(warning);
                  Bundle arguments = new Bundle();
                  arguments.putBoolean(WarningsModel.WARNING_TYPE_ROAMING, false);
                  swf.setArguments(arguments);
                  sendToFragment(swf, SettingsWarningFragment.class.toString());
               }
            });
            warningList.addView(warningRow);
            warningList.addView(divider);
         }
      }

      TextView clickable = (TextView) v.findViewById(R.id.settings_addWarning);
      TextView clickableRoaming = (TextView) v.findViewById(R.id.settings_roaming_addWarning);
      View changeLimit = v.findViewById(R.id.settings_changeLimit);
      // Both limit editors are the same fragment type; only the roaming flag in the arguments
      // selects which preference is edited. The tag is the class name, which the editor later pops
      // by.
      changeLimit.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            SettingsLimitFragment elf = new SettingsLimitFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean(WarningsModel.WARNING_TYPE_ROAMING, false);
            elf.setArguments(arguments);
            sendToFragment(elf, elf.getClass().toString());
         }
      });

      changeLimit = v.findViewById(R.id.settings_roaming_changeLimit);
      changeLimit.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            SettingsLimitFragment elf = new SettingsLimitFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean(WarningsModel.WARNING_TYPE_ROAMING, true);
            elf.setArguments(arguments);
            sendToFragment(elf, elf.getClass().toString());
         }
      });

      TextView label = (TextView) v.findViewById(R.id.settings_changeLimit_value);
      // Shows the stored home limit, for example "500 MB" when none is set.
      label.setText(getCurrentUsage());
      label.setTypeface(tf);

      label = (TextView) v.findViewById(R.id.settings_changeLimit_label);
      label.setTypeface(tf);

      label = (TextView) v.findViewById(R.id.settings_inland_label);
      label.setTypeface(tfb);

      label = (TextView) v.findViewById(R.id.warnings_explain);
      label.setTypeface(tfb);

      label = (TextView) v.findViewById(R.id.options_roaming);
      label.setTypeface(tfb);

      label = (TextView) v.findViewById(R.id.settings_roaming_changeLimit_value);
      label.setText(getCurrentRoamingLimit());
      label.setTypeface(tf);

      label = (TextView) v.findViewById(R.id.warning_roaming_label);
      label.setTypeface(tfb);

      clickable.setTypeface(tfb);
      clickableRoaming.setTypeface(tfb);
      clickable.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v)
         {
            // A null warning gives the editor no existing warning, only the flag that says which
            // list the new one belongs to.
            SettingsWarningFragment swf = new SettingsWarningFragment(null);
            Bundle arguments = new Bundle();
            arguments.putBoolean(WarningsModel.WARNING_TYPE_ROAMING, false);
            swf.setArguments(arguments);
            sendToFragment(swf, SettingsWarningFragment.class.toString());
         }
      });

      clickableRoaming.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v)
         {
            SettingsWarningFragment swf = new SettingsWarningFragment(null);
            Bundle arguments = new Bundle();
            arguments.putBoolean(WarningsModel.WARNING_TYPE_ROAMING, true);
            swf.setArguments(arguments);
            sendToFragment(swf, SettingsWarningFragment.class.toString());
         }
      });

      TextView explainNetworks = (TextView) v.findViewById(R.id.settings_explainNetworks);
      explainNetworks.setTypeface(tf);
      explainNetworks.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v)
         {
            InfoExplanationFragment iaf = new InfoExplanationFragment();
            sendToFragment(iaf, InfoExplanationFragment.class.toString());
         }
      });

      TextView faqButton = (TextView) v.findViewById(R.id.settings_faq);
      faqButton.setTypeface(tf);
      faqButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v)
         {
            FAQFragment faqFragment = new FAQFragment();
            sendToFragment(faqFragment, FAQFragment.class.toString());
         }
      });

      Button removeSettings = (Button) v.findViewById(R.id.settings_remove);
      removeSettings.setTypeface(tfb);
      removeSettings.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v)
         {
            // This only asks for confirmation; the deletion runs in the dialog's positive handler.
            clearSettings();
         }
      });

      Button generateFakeUsage = (Button) v.findViewById(R.id.settings_fake_usage);
      generateFakeUsage.setTypeface(tfb);
      generateFakeUsage.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v)
         {
            generateFakeUsage();

         }
      });

      Button mKundencenter = (Button) v.findViewById(R.id.kundencenterButton);

      mKundencenter.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://flats.carrier.example"));
            startActivity(browserIntent);

         }
      });

      Button mTopApps = (Button) v.findViewById(R.id.baseTopApps);

      mTopApps.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v)
         {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://topapps.carrier.example"));
            startActivity(browserIntent);
         }
      });

      return v;
   }

   /**
    * Tracks the page on every resume, so returning from a sub-screen is counted again.
    */
   @Override
   public void onResume()
   {
      super.onResume();

      Tracker.trackPage("/setting_page", getActivity());
   }

   private void clearSettings()
   {
      // The page is tracked as soon as the dialog is requested, even if the user then answers no.
      Tracker.trackPage("/clear_history", getActivity());

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.delete_settings);
      builder.setMessage(R.string.confirm_delete_usage);
      // Not cancelable, so the dialog closes only through yes or no.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int id)
         {
            try
            {
               // The deletes, the reset of lastFireDate and the seed row are grouped in one
               // transaction that is marked successful only after the insert.
               EIDatabase db = EIDatabase.getInstance();
               db.getDb().beginTransaction();
               db.executeQuery("DELETE FROM usage");
               db.executeQuery("DELETE FROM application_usage");
               db.executeQuery("UPDATE warnings SET lastFireDate=NULL");
               Calendar cal = Calendar.getInstance();
               // Time is stored as hours * 100 + minutes, so 9:30 becomes 930.
               int time = (cal.get(Calendar.HOUR_OF_DAY)) * 100 + cal.get(Calendar.MINUTE);

               // Seeds one row with zero traffic on all four counters, stamped with the current
               // moment in seconds; month is Calendar's zero-based value, so March is stored as 2.
               String[] values = {Integer.toString((int) (cal.getTimeInMillis() / 1000)), Integer.toString(cal.get(Calendar.YEAR)), Integer.toString(cal.get(Calendar.MONTH)),
                       Integer.toString(cal.get(Calendar.WEEK_OF_YEAR)), Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), Integer.toString(time),
                       Float.toString(0.0f), Float.toString(0.0f), Float.toString(0.0f), Float.toString(0.0f), "0"};

               db.executeQuery("INSERT INTO usage (unixdate, year, month, week, day, time, `wifi_down`, `wifi_up`, `3g_down`, `3g_up`, roaming) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
               db.getDb().setTransactionSuccessful();
               db.getDb().endTransaction();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
            // This runs after the catch, so the start date is reset to now even when the database
            // step threw.
            SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putLong("start_date", Calendar.getInstance().getTimeInMillis());
            settingsEditor.commit();
         }
      });

      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int id)
         {
            dialog.cancel();
         }
      });

      AlertDialog alert = builder.create();
      alert.show();
   }

   private RelativeLayout createWarningRow(String warning)
   {
      Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

      // Builds one clickable row: label text on the left and an arrow image pinned to the right
      // edge.
      RelativeLayout warningRow = new RelativeLayout(getActivity());
      RelativeLayout.LayoutParams rowLayout
              = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      warningRow.setLayoutParams(rowLayout);

      int paddingY;
      int paddingX;
      // The 10 dp padding is converted to pixels, giving 20 px at density 2.0.
      float dipFactor = getResources().getDisplayMetrics().density;

      paddingY = (int) (10 * dipFactor);
      paddingX = (int) (10 * dipFactor);
      warningRow.setClickable(true);

      TextView textView = new TextView(getActivity());
      textView.setText(warning);
      textView.setTextColor(getResources().getColor(R.color.listitem_text_color));
      // The dimension is already in pixels, hence the PX unit rather than SP.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_page_text_size));
      textView.setTextScaleX(0.9f);
      textView.setTypeface(tf);
      RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      textView.setLayoutParams(textLP);

      ImageView arrow = new ImageView(getActivity());
      RelativeLayout.LayoutParams arrowLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      arrowLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      arrow.setLayoutParams(arrowLP);
      arrow.setImageResource(R.drawable.arrow);

      warningRow.setPadding(paddingX, paddingY, paddingX, paddingY);
      warningRow.addView(textView);
      warningRow.addView(arrow);
      return warningRow;
   }

   /**
    * Stored home limit as display text with a default of 500 MB; the roaming variant below
    * defaults to 100 MB.
    */
   private String getCurrentUsage()
   {
      SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Activity.MODE_PRIVATE);
      int myLimit = settings.getInt("data_limit", 500);
      return myLimit + " MB";
   }

   private String getCurrentRoamingLimit()
   {
      SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Activity.MODE_PRIVATE);
      int myLimit = settings.getInt("data_limit_roaming", 100);
      return myLimit + " MB";
   }

   /**
    * Fills the usage table with 1000 random rows spread over the last 64 days, then moves the
    * start date back 64 days so that all of them fall after it.
    */
   private void generateFakeUsage()
   {
      Calendar cal = Calendar.getInstance();
      Calendar fakeDate = Calendar.getInstance();

      EIDatabase db = null;
      try {
         db = EIDatabase.getInstance();
      } catch (EIDatabaseException e) {
         e.printStackTrace();
      }

      // If no database instance was obtained, no rows are inserted, but the start date below is
      // still moved back.
      if(db != null)
      {
         db.getDb().beginTransaction();
         Random randomSeed = new Random();

         // A failed insert is only logged, so the loop continues and the transaction is still
         // marked successful.
         for (int i = 0; i < 1000; i++)
         {
            String query = "INSERT INTO USAGE (year, month, week, day, time, unixdate, `3g_down`, `3g_up`, wifi_down, wifi_up, roaming) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Hour falls in 0..23 and minute in 0..59, later encoded as hour * 100 + minute as in
            // clearSettings.
            int hour = (int) (Math.random() * 100 % 24);
            int minute = (int) (Math.random() * 100 % 60);
            // Traffic values are drawn below fixed caps: 3G up below 1,000,000, 3G down below
            // 2,000,000, wifi up below 5,000,000 and wifi down below 10,000,000.
            int up_3g = (int) (Math.random() * 1000000);
            int down_3g = (int) (Math.random() * 2000000);
            int wifi_up = (int) (Math.random() * 5000000);
            int wifi_down = (int) (Math.random() * 10000000);
            String roaming;
            // Roughly half the rows are marked as roaming.
            if(randomSeed.nextBoolean())
            {
               roaming = "1";
            }
            else
            {
               roaming = "0";
            }

            // random point within the last 64 days
            long timestamp = cal.getTimeInMillis();
            timestamp-=(long)((float) Math.random() * 5.5296E9f);
            fakeDate.setTimeInMillis(timestamp);

            // no roaming on the 5th and 15th of a month
            if(fakeDate.get(Calendar.DAY_OF_MONTH) == 5 || fakeDate.get(Calendar.DAY_OF_MONTH) == 15)
               roaming = "0";

            // The column order differs from the insert in clearSettings, so the values follow this
            // query's list: date parts, time, seconds, then 3G down and up before wifi down and
            // up.
            String[] values = new String[]{
                    fakeDate.get(Calendar.YEAR) + "", fakeDate.get(Calendar.MONTH) + "", fakeDate.get(Calendar.WEEK_OF_YEAR) + "",
                    fakeDate.get(Calendar.DAY_OF_MONTH) + "", hour * 100 + minute + "", fakeDate.getTimeInMillis() / 1000 + "",
                    down_3g + "", up_3g + "", wifi_down + "", wifi_up + "", roaming
            };

            try
            {
               db.executeQuery(query, values);
            }
            catch (Exception e)
            {
               System.out.println("- Query error: " + e.getMessage());
            }
         }
         db.getDb().setTransactionSuccessful();
         db.getDb().endTransaction();
      }

      long timestamp = Calendar.getInstance().getTimeInMillis();
      // 64 days in milliseconds, the same window the random timestamps are drawn from.
      long startDate = timestamp - (1000L * 60 * 60 * 24 * 64);

      SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Activity.MODE_PRIVATE);
      SharedPreferences.Editor settingsEditor = settings.edit();
      settingsEditor.putLong("start_date", startDate);
      settingsEditor.commit();
   }

   private void sendToFragment(Fragment nextFragment, String tag)
   {
      FragmentManager fm = getFragmentManager();

      // Does nothing when the fragment has no manager, for example after it has been detached.
      if(fm != null)
      {
         FragmentTransaction ft = fm.beginTransaction();
         // Replaces whatever occupies the settings container. The back stack entry named by the
         // tag lets back, or a popBackStack by that name, restore this screen.
         ft.replace(R.id.layout_settings, nextFragment, tag);
         ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         ft.addToBackStack(tag);
         ft.commit();
      }
   }
}

/*
 * Lets the user edit a data limit, either the home one or the roaming one, stored as an integer in
 * the "DataUsageSettings" preferences. onCreateView picks the preference key from the roaming flag
 * in the arguments and fills the field with the stored value. It then wires the action bar
 * buttons. The screen type decides where a save leads: type 0 returns along the back stack, and
 * any other type opens the Main activity and closes the current one.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;
import de.symetix.base.datacheck.views.Main;

public class SettingsLimitFragment extends Fragment
{
   /**
    * Screen type for the setup flow; any value other than 0 hides the cancel button and makes save
    * open Main.
    */
   public static int FIRST_BOOT = 1;
   /**
    * 0 means the screen was opened from the settings list and is left by popping the back stack.
    */
   private int mScreenType = 0;
   /**
    * Preference key that save writes to; onCreateView sets it to "data_limit" or
    * "data_limit_roaming".
    */
   private String mEditedValue;

   public SettingsLimitFragment()
   {

   }

   /**
    * The framework recreates fragments with the no-argument constructor, so this value survives
    * recreation only through onSaveInstanceState and onCreate.
    */
   public SettingsLimitFragment(int screenType)
   {
      mScreenType = screenType;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // On recreation, restore the type saved below; otherwise keep the value from the
      // constructor.
      if(savedInstanceState != null)
      {
         mScreenType = savedInstanceState.getInt("screenType");
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putInt("screenType", mScreenType);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Tracker.trackPage("/settings_set_data_limit", getActivity());

      Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
      View v = inflater.inflate(R.layout.layout_enter_limit, container, false);
      final EditText limit = (EditText) v.findViewById(R.id.edittext_enter_limit);
      final SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Activity.MODE_PRIVATE);

      Bundle arguments = getArguments();
      // The home limit is the default; the field shows 500 when nothing is stored yet.
      mEditedValue = "data_limit";
      limit.setText("" + settings.getInt(mEditedValue, 500));
      if(arguments != null)
      {
         // The roaming flag set by the settings list switches the key, so a stored roaming limit
         // of 250 is shown instead of the home value, with 100 as the default.
         if(arguments.getBoolean(WarningsModel.WARNING_TYPE_ROAMING, false))
         {
            mEditedValue = "data_limit_roaming";
            limit.setText("" + settings.getInt(mEditedValue, 100));
         }
      }
      limit.setTypeface(tf);

      TextView tvTitle = ((TextView) v.findViewById(R.id.edittext_title));
      tvTitle.setTypeface(tf);

      tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
      TextView tvDescription = ((TextView) v.findViewById(R.id.edittext_description));

      // The first-boot setup shows its own description text at 14sp.
      if (mScreenType == FIRST_BOOT) {
         tvDescription.setText(getString(R.string.my_datalimit_description_setup));
         tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      }

      tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

      ActionBar ab = new ActionBar(v);
      ab.setTitle(getString(R.string.data_limit_header));
      ab.setTypeface(tf);
      ab.setTypefaceButtons(FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal());
      // Cancel is offered only for type 0. Popping inclusively by the class-name tag removes this
      // fragment and anything above it, matching the tag the settings list uses when it adds this
      // fragment.
      if(mScreenType == 0) {
         final SettingsLimitFragment fragment = this;
         ab.setLeftButton(getString(R.string.cancel), new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               fragment.getFragmentManager().popBackStack(fragment.getClass().toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

               // Closes the soft keyboard that was opened for the edit field.
               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(limit.getWindowToken(), 0);
            }
         });
      }
      else
      {
         ab.setLeftButtonVisibility(View.GONE);
      }

      View.OnClickListener saveListener;
      if(mScreenType == 0) {
         final SettingsLimitFragment fragment = this;
         saveListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               String limitString = limit.getText().toString();
               // Empty input and a plain "0" are ignored, leaving the screen open and the stored
               // limit unchanged; "750" is stored as 750 under mEditedValue.
               if(!limitString.equals("") && !limitString.equals("0"))
               {
                  SharedPreferences.Editor settingsEditor = settings.edit();
                  settingsEditor.putInt(mEditedValue, Integer.parseInt(limit.getText().toString()));
                  // commit writes synchronously, so the value is already stored when the previous
                  // screen rebuilds its view after the pop.
                  settingsEditor.commit();

                  fragment.getFragmentManager().popBackStack(fragment.getClass().toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                  InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(limit.getWindowToken(), 0);
               }
            }
         };
      } else {
         saveListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               String limitString = limit.getText().toString();
               if(!limitString.equals("") && !limitString.equals("0"))
               {
                  SharedPreferences.Editor settingsEditor = settings.edit();
                  settingsEditor.putInt(mEditedValue, Integer.parseInt(limit.getText().toString()));
                  settingsEditor.commit();

                  // In the setup flow this is the last step: Main is started and this activity
                  // finished, so back does not return here.
                  Intent intent = new Intent(getActivity(), Main.class);
                  startActivity(intent);
                  getActivity().finish();
               }
            }
         };
      }

      ab.setRightButton(getString(R.string.save), saveListener);

      return v;
   }
}

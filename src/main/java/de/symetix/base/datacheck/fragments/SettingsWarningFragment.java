/*
 * Lets the user edit or delete one data-usage warning: its period and its threshold as a
 * percentage of a data limit read from shared preferences. The roaming flag from the fragment
 * arguments picks which stored limit applies, and it maps roaming warning types to plain types
 * while editing and back again on save. Two selection dialogs write into the shared mWarning and
 * refresh their labels. Cancel, save and delete each pop the back stack.
 */
package de.symetix.base.datacheck.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.ui.SelectAlertDialogFragment;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;

import java.text.DecimalFormat;

import nl.selvador.android.framework.eidatabase.EIDatabase;

public class SettingsWarningFragment extends Fragment {

	/**
	 * Data limit in MB. It is replaced in onCreateView before any label is computed from it.
	 */
	private int mLimit = 10;

	private WarningsModel mWarning = null;

	private boolean mIsRoaming = false;

	public SettingsWarningFragment() {

		this(null);
	}

	/**
	 * If no warning is passed in, a day warning at 100% is created. The model database is set here
	 * so that the later save and remove calls can use it.
	 */
	public SettingsWarningFragment(final WarningsModel warning) {

		mWarning = warning;

		if (mWarning == null) {

			mWarning = new WarningsModel(WarningsModel.WARNING_DAY, 100);
		}

		try {

			WarningsModel.setDatabase(EIDatabase.getInstance());
		}
		catch (final Exception e) {

		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.layout_settings_warning, container, false);

		final Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

		final Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

		Bundle arguments = getArguments();

		if (arguments != null) {

			mIsRoaming = arguments.getBoolean(WarningsModel.WARNING_TYPE_ROAMING, false);
		}

		// Roaming types are turned into plain types so that the type can serve directly as an
		// index into the period option arrays. The save handler maps them back.
		if (mIsRoaming) {
			if (mWarning.getType() == WarningsModel.WARNING_DAY_ROAMING) {

				mWarning.setType(WarningsModel.WARNING_DAY);
			}
			else if (mWarning.getType() == WarningsModel.WARNING_MONTH_ROAMING) {

				mWarning.setType(WarningsModel.WARNING_MONTH);
			}
		}

		final String[] thresholdTimeLimit = getResources().getStringArray(R.array.threshold_time_select);

		final String[] thresholdTimeLimitShort = getResources().getStringArray(R.array.threshold_time_select_short);

		final TextView thresholdAmount = (TextView) v.findViewById(R.id.warning_thresholdAmount);

		final TextView myThreshold = (TextView) v.findViewById(R.id.warning_myThreshold);

		thresholdAmount.setTypeface(tf);

		myThreshold.setTypeface(tf);

		final SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE);

		// The defaults apply when no limit has been stored: 100 MB for roaming and 500 MB
		// otherwise.
		if (mIsRoaming) {
			mLimit = settings.getInt("data_limit_roaming", 100);
		}
		else {
			mLimit = settings.getInt("data_limit", 500);
		}

		// Set headline font and actions

		final ActionBar ab = new ActionBar(v);

		ab.setTitle(getString(R.string.warnings));

		ab.setTypeface(tfb);

		ab.setTypefaceButtons(tf);

		final Fragment fragment = this;

		ab.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				fragment.getFragmentManager().popBackStack();
			}
		});
		ab.getLeftButton().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.long_title_button_text_size));

		ab.setRightButton(getString(R.string.save), new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				if (mIsRoaming) {

					// This is the reverse of the mapping made on entry. Without it, a roaming
					// warning would be saved with a plain type.
					if (mWarning.getType() == WarningsModel.WARNING_DAY) {

						mWarning.setType(WarningsModel.WARNING_DAY_ROAMING);
					}
					else if (mWarning.getType() == WarningsModel.WARNING_MONTH) {

						mWarning.setType(WarningsModel.WARNING_MONTH_ROAMING);
					}
				}

				mWarning.saveWarning();

				fragment.getFragmentManager().popBackStack();
			}
		});
		ab.getRightButton().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.long_title_button_text_size));

		// Only the parity of the type selects the short label, so the array needs at least two
		// entries.
		myThreshold.setText(thresholdTimeLimitShort[mWarning.getType() % 2]);

		final RelativeLayout thresholdContainer = (RelativeLayout) v.findViewById(R.id.warning_changeThreshold);

		thresholdContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				final SelectAlertDialogFragment dialogFragment = SelectAlertDialogFragment.newInstance(0);
				dialogFragment.setOptionsArray(thresholdTimeLimit);
				// The warning type doubles as the preselected row index, which relies on the
				// mapping done on entry.
				dialogFragment.setPosition(mWarning.getType());
				dialogFragment.setOptionSelectListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int i) {

						dialogFragment.dismiss();

						// The chosen row index becomes the new type. It also changes which label
						// style buildAlarmThresholdLimit produces the next time it runs.
						mWarning.setType(i);

						myThreshold.setText(thresholdTimeLimitShort[i]);
					}
				});
				dialogFragment.show(getFragmentManager(), "timeThreshold");
			}
		});

		thresholdAmount.setText(getWarningThreshold());

		final RelativeLayout thresholdSizeContainer = (RelativeLayout) v.findViewById(R.id.warning_changeThresholdSize);

		thresholdSizeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				final SelectAlertDialogFragment dialogFragment = SelectAlertDialogFragment.newInstance(0);
				dialogFragment.setOptionsArray(buildAlarmThresholdLimit());

				// This inverts the amount = (i + 1) * 5 mapping used below. For example, an amount
				// of 100 gives row 19, and picking row 19 gives back 100.
				final int pos = mWarning.getAmount() / 5 - 1;

				dialogFragment.setPosition(pos);
				dialogFragment.setOptionSelectListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int i) {

						final int pct = i + 1;

						mWarning.setAmount(pct * 5);

						dialogFragment.dismiss();

						thresholdAmount.setText(getWarningThreshold());
					}
				});
				dialogFragment.show(getFragmentManager(), "valueThreshold");
			}
		});

		final Button deleteWarning = (Button) v.findViewById(R.id.warning_remove);

		deleteWarning.setTypeface(tfb);

		// Only a warning with a positive id can be removed. For a new warning, the delete button
		// is hidden.
		if (mWarning.getId() > 0) {

			deleteWarning.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {

					mWarning.removeWarning();

					fragment.getFragmentManager().popBackStack();
				}
			});
		}
		else {
			deleteWarning.setVisibility(View.GONE);
		}

		// Return layout

		return v;
	}

	@Override
	public void onResume() {

		super.onResume();

		Tracker.trackPage("/settings_add_edit_remove_warnings", getActivity());
	}

	/*
	 * Returns the threshold limit in MB for the selected DataAlert.
	 * The selected warning threshold may only be set in percentage in the WarningsModel.
	 * 
	 * @return String e.g. "256 MB".
	 */
	private String getWarningThreshold() {

		final DecimalFormat df = new DecimalFormat("#.##");

		// For example, a limit of 500 and an amount of 80 give 500 * 0.8 = 400, shown as "400 MB".
		final float value = mLimit * (mWarning.getAmount() / 100f);

		return df.format(value) + " MB";
	}

	/*
	 * Builds the string array for possible selection of the DataAlerts threshold.
	 * Steps are from 5% to 200% in 5% steps.
	 * Example entries: "21 MB" for even warning types, "5% (21 MB)" for odd ones.
	 */
	private String[] buildAlarmThresholdLimit() {

		final String[] values = new String[40];

		int percent = 0;

		for (int i = 0; i < values.length; i++) {

			percent += 5;

			// (i + 1) / 20 equals percent / 100, so row i stands for (i + 1) * 5 percent. With a
			// limit of 500, row 0 gives 25 and row 39 gives 1000.
			final float valueUnits = mLimit * ((i + 1) / 20f);

			// An even type shows only MB, while an odd type also shows the percentage, for example
			// "5% (25 MB)".
			if (mWarning.getType() % 2 == 0) {

				final DecimalFormat df = new DecimalFormat("#.##");

				values[i] = (df.format(valueUnits) + " MB");
			}
			else {

				final DecimalFormat df = new DecimalFormat("#.##");

				values[i] = (percent + "% (" + df.format(valueUnits) + " MB)");
			}
		}

		return values;
	}

}

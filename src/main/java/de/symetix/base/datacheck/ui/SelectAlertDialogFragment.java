/*
 * Shows a single-choice list dialog. Callers supply the options, the preselected index and the
 * click listener through setters before the dialog is created, and onCreateDialog builds an
 * AlertDialog from whatever is set at that moment. Only the title passes through the arguments
 * Bundle.
 */
package de.symetix.base.datacheck.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SelectAlertDialogFragment extends DialogFragment {
	/**
	 * -1 means no item is preselected in setSingleChoiceItems.
	 */
	private int mPosition = -1;
	private String[] mOptionsArray;
	private DialogInterface.OnClickListener mOptionSelectListener;

	/**
	 * Stores the title int in the arguments under the key "title".
	 */
	public static SelectAlertDialogFragment newInstance( int title ) {
		SelectAlertDialogFragment frag = new SelectAlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt( "title", title );

		frag.setArguments( args );

		return frag;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		AlertDialog mDialog =
				new AlertDialog.Builder( getActivity() )
				.setSingleChoiceItems( mOptionsArray, mPosition, mOptionSelectListener )
				.create();

		return ( mDialog );
	}

	public void setOptionsArray( String[] optionsArray ){
		mOptionsArray = optionsArray;
	}

	public void setOptionSelectListener( DialogInterface.OnClickListener selectListener ){
		mOptionSelectListener = selectListener;
	}

	public void setPosition( int position ){
		mPosition = position;
	}
}

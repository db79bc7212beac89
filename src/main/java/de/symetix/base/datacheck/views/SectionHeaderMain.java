/*
 * Builds the top section header: inflates list_header_main and shows the name in the normal
 * headline typeface. It can also show a roaming-info button, which opens a cancelable dialog whose
 * web addresses become tappable links.
 */
package de.symetix.base.datacheck.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.utils.FontLoader;

public class SectionHeaderMain extends LinearLayout
{
	
	public SectionHeaderMain(final Context context, String name, boolean includeRoamingInfo)
	{
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setTag(name);

		final View v = inflate(context, R.layout.list_header_main, null);

		Typeface tf = FontLoader.getInstance(context).getHeadlineNormal();

		TextView tvTitle = (TextView) v.findViewById(R.id.list_header_title);
		tvTitle.setText(name);
		tvTitle.setTypeface(tf);
		
		Button btnRoamInfo = (Button) v.findViewById(R.id.usage_roam_info);
		
		// When roaming info is excluded the button is GONE, so it takes no layout space and gets
		// no click listener.
		if(includeRoamingInfo)
		{
			btnRoamInfo.setVisibility(View.VISIBLE);
			btnRoamInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					
					SpannableString spanHelpInfo = new SpannableString(getResources().getString(R.string.what_is_roaming_info));
					// Linkify wraps web addresses in URL spans; these only respond to taps once
					// the message view gets a LinkMovementMethod below.
					Linkify.addLinks(spanHelpInfo, Linkify.WEB_URLS);
					
					AlertDialog dialog = new AlertDialog.Builder(context)
				    .setTitle(getResources().getString(R.string.what_is_roaming))
				    .setMessage(spanHelpInfo)
				    .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
				    .setCancelable(true)
				    .create();
					
					dialog.show();
					
					// The dialog's message TextView exists only after show(). That is why the
					// movement method and the white text color are applied after the dialog is
					// displayed.
					TextView poptvmsg = (TextView) dialog.findViewById(android.R.id.message);
				    poptvmsg.setMovementMethod(LinkMovementMethod.getInstance());
				    poptvmsg.setTextColor(Color.WHITE);
					
				}
			});
		}
		else
		{
			btnRoamInfo.setVisibility(View.GONE);
		}

		this.addView(v);
	}

}

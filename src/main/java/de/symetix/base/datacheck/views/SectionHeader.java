/*
 * Builds a vertical list-section header by inflating list_header and setting its title to the
 * given name. The shared bold headline typeface is applied to the title, Wi-Fi and 3G labels.
 */
package de.symetix.base.datacheck.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.utils.FontLoader;

public class SectionHeader extends LinearLayout
{
	
	public SectionHeader(Context context, String name)
	{
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		// The name is stored as the view tag as well as shown as the title.
		this.setTag(name);

		View v = inflate(context, R.layout.list_header, null);

		Typeface tf = FontLoader.getInstance(context).getHeadlineBold();

		TextView tvTitle = (TextView) v.findViewById(R.id.list_header_title);
		tvTitle.setText(name);
		tvTitle.setTypeface(tf);
		
		TextView tvWifi = (TextView) v.findViewById(R.id.list_header_wifi);
		tvWifi.setTypeface(tf);
		
		TextView tvMobile = (TextView) v.findViewById(R.id.list_header_3g);
		tvMobile.setTypeface(tf);

		this.addView(v);
	}

}

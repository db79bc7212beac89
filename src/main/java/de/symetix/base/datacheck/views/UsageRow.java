package de.symetix.base.datacheck.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.symetix.base.datacheck.R;

public class UsageRow extends LinearLayout
{

	public UsageRow(Context context)
	{
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);

		// Set up view hierarchy

		View v = inflate(context, R.layout.usage_row, null);

		// Finally, attach everything to the main view
		this.addView(v);

	}

}

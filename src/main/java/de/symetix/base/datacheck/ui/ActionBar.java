/*
 * Wraps an action bar layout's title, left and right buttons and logo, found by id in an activity
 * or in a given view, and lets callers set text, click handlers, backgrounds and typefaces. The
 * right button and the logo share one slot: each right button setter shows the button and hides
 * the logo, and hiding the button brings the logo back.
 */
package de.symetix.base.datacheck.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.R;

public class ActionBar {

	/**
	 * Read when sizing an image right button, for the bar height and the display density.
	 */
	private Resources res;

	private TextView titleView;

	private Button leftButton;
	private Button rightButton;

	private ImageView logoView;

	public ActionBar(Activity activity) {

		leftButton = (Button) activity.findViewById(R.id.actionbar_button_left);
		rightButton = (Button) activity.findViewById(R.id.actionbar_button_right);

		titleView = (TextView) activity.findViewById(R.id.actionbar_title);

		logoView = (ImageView) activity.findViewById(R.id.actionbar_logo_image);

		res = activity.getResources();
	}

	/**
	 * Same lookups as the activity constructor, but searched only within the given view.
	 */
	public ActionBar(View actionbarView) {
		leftButton = (Button) actionbarView.findViewById(R.id.actionbar_button_left);
		rightButton = (Button) actionbarView.findViewById(R.id.actionbar_button_right);

		titleView = (TextView) actionbarView.findViewById(R.id.actionbar_title);

		logoView = (ImageView) actionbarView.findViewById(R.id.actionbar_logo_image);

		res = actionbarView.getResources();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setLeftButton(String title, OnClickListener onClickListener) {
		leftButton.setText(title);
		leftButton.setOnClickListener(onClickListener);
	}

	@SuppressWarnings("deprecation")
	public void setLeftButton(Drawable buttonBackground, OnClickListener onClickListener) {

		// Text is cleared so only the drawable shows.
		leftButton.setText("");
		leftButton.setBackgroundDrawable(buttonBackground);
		leftButton.setOnClickListener(onClickListener);
	}

	public void setLeftButtonVisibility(int visibility) {
		leftButton.setVisibility(visibility);
	}

	public void setRightButton(String title, OnClickListener onClickListener) {
		rightButton.setText(title);
		rightButton.setOnClickListener(onClickListener);

		toggleRightButton(true);
	}

	@SuppressWarnings("deprecation")
	public void setRightButton(Drawable buttonBackground, OnClickListener onClickListener) {
		// the only image button is the calendar: its word shows on the image
		rightButton.setText(R.string.search);
		rightButton.setBackgroundDrawable(buttonBackground);

		// The cast requires the right button to sit in a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();

		// calculate icon / length
		int width = buttonBackground.getIntrinsicWidth();
		int height = buttonBackground.getIntrinsicHeight();
		float actionbarHeight = res.getDimensionPixelSize(R.dimen.actionbar_height);

		int computedMargin = 4;

		// If the icon is taller than the bar, it shrinks to a square of the bar height minus 4dp
		// on each side, e.g. a 48px bar at density 1 gives 40x40.
		if ( actionbarHeight < height ) {
			height = ( int ) ( actionbarHeight - TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, computedMargin * 2, res.getDisplayMetrics() ) );
			width = height;
		}

		// The margin is recomputed in pixels to centre the icon vertically: 40px in a 48px bar
		// leaves 4px on each side, and an icon no taller than the bar keeps its intrinsic size
		// with the larger gap.
		computedMargin = ( int ) ( ( actionbarHeight - height ) / 2 ); // divide by 2 to center button

		params.setMargins( computedMargin, computedMargin, computedMargin, computedMargin );
		params.width = width;
		params.height = height;

		rightButton.setLayoutParams( params );

		rightButton.setOnClickListener(onClickListener);

		toggleRightButton(true);
	}

	public void setRightButtonVisibility(int visibility) {
		// Any value other than VISIBLE, including INVISIBLE, maps to GONE and shows the logo.
		toggleRightButton(visibility == Button.VISIBLE);
	}

	/**
	 * Keeps the right button and the logo mutually exclusive.
	 */
	private void toggleRightButton(boolean show) {
		if( show ) {
			rightButton.setVisibility(Button.VISIBLE);
			logoView.setVisibility(ImageView.GONE);
		}
		else {
			rightButton.setVisibility(Button.GONE);
			logoView.setVisibility(ImageView.VISIBLE);
		}
	}

	public void setTypeface(Typeface typeface) {
		titleView.setTypeface(typeface);
	}

	public void setTypefaceButtons(Typeface typeface) {
		leftButton.setTypeface(typeface);
		rightButton.setTypeface(typeface);
	}

	public Button getLeftButton() {
		return leftButton;
	}

	public Button getRightButton() {
		return rightButton;
	}
}

/*
 * Draws a centered horizontal row of square dots, one per page. setPageCount rebuilds all dots in
 * the plain color, and setCurrentPage then recolors and selects the dot at the given index, so
 * setPageCount must run first.
 */
package de.symetix.base.datacheck.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot per page of a SwipeView; the dot of the current page is selected.
 */
public class PageControl extends LinearLayout {

	private static final int COLOR_DOT = 0xFFCCCCCC;
	private static final int COLOR_CURRENT_DOT = 0xFF294C75;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setPageCount(int pageCount) {
		removeAllViews();
		// A dot is 8 dp square, with half that as left and right margin. At density 2 this gives a
		// 16 px dot with 8 px on each side.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pageCount; i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			dot.setBackgroundColor(COLOR_DOT);
			addView(dot, params);
		}
	}

	public void setCurrentPage(int currentPage) {
		for (int i = 0; i < getChildCount(); i++) {
			// An index outside the dots selects none of them.
			getChildAt(i).setSelected(i == currentPage);
			getChildAt(i).setBackgroundColor(i == currentPage ? COLOR_CURRENT_DOT : COLOR_DOT);
		}
	}
}

/*
 * Lays pages side by side in one horizontal LinearLayout and snaps between them.
 * onInterceptTouchEvent records where the finger went down. When the gesture ends, onTouchEvent
 * compares the release point with that position, moves at most one page, and scrolls there. It
 * then updates the PageControl and the listener. setPageWidth must be called before pages are
 * added, because each page takes that width when it is added.
 */
package de.symetix.base.datacheck.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal row of pages, one page wide: a swipe snaps to the next or previous page.
 */
public class SwipeView extends HorizontalScrollView {

	private LinearLayout mChildContainer;
	private int mPageWidth;
	private int mCurrentPage = 0;
	private float mDownX;
	private OnPageChangedListener mOnPageChangedListener;
	private PageControl mPageControl;

	public interface OnPageChangedListener {
		public void onPageChanged(int oldPage, int newPage);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		mChildContainer = new LinearLayout(context);
		mChildContainer.setOrientation(LinearLayout.HORIZONTAL);
		// super.addView is called directly because the overridden addView puts views into the
		// container, and HorizontalScrollView holds only this one child.
		super.addView(mChildContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setPageWidth(int pageWidth) {
		mPageWidth = pageWidth;
	}

	/**
	 * Adds a page.
	 */
	@Override
	public void addView(View page) {
		mChildContainer.addView(page, new LinearLayout.LayoutParams(mPageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() {
		return mChildContainer;
	}

	public int getPageCount() {
		return mChildContainer.getChildCount();
	}

	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		mOnPageChangedListener = onPageChangedListener;
	}

	public void setPageControl(PageControl pageControl) {
		mPageControl = pageControl;
		mPageControl.setPageCount(getPageCount());
		mPageControl.setCurrentPage(mCurrentPage);
	}

	/**
	 * Notes where the finger went down: every touch passes here first, also when a page takes it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Snaps to the next or previous page when a swipe ends.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// The threshold is a tenth of the page width, using integer division. With 480 px
			// pages, a move of more than 48 px left goes to the next page and more than 48 px
			// right goes back; anything less snaps back to the current page.
			float distance = event.getX() - mDownX;
			int newPage = mCurrentPage;
			if (distance < -mPageWidth / 10 && mCurrentPage < getPageCount() - 1) {
				newPage++;
			} else if (distance > mPageWidth / 10 && mCurrentPage > 0) {
				newPage--;
			}
			// The scroll is reset to a page boundary even when the page stays the same, which
			// undoes a partial drag.
			smoothScrollTo(newPage * mPageWidth, 0);
			if (newPage != mCurrentPage) {
				int oldPage = mCurrentPage;
				mCurrentPage = newPage;
				if (mPageControl != null) {
					mPageControl.setCurrentPage(newPage);
				}
				if (mOnPageChangedListener != null) {
					mOnPageChangedListener.onPageChanged(oldPage, newPage);
				}
			}
			// Up and cancel events are reported as consumed whatever the superclass returned.
			return true;
		}
		return handled;
	}
}

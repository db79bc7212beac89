/*
 * Shows an introduction as horizontally swipeable pages, each a WebView loading a local HTML
 * asset, with a page indicator linked to the swipe view. onCreateView builds the action bar and
 * sizes pages to the display width minus a margin. loadImages then fills the WebView array, and
 * one FrameLayout per array slot is added to the swipe view to hold the WebViews. A page-change
 * listener notifies a registered OnReachedLastPageListener when the user swipes forward onto the
 * last page.
 */
package de.symetix.base.datacheck.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.ui.PageControl;
import de.symetix.base.datacheck.ui.SwipeView;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;

public class InfoExplanationFragment extends Fragment {

	public static boolean WELCOME_SCREEN = true;

	private ActionBar mActionBar;

	private OnReachedLastPageListener mOnReachedLastPageListener;
	private TextView mVersionNumber;

    /**
     * The array length sets how many frames are created, and so how many pages the swipe view has.
     */
    private WebView[] images = new WebView[4];
    private SwipeView mSwipeView;

    /**
     * Hides the version label on every page change. Only a forward move onto the last index
     * triggers the callback: with four pages, swiping from 2 to 3 fires it, while going from 3
     * back to 2 does not.
     */
    private class SwipeImageLoader implements SwipeView.OnPageChangedListener {
        @Override
        public void onPageChanged(int oldPage, int newPage) {
            mVersionNumber.setVisibility(View.INVISIBLE);

            if (newPage > oldPage) {
                if (newPage == mSwipeView.getPageCount() - 1) {
                    if (images.length == 5) {
                        mVersionNumber.setVisibility(View.VISIBLE);
                    }

                    if (mOnReachedLastPageListener != null) {
                        mOnReachedLastPageListener.onReachedLastPage();
                    }
                }
            }
        }
    }

	public InfoExplanationFragment() {

	}

    public InfoExplanationFragment(boolean isWelcomeScreen) {

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Logs the page view on every view creation, including recreation.
		Tracker.trackPage("/welcome_introduction_startpage", getActivity());
		super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.layout_info_explanation, container, false);

        Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();
        Typeface actionBarTypeFace = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

        mActionBar = new ActionBar(v);
        mActionBar.setTitle(getString(R.string.explain_networks));
        mActionBar.setLeftButtonVisibility(View.GONE);
        mActionBar.setTypeface(actionBarTypeFace);
        mActionBar.setTypefaceButtons(FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal());

        mVersionNumber = (TextView) v.findViewById(R.id.info_version_number);
        mVersionNumber.setTypeface(tfb);

        PageControl pageControl = (PageControl) v.findViewById(R.id.explanation_page_control);
        mSwipeView = (SwipeView) v.findViewById(R.id.explanation_swipe_view);

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int displayWidth = display.getWidth();

		// Each page is as wide as the display minus the margin dimension. For example, a display
		// 480 px wide with a margin of 40 px gives pages 440 px wide.
		int marginSize = (int) getResources().getDimension(R.dimen.info_explanation_margin_size);
        mSwipeView.setPageWidth(displayWidth - marginSize);

        // load all pages and create one frame per page
        loadImages();
        // The frames must be added before the WebViews below, which are placed into child
        // containers by index.
        for (int i = 0; i < images.length; i++) {
            FrameLayout frame = new FrameLayout(getActivity());
            mSwipeView.addView(frame);
        }

        // put each page into its frame
        ((ViewGroup) mSwipeView.getChildContainer().getChildAt(0)).addView(images[0]);
        ((ViewGroup) mSwipeView.getChildContainer().getChildAt(1)).addView(images[1]);
        ((ViewGroup) mSwipeView.getChildContainer().getChildAt(2)).addView(images[2]);
        ((ViewGroup) mSwipeView.getChildContainer().getChildAt(3)).addView(images[3]);

        // The listener and page control are attached after all pages exist, so the page count they
        // see is final.
        SwipeImageLoader swipeImageLoader = new SwipeImageLoader();
        mSwipeView.setOnPageChangedListener(swipeImageLoader);

        mSwipeView.setPageControl(pageControl);

		return v;
	}

	/**
	 * The listener may stay null, because onPageChanged checks it before calling.
	 */
	public void setOnReachedLastPageListener(OnReachedLastPageListener onReachedLastPageListener) {
		mOnReachedLastPageListener = onReachedLastPageListener;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public ActionBar getActionBar() {
		return mActionBar;
	}

    private void loadImages() {
        images[0] = new WebView(getActivity());
        images[0].loadUrl("file:///android_asset/www/pages/intro/Welcome01.html");

        images[1] = new WebView(getActivity());
        images[1].loadUrl("file:///android_asset/www/pages/intro/Welcome02.html");

        images[2] = new WebView(getActivity());
        images[2].loadUrl("file:///android_asset/www/pages/intro/Welcome03.html");

        images[3] = new WebView(getActivity());
        images[3].loadUrl("file:///android_asset/www/pages/intro/Welcome04.html");

        if (images.length == 5) {
            images[4] = new WebView(getActivity());
            images[4].loadUrl("file:///android_asset/www/pages/intro/About.html");
        }
    }

	/**
	 * Implemented by the host to react once the user has swiped forward onto the final intro page.
	 */
	public interface OnReachedLastPageListener {
		public void onReachedLastPage();
	}
}

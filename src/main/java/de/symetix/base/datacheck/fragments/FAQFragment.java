/*
 * Shows an FAQ page in a WebView under an action bar when a network connection is active. Without
 * a connection it shows a dialog whose OK button pops this fragment's back-stack entry. While the
 * page loads, a horizontal progress dialog follows the load progress, and cancelling that dialog
 * detaches the chrome client and pops the same entry. Both pops use the class string as the
 * back-stack name.
 */
package de.symetix.base.datacheck.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;

public class FAQFragment extends Fragment {
	
	/**
	 * Assigned only when connected; it stays null otherwise.
	 */
	WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tracker.trackPage("/faq", getActivity());
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_faq, container, false);
		ActionBar ab = new ActionBar(v);
		ab.setTitle(getString(R.string.faq));
		ab.setLeftButtonVisibility(View.GONE);
		ab.setTypeface(FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold());
		
		if (isConnected()) {
			mWebView = (WebView) v.findViewById(R.id.webview);
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginsEnabled(false);
			
			mWebView.loadUrl("http://faq-webview.example/op/webview/de/ct/faq/b/");
			
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			attachProgressToWebView();
		} else {
			// Instantiate the dialog with your context
			NoConnectionDialog ncd = new NoConnectionDialog(getActivity());
			// Set the dialog title
			ncd.setTitle(getString(R.string.no_connection));
			// Set the dialog message
			ncd.setMessage(getString(R.string.no_connection_message));
			ncd.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The inclusive flag removes the entry with this name and every entry above
					// it.
					getFragmentManager().popBackStack(FAQFragment.class.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			});
			// Show the dialog
			ncd.show();
		}
		return v;
	}
	
	private void attachProgressToWebView() {

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public static final boolean withProgress = true;
        	
            @Override
            public void onProgressChanged(WebView view, int progress) {
            	// show is called on every progress callback. The bar is reset to 0 and then raised
            	// by the reported value, so it shows that value directly; a report of 40 sets the
            	// bar to 40.
            	progressDialog.show();
                progressDialog.setProgress(0);

                if (FAQFragment.this != null && FAQFragment.this.getActivity() != null) {
					FAQFragment.this.getActivity().setProgress(progress * 1000);
					progressDialog.incrementProgressBy(progress);
					
					// The dialog closes once loading reports 100.
					if (progress == 100 && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
            }
        }); 

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Removing the client stops later callbacks from showing the dialog again.
                mWebView.setWebChromeClient(null);
				if (FAQFragment.this != null && FAQFragment.this.getFragmentManager() != null) {
					FAQFragment.this.getFragmentManager().popBackStack(FAQFragment.class.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
            }
        });
    }
	
	protected boolean isConnected() {
		// Gets the ConnectivityManager object from the system service ConnectivityManager.
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// Gets the active network info
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

		// Reports false when there is no active network.
		return activeNetwork != null ? activeNetwork.isConnected() : false; // Returns boolean (true/false)
	}
	
	/**
	 * AlertDialog's constructor is protected, so this subclass exposes a public one.
	 */
	private class NoConnectionDialog extends AlertDialog {
		public NoConnectionDialog(Context context) {
			super(context);
		}
	}
	

}

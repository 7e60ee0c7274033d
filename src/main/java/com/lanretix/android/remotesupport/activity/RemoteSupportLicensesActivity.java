/*
 * Displays the license page bundled in the app assets inside a full-screen WebView, with the
 * action bar hidden and the back key not set as abort. Links tapped in that page go to other apps
 * through an ACTION_VIEW intent instead of loading in place. onResume and onPause keep the
 * inherited mIsShowLicense and mPaused flags in step with whether this screen is in the
 * foreground.
 */
package com.lanretix.android.remotesupport.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.R;

public class RemoteSupportLicensesActivity extends RemoteSupportControlActivity{
	/**
	 * Log tag context
	 */
	private static final String TAG = "RemoteSupportLicensesActivity";

	/**
	 * BroadcastReceiver
	 */
	BroadcastReceiver mReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.licenses);
		getActionBar().hide();
		setBackKeyAsAbort(false);

		// From Android 10 (Q) on, the root view is padded top and bottom by the combined
		// tappable-element and navigation-bar insets. For example, a 48px navigation bar gives
		// 48px of bottom padding. On older versions no padding is set. Both branches return
		// CONSUMED, so child views receive no insets.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.licenses), (view, insets) -> {
			boolean isMarginRemove = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
			if(isMarginRemove){
				return WindowInsetsCompat.CONSUMED;
			} else {
				Insets systemBars = insets.getInsets( WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
				view.setPadding(0, systemBars.top, 0, systemBars.bottom);
				return WindowInsetsCompat.CONSUMED;
			}
		});

		View view = findViewById(R.id.screenIdTextView);
		if(view != null && view instanceof TextView){
			((TextView)view).setText(getString(R.string.screen_id_licenses));
		}
		setWebView();
	}

	/**
	 * Setup WebView
	 */
	private void setWebView(){
		WebView webView = (WebView)findViewById(R.id.licenses_web);
		// Overview mode with a wide viewport zooms the page out so its width fits the screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page with an empty HTML document, so a blank view is shown
				// instead of the WebView's error page.
				view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String uri){
				Uri webUri = Uri.parse(uri);
				Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
				try{
					startActivity(intent);
				} catch (ActivityNotFoundException e){
					// unable startActivity()
					Log.e(TAG, "startActivity():" + e);
				}
				// Returning true keeps the WebView from navigating. If no app handles the URI, the
				// error is only logged and the license page stays.
				return true;
			}
		});

		String url = "file:///android_asset/license.html";
		Log.i(TAG, "access url:" + url);
		webView.loadUrl(url);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause(){
		// mIsShowLicense is cleared before super.onPause() and set after super.onResume(). mPaused
		// is only written while holding mPausedLock.
		mIsShowLicense = false;

		synchronized (mPausedLock) {
			mPaused = true;
		}

		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();

		mIsShowLicense = true;

		synchronized (mPausedLock) {
			mPaused = false;
		}
	}
}

/*
 * Shows the privacy policy HTML from the app assets in a full-screen WebView, set up like the
 * license screen: action bar hidden, back key not treated as abort, and tapped links opened by
 * another app via ACTION_VIEW. The lifecycle overrides clear the inherited mIsShowPrivacy flag and
 * set mPaused before super.onPause(), and reverse both after super.onResume().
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

public class RemoteSupportPrivacyPolicyActivity extends RemoteSupportControlActivity{
	/**
	 * Log tag context
	 */
	private static final String TAG = "RemoteSupportPrivacyPolicyActivity";

	/**
	 * BroadcastReceiver
	 */
	BroadcastReceiver mReceiver = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy_policy);
		getActionBar().hide();
		setBackKeyAsAbort(false);

		// Padding from the combined tappable-element and navigation-bar insets is applied only on
		// API 29 and later. Earlier versions get none, and the insets are consumed in both cases.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.privacy_policy), (view, insets) -> {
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
			((TextView)view).setText(getString(R.string.screen_id_privacy));
		}
		setWebView();
	}

	/**
	 * Setup WebView
	 */
	private void setWebView(){
		WebView webView = (WebView)findViewById(R.id.privacy_web);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A load error blanks the view with an empty text/html page rather than leaving
				// the WebView's own error page.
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
			// Every link URI is handed to startActivity and the WebView never follows it. When no
			// activity can handle it, only a log line is written.
			return true;
			}
		});
		webView.loadUrl("file:///android_asset/privacy.html");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause(){
		mIsShowPrivacy = false;

		// mPaused is only written inside mPausedLock, here and in onResume.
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

		mIsShowPrivacy = true;

		synchronized (mPausedLock) {
			mPaused = false;
		}
	}
}

/*
 * Opens a pushed URL with an ACTION_VIEW intent after first reporting it to the callback. A
 * new-task flag is added when the context isn't an Activity. Before Jelly Bean, the intent targets
 * the stock browser component. A missing handler or a NullPointerException is logged and not
 * rethrown.
 */
package jp.co.telvezo.oru.peer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UrlPush {
	private static final String TAG = "UrlPush";

	public interface ICallback {
		void onUrlPushed(String url);
	}

	private final boolean mContextIsNotActivity;
	private final Context mContext;
	private final ICallback mCallback;

	public UrlPush(final Context context, final ICallback callback) {
		if (context == null){
			throw new IllegalArgumentException("context must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		mContext = context;
		// Decided once here; only an Activity context can start an activity in its own task.
		mContextIsNotActivity = !(mContext instanceof Activity);
		mCallback = callback;
	}

	void onInitialized(){}
	
	void onStarted(){}
	
	void onUrlPushed(final String url){
		// The callback runs before the launch, so it fires even when opening the URL fails.
		mCallback.onUrlPushed(url);

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (mContextIsNotActivity){
				// Starting an activity from outside an Activity, from a Service or the application
				// context, requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			Uri u = Uri.parse(url);
			intent.setData(u);
			// VERSION.SDK holds the API level as a string; below 16 the intent is pinned to the
			// stock browser.
			if(Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			}
			mContext.startActivity(intent);
		} catch(ActivityNotFoundException noBrowser) {
			Log.e(TAG, "startActivity():" + noBrowser);
		} catch(NullPointerException e) {
			Log.e(TAG, e.toString());
		}
	}

	void onClosed(){}

}

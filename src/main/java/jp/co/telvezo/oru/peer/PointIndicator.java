/*
 * Shows a floating pointer at positions sent by the remote side, switching between a normal and a
 * "good" look, and reports start and stop to an ICallback. Both looks are inflated once in the
 * constructor and handed to a FloatingViewManager, which owns the overlay window.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.util.FloatingViewManager;

public class PointIndicator {

	private final String TAG = "PointIndicator";
	private final FloatingViewManager mFloatingViewManager;
	private final View mGoodView;
	private final View mNormalView;

	private final ICallback mCallback;

	public interface ICallback {
		void onPointIndicatorStarted();
		void onPointIndicatorStopped();
	}

	public PointIndicator(Context context, Handler handler, ICallback callback) {
		if (context == null) {
			throw new NullPointerException("context must be not null.");
		}
		if (handler == null) {
			throw new NullPointerException("handler must be not null.");
		}
		if (callback == null) {
			throw new NullPointerException("callback must be not null.");
		}
		mCallback = callback;

		int alphaPercent = context.getResources().getInteger(R.integer.point_indicator_alpha);
		// The resource value is clamped to 0..256 and divided by 256, so 192 gives an alpha of
		// 0.75 and anything above 256 gives 1.0.
		alphaPercent = Math.max(Math.min(alphaPercent, 256), 0);
		float alpha = (alphaPercent / 256.0f);
		int updateIntervalMs = context.getResources().getInteger(R.integer.point_indicator_update_interval_ms);
		mFloatingViewManager = new FloatingViewManager(context, handler, alpha, updateIntervalMs);

		// On Android 12 and later the manager receives the parameters from generateTransParams
		// before any view is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mFloatingViewManager.setTransParams(FloatingViewManager.generateTransParams());
		}

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNormalView = layoutInflater.inflate(R.layout.point_indicator_normal, null);
		mGoodView = layoutInflater.inflate(R.layout.point_indicator_good, null);
	}

	void onInitialized() {
		Log.i(TAG, "onInitialized");
		// Nothing to do.
	}

	void onStarted() {
		Log.i(TAG, "onStarted");

		// The normal view is set only when start() reports success; the callback fires either way.
		if (mFloatingViewManager.start()) {
			mFloatingViewManager.set(mNormalView);
		}
		mCallback.onPointIndicatorStarted();
	}

	void onShow() {
		Log.i(TAG, "onShow");
		mFloatingViewManager.show();
	}

	void onHide() {
		Log.i(TAG, "onHide");
		mFloatingViewManager.hide();
	}

	void onIndicate(int x, int y) {
		Log.i(TAG, String.format("onIndicate(%d, %d)", x, y));
		// When move fails, the normal view is shown at the point instead, so the pointer comes
		// back with the normal look.
		if (!mFloatingViewManager.move(x, y)) {
			mFloatingViewManager.show(mNormalView, x, y);
		}
	}

	void onChangeToNormal() {
		Log.i(TAG, "onChangeToNormal");
		mFloatingViewManager.show(mNormalView);
	}

	void onChangeToGood() {
		Log.i(TAG, "onChangeToGood");
		mFloatingViewManager.show(mGoodView);
	}

	void onStopped() {
		Log.i(TAG, "onStopped");

		mFloatingViewManager.stop();
		mCallback.onPointIndicatorStopped();
	}

	/**
	 * Unlike onStopped, closing stops the overlay without notifying the callback.
	 */
	void onClosed() {
		Log.i(TAG, "onClosed");
		mFloatingViewManager.stop();
	}
}

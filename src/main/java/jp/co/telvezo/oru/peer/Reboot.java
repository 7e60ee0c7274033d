/*
 * Passes reboot requests to an ICallback, remembers whether the request came while remote control
 * was active, and restarts the device through PowerManager once the other side reports it is
 * ready.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class Reboot {
	private static final String TAG = "Reboot";

	private final ICallback mCallback;
	private final PowerManager mPowerManager;
	private boolean mIsRemoteControlling = false;

	public interface ICallback {
		void onRebootRequested(boolean isRemoteControlling);
		void onReadyToReboot();
	}

	public Reboot(Context context, ICallback callback) {
		if (context == null) {
			throw new IllegalArgumentException("context must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}

		mCallback = callback;
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	void onInitialized() {
		// Can do nothing now.
	}

	void onStarted() {
		// No action needed now.
	}

	void onClosed() {
		// Can do nothing now.
	}


	void onRequested(boolean isRemoteControlling) {
		Log.i(TAG, String.format("Reboot.onRequested(%s)", String.valueOf(isRemoteControlling)));
		// The callback runs before the flag is stored, so isRemoteControlling() called inside it
		// still returns the previous value.
		mCallback.onRebootRequested(isRemoteControlling);
		mIsRemoteControlling = isRemoteControlling;
	}

	void onReadyToReboot() {

		Log.i(TAG, "Reboot.onReadyToReboot()");
		mCallback.onReadyToReboot();

		// The listener is told first because a successful reboot does not return; this call needs
		// the system REBOOT permission.
		mPowerManager.reboot("rebooting");
	}

	public boolean isRemoteControlling() {
		return mIsRemoteControlling;
	}

}

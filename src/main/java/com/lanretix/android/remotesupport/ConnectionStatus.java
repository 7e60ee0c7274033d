/*
 * Tracks a connection's lifecycle as a small state machine: connect attempts, results and
 * disconnects move mStatus between the constants, and each accepted transition reports the old and
 * new value to the callback. Events that do not fit the current state return false and change
 * nothing.
 */
package com.lanretix.android.remotesupport;

public class ConnectionStatus {

	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECT_OK = 2;
	public static final int CONNECT_NG = 3;
	public static final int CONNECT_MORE = 4;
	public static final int RECONNECTING = 5;
	public static final int RECONNECT_OK = 6;
	public static final int RECONNECT_NG = 7;
	public static final int RECONNECT_MORE = 8;
	public static final int DISCONNECTED = 9;

	public interface ICallback {
		public void onConnectionStatusChanged(int oldStatus, int newStatus);
	}

	/**
	 * Starts at NOT_CONNECTED, and only setStatus writes it.
	 */
	private int mStatus = NOT_CONNECTED;
	private final ICallback mCallback;

	public ConnectionStatus(ICallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}

		mCallback = callback;
	}

	/**
	 * Retrying after a failure goes to the MORE states, and after DISCONNECTED the next attempt
	 * counts as a reconnect, e.g. DISCONNECTED moves to RECONNECTING.
	 */
	public boolean notifyConnecting() {
		switch (mStatus) {
		case CONNECT_NG:
			setStatus(CONNECT_MORE);
			return true;
		case DISCONNECTED:
			setStatus(RECONNECTING);
			return true;
		case NOT_CONNECTED:
			setStatus(CONNECTING);
			return true;
		case RECONNECT_NG:
			setStatus(RECONNECT_MORE);
			return true;
		default:
			return false;
		}
	}

	public boolean notifyConnected() {
		return notifyConnectResult(true);
	}

	public boolean notifyDisconnected() {
		// Losing an established link goes to DISCONNECTED; a disconnect during an attempt instead
		// counts as a failed attempt.
		if ((mStatus == CONNECT_OK) || (mStatus == RECONNECT_OK)) {
			setStatus(DISCONNECTED);
			return true;
		}

		return notifyConnectResult(false);
	}

	private boolean notifyConnectResult(boolean isSuccess) {
		switch (mStatus) {
		case RECONNECTING:
		case RECONNECT_MORE:
			setStatus(isSuccess ? RECONNECT_OK : RECONNECT_NG);
			return true;
		case CONNECTING:
		case CONNECT_MORE:
			setStatus(isSuccess ? CONNECT_OK : CONNECT_NG);
			return true;
		case DISCONNECTED:
		case CONNECT_OK:
		default:
			return false;
		}
	}

	private void setStatus(int newStatus) {
		int oldStatus = mStatus;
		mStatus = newStatus;

		mCallback.onConnectionStatusChanged(oldStatus, newStatus);
	}

}

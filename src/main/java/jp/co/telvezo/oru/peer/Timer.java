package jp.co.telvezo.oru.peer;

/**
 * Hands the session timer's visibility and elapsed time to the callback together with the opaque
 * param given at construction.
 */
public class Timer {

	public interface ICallback {
		void onTimerVisibilityChanged(boolean isVisible, Object param);
		void onTimerElapsed(long elapsed, Object param);
	}

	private final ICallback mCallback;
	private final Object mParam;

	public Timer(ICallback callback, Object param) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		mCallback = callback;
		mParam = param;
	}

	void onInitialized() {}

	void onClosed() {}

	void onVisibilityChanged(boolean isVisible) {
		mCallback.onTimerVisibilityChanged(isVisible, mParam);
	}

	/**
	 * The elapsed time is in milliseconds.
	 */
	void onElapsed(long elapsed) {
		mCallback.onTimerElapsed(elapsed, mParam);
	}
}

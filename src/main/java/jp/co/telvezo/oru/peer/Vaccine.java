/*
 * Relays each vaccine request and interruption call straight to the one callback fixed at
 * construction, which must not be null. onInitialized and onClosed do nothing.
 */
package jp.co.telvezo.oru.peer;

/**
 * Forwards the operator's vaccine requests and interruptions to the callback.
 */
public class Vaccine {

	public interface ICallback {
		void onVaccineRequested();
		void onVaccineInterrupted();
	}

	private final ICallback mCallback;

	public Vaccine(ICallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		mCallback = callback;
	}

	void onInitialized() {}

	void onClosed() {}

	void onRequested() {
		mCallback.onVaccineRequested();
	}

	void onInterrupted() {
		mCallback.onVaccineInterrupted();
	}
}

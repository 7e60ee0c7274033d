/*
 * Relays escalation requests to the callback together with the constructor's param. A start
 * request string is parsed with EscalationRequest.Parse first; abort is forwarded unchanged.
 * onInitialized and onClosed do nothing.
 */
package jp.co.telvezo.oru.peer;

import android.util.Log;

@SuppressWarnings("RedundantThrows")
public class Escalation {
    public interface ICallback {
        void onEscalationStartRequested(EscalationRequest request, Object param);
        void onEscalationAbortRequested(Object param);
    }

    private static final String TAG = "Escalation";

    private final ICallback mCallback;
    private final Object mParam;

    public Escalation(ICallback callback, Object param) {
        if (callback == null) throw new IllegalArgumentException("callback is null.");
        mCallback = callback;
        mParam = param;
    }

    /* package */void onInitialized() {}

    /* package */ void onClosed() {}

    /* package */void onStartRequested(String request) {
        // An IllegalArgumentException from the parse or from the callback is logged, and the
        // request is dropped without rethrowing.
        try {
            final EscalationRequest escalationRequest = EscalationRequest.Parse(request);

            mCallback.onEscalationStartRequested(escalationRequest, mParam);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    /* package */void onAbortRequested() {
        mCallback.onEscalationAbortRequested(mParam);
    }
}

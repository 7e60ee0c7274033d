/*
 * Requests a reservation through the web API retry loop and reports the ReserveResult to
 * ICallback. A non-null result counts as success. A null result retries after the interval until
 * the retry count runs out, since doRequestAborting always lets the loop continue. On abort, the
 * latest result, possibly null, goes to onAborted.
 */
package com.lanretix.android.remotesupport.task;

import com.lanretix.android.remotesupport.webapi.Client;
import com.lanretix.android.remotesupport.ReserveResult;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

public class ReserveTask extends WebApiClientTask {

    public interface ICallback {
        void onSucceeded(ReserveResult result);

        void onFailed();

        void onAborted(ReserveResult result);
    }

    private final ICallback mCallback;
    private ReserveResult mResult = null;

    public ReserveTask(ServerConfig serverConfig, Config config, String id, ICallback callback)
            throws IllegalArgumentException {
        super(serverConfig, config, id);
        if (null == callback) {
            throw new IllegalArgumentException("callback is null");
        }
        mCallback = callback;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createReserveRequest();
    }

    @Override
    protected boolean requestSucceeded() {
        return (mResult != null);
    }

    @Override
    protected void doRequest() {
        mResult = mClient.reserveOrNull(mRequest);
    }

    @Override
    protected boolean doRequestAborting() {
        mResult = mClient.reserveOrNull(mRequest);
        return true;
    }

    @Override
    protected void onSucceeded() {
        mCallback.onSucceeded(mResult);
    }

    @Override
    protected void onFailed() {
        mCallback.onFailed();
    }

    @Override
    protected void onAborted() {
        mCallback.onAborted(mResult);
    }

}

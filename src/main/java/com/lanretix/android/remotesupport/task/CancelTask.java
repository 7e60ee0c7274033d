/*
 * Sends a cancel request for the given cookie through the shared web API retry loop.
 * doRequestAborting always returns false, so the loop stops after the first attempt with the
 * failed outcome. All three outcome handlers are empty, so the result in mResult is not reported
 * out.
 */
package com.lanretix.android.remotesupport.task;

import com.lanretix.android.remotesupport.webapi.Client;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

public class CancelTask extends WebApiClientTask {

    private final String mCookie;

    /**
     * Set by each cancel call; stays false until one reports success.
     */
    private boolean mResult = false;

    public CancelTask(ServerConfig serverConfig, Config config, String id, String cookie) 
            throws IllegalArgumentException {
        super(serverConfig, config, id);
        if (null == cookie) {
            throw new IllegalArgumentException("cookie is null");
        }
        mCookie = cookie;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createCancelRequest(mCookie);
    }

    @Override
    protected boolean requestSucceeded() {
        return mResult;
    }

    @Override
    protected void doRequest() {
        mResult = mClient.cancelOrFalse(mRequest);
    }

    @Override
    protected boolean doRequestAborting() {
        // cancel is best effort basis. may fail, but should not retry.
        mResult = mClient.cancelOrFalse(mRequest);
        return false;
    }

    @Override
    protected void onSucceeded() {
    }

    @Override
    protected void onFailed() {
    }

    @Override
    protected void onAborted() {
    }

}

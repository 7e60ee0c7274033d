/*
 * Resolves the operator endpoint for a cookie through the web API retry loop and hands it to
 * ICallback. A non-null endpoint is success. A null result, or any HTTP error other than the one
 * stopping case, retries after the interval. A 400 response whose text carries error code 3000
 * ends the loop at once with onFailed.
 */
package com.lanretix.android.remotesupport.task;

import com.lanretix.android.remotesupport.webapi.Client;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class ResolveTask extends WebApiClientTask {

    public interface ICallback {
        void onSucceeded(OperatorEndPoint endpoint);

        void onFailed();

        void onAborted(OperatorEndPoint endpoint);
    }

    private final ICallback mCallback;
    private final String mCookie;

    /**
     * Stays null until a resolve call returns an endpoint. An HTTP error skips the assignment and
     * leaves the earlier value.
     */
    private OperatorEndPoint mResult = null;

    public ResolveTask(ServerConfig serverConfig, Config config, String cookie, String id,
            ICallback callback) throws IllegalArgumentException {
        super(serverConfig, config, id);
        if (null == cookie) {
            throw new IllegalArgumentException("cookie is null");
        }
        if (null == callback) {
            throw new IllegalArgumentException("callback is null");
        }
        mCookie = cookie;
        mCallback = callback;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createResolveRequest(mCookie);
    }

    @Override
    protected boolean requestSucceeded() {
        return (mResult != null);
    }

    @Override
    protected void doRequest() {
        try {
            mResult = mClient.resolveOrNull(mRequest);
        } catch (HttpResponseException e) {
        }
    }

    @Override
    protected boolean doRequestAborting() {
        // Returning false stops tryTask with the failed outcome. Returning true lets it check for
        // abort and success, then retry.
        try {
            mResult = mClient.resolveOrNull(mRequest);
        } catch (HttpResponseException e) {
            String errorcode = "X-Optimal-Remote-Error-Code: 3000";
            // Both conditions must hold: status 400, and the code-3000 header text inside the
            // exception's string form. Any other HTTP error falls through to a retry.
            if (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST && e.toString().indexOf(errorcode) != -1) {
                logv("doRequestAborting catch X-Optimal-Remote-Error-Code:3000");
                return false;
            }
            logv("doRequestAborting catch X-Optimal-Remote-Erroor-Code: not 3000!");
        }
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

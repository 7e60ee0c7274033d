/*
 * Starts an SMS support session for an SMS uid through the web API retry loop and reports the
 * operator endpoint to ICallback. A non-null endpoint is success, and a null result or most HTTP
 * errors retry. A 400 response carrying error code 3000, 3002 or 3900 stops the loop at once with
 * the failed callback. The endpoint from the latest call, possibly null, goes to the aborted
 * callback.
 */
package com.lanretix.android.remotesupport.task;

import com.lanretix.android.remotesupport.webapi.Client;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class SmsSupportStartTask extends WebApiClientTask {

    public interface ICallback {
        void onSmsSupportStartSucceeded(OperatorEndPoint endpoint);

        void onSmsSupportStartFailed();

        void onSmsSupportStartAborted(OperatorEndPoint endpoint);
    }

    private final ICallback mCallback;
    private final String mSmsUid;

    private OperatorEndPoint mResult = null;

    /**
     * Codes read from the server's error-code header. 3100 has no stop case below, so it retries
     * like any unlisted code.
     */
    private static final int ERROR_SUPPORT_REQUEST_FIND = 3000;
    private static final int ERROR_SUPPORT_REQUEST_OTHER_SERVICE = 3002;
    private static final int ERROR_OPERATOR_READY = 3100;
    private static final int ERROR_SMS_SUPPORT_FIND = 3900;

    public SmsSupportStartTask(ServerConfig serverConfig, Config config, String smsUid, String id,
            ICallback callback) throws IllegalArgumentException {
        super(serverConfig, config, id);
        if (null == smsUid) {
            throw new IllegalArgumentException("smsUid is null");
        }
        if (null == callback) {
            throw new IllegalArgumentException("callback is null");
        }
        mSmsUid = smsUid;
        mCallback = callback;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createSMSSupportStartRequest(mSmsUid);
    }

    @Override
    protected boolean requestSucceeded() {
        return (mResult != null);
    }

    @Override
    protected void doRequest() {
        // HTTP errors are dropped here and mResult keeps its earlier value.
        try {
            mResult = mClient.smssupportstartOrNull(mRequest);
        } catch (HttpResponseException e) {
        }
    }

    @Override
    protected boolean doRequestAborting() {
        try {
            mResult = mClient.smssupportstartOrNull(mRequest);
        } catch (HttpResponseException e) {
            String errorcode = "X-Optimal-Remote-Error-Code: ";

            // The prefix must appear in the exception's string form of a 400 response; a 400
            // without it, or any other status, takes the else branch and retries.
            if (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST && e.toString().indexOf(errorcode) != -1) {
                // Strips everything up to and including the header prefix, leaving the code. For
                // text that ends in the prefix followed by 3002, this yields "3002". The remainder
                // must be a bare integer, or parseInt throws NumberFormatException, which this
                // method does not catch.
                String num = e.toString().replaceAll(".*" + errorcode, "");
                int code = Integer.parseInt(num);
                if ((code == ERROR_SUPPORT_REQUEST_FIND)
                        || (code == ERROR_SUPPORT_REQUEST_OTHER_SERVICE)
                        || (code == ERROR_SMS_SUPPORT_FIND)) {
                    logv("doRequestAborting catch X-Optimal-Remote-Error-Code:" + code);
                    return false;
                }
                logv("doRequestAborting catch X-Optimal-Remote-Error-Code: not 3000|3002|3900! :"
                        + code);
            } else {
                logv("doRequestAborting catch Unexpected Error!: " + e.toString());
            }
        }
        // Also reached after a normal response, whether the endpoint is null or not.
        return true;
    }

    @Override
    protected void onSucceeded() {
        mCallback.onSmsSupportStartSucceeded(mResult);
    }

    @Override
    protected void onFailed() {
        mCallback.onSmsSupportStartFailed();
    }

    @Override
    protected void onAborted() {
        mCallback.onSmsSupportStartAborted(mResult);
    }

}

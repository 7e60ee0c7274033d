/*
 * Drives a web API request with retries, abort and pause, and leaves the request itself and the
 * outcome handling to subclasses. run calls tryTask, which waits the initial delay and then, for
 * each attempt, builds a request and runs doRequestAborting. After each attempt it checks for
 * abort, then for success, then waits the retry interval. mRequest is shared with abort(): it is
 * set and cleared under mRequestLock so abortImpl can cancel an in-flight request from another
 * thread. run then calls one of onSucceeded, onFailed or onAborted on the task's thread.
 */
package com.lanretix.android.remotesupport.task;

import com.lanretix.android.remotesupport.webapi.Client;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

public abstract class WebApiClientTask extends BaseTask {

    protected final Object mRequestLock = new Object();
    protected final Client mClient;
    protected Client.Request mRequest = null;

    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;

    public WebApiClientTask(ServerConfig serverConfig, Config config, String id) {
        super(config);
        if (null == serverConfig) {
            throw new IllegalArgumentException("serverConfig is null");
        }
        mClient = new Client(serverConfig, id);
    }

    @Override
    public void run() {
        int result = tryTask();
        switch (result) {
            case RESULT_SUCCEEDED:
                onSucceeded();
                break;
            case RESULT_FAILED:
                onFailed();
                break;
            case RESULT_ABORTED:
                onAborted();
                break;
            default:
                throw new InternalError(String.format("doTask() returned unexpected value(%d).",
                        result));
        }
    }

    @Override
    protected void abortImpl() {
        // Runs inside abort() while mStatusLock is held, so the lock order is mStatusLock then
        // mRequestLock. tryTask never holds both locks at once.
        synchronized (mRequestLock) {
            if (null != mRequest) {
                mRequest.abort();
            }
        }
    }

    private int tryTask() {
        if (waitForAbort(mConfig.getWaitMsForAbort())) {
            logv("canceled by user while waiting abort or pause.");
            return RESULT_ABORTED;
        }

        for (int tries = 1; shouldContinueTask(tries); ++tries) {
            synchronized (mRequestLock) {
                mRequest = createRequest();
            }
            logv(String.format("doRequestAborting (%d times)..", tries));
            // A false return ends all attempts with the failed outcome, even if retries remain.
            if (!doRequestAborting()) {
                logv("doRequestAborting done. exit.");
                return RESULT_FAILED;
            }
            logv("doRequestAborting done.");
            synchronized (mRequestLock) {
                mRequest = null;
            }
            // Abort is checked before success, so an abort that arrived during the request wins
            // even over a good response.
            if (hasAbortRequested()) {
                logv("canceled by user after responsed.");
                return RESULT_ABORTED;
            }
            if (requestSucceeded()) {
                return RESULT_SUCCEEDED;
            }
            // A resume ends the interval early and starts the next attempt.
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                logv("canceled by user after reponsed on failed.");
                return RESULT_ABORTED;
            }
        }
        // Reached only when shouldContinueTask stops the loop, which never happens with a retry
        // count of 0.
        return RESULT_FAILED;
    }

    protected abstract Client.Request createRequest();

    protected abstract boolean requestSucceeded();

    protected abstract void doRequest();

    protected abstract boolean doRequestAborting();

    protected abstract void onSucceeded();

    protected abstract void onFailed();

    protected abstract void onAborted();

}

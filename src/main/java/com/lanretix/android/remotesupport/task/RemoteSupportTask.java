/*
 * Runs a remote-support session through a native task object, reconnects on retryable statuses,
 * and reports each stage through ICallback. run waits the configured delay, then doTask loops over
 * attempts. Each attempt in runOnce constructs a native object, polls its progress and status with
 * a 1 ms abortable wait between polls, and destructs it in a finally block. An abort from another
 * thread ends the polling by closing the native object, and mAborted then turns the final
 * non-retryable status into the aborted outcome. onStarted and onStopped bracket every run, with
 * at most one outcome callback between them.
 */
package com.lanretix.android.remotesupport.task;

import android.os.Looper;
import android.util.Log;

import com.lanretix.android.remotesupport.OruStatus;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import jp.co.telvezo.oru.NativeRemoteTask;

public class RemoteSupportTask extends BaseTask {
    /**
     * Holds the same object passed to super, and shadows the inherited mConfig.
     */
    private final Config mConfig;
    private final OperatorEndPoint mEndPoint;
    private final ICallback mCallback;
    private final String mRootPem;

    /**
     * Id from the latest successful construct; 0 until the first one.
     */
    private long mObjectId = 0;
    /**
     * Attempt counter shared by doTask and runOnce. runOnce resets it to 1 once a session opens,
     * which gives later reconnects a fresh retry budget.
     */
    private int mTries = 1;

    /**
     * Set when an abort ended the polling. doTask uses it to tell an abort apart from a fatal
     * status.
     */
    private boolean mAborted = false;
    private boolean mHasClosed = false;
    /**
     * volatile because close() may read it on another thread while runOnce writes it.
     */
    private volatile boolean mDestructed = false;

    private static final String TAG = "RemoteSupportTask";
    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;
    private static final int RESULT_FATAL_ERROR_OCCURED = 3;

    public interface ICallback {
        void onStarted(RemoteSupportTask task);

        void onStopped(RemoteSupportTask task);

        void onConnecting(RemoteSupportTask task, int tries);

        void onDisconnected(RemoteSupportTask task, int tries);

        void onPeerSetup(RemoteSupportTask task, long objectId);

        void onSessionOpened(RemoteSupportTask task, long objectId);

        void onIdle(RemoteSupportTask task, long objectId);

        void onSessionClosed(RemoteSupportTask task, long objectId);

        void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId);

        void onAborted(RemoteSupportTask task);

        void onFailed(RemoteSupportTask task);

        void onFatalErrorOccured(RemoteSupportTask task);
    }

    public RemoteSupportTask(Config config, OperatorEndPoint endPoint, String rootPem,
            ICallback callback) {
        super(config);
        if (null == endPoint) {
            throw new IllegalArgumentException("endPoint is null.");
        }
        if (null == rootPem) {
            throw new IllegalArgumentException("rootPem is null.");
        }
        if (null == callback) {
            throw new IllegalArgumentException("callback is null.");
        }
        mConfig = config;
        mEndPoint = endPoint;
        mRootPem = rootPem;
        mCallback = callback;
    }

    public long getObjectId() {
        return mObjectId;
    }

    @Override
    public void run() {
        // Looper.prepare throws if the calling thread already has a Looper, so run needs a thread
        // that has none.
        Looper.prepare();
        mCallback.onStarted(this);
        try {
            // An abort during the initial delay skips the session entirely. A resume ends the
            // delay early and starts it.
            if (waitForAbort(mConfig.getWaitMsForAbort())) {
                Log.i(TAG, "canceled by user while waiting abort or pause.");
                mCallback.onAborted(this);
                return;
            }
            int result = doTask();
            switch (result) {
                case RESULT_SUCCEEDED:
                    Log.i(TAG, "connection disconnected successfully.");
                    mCallback.onSessionClosedSuccessfully(this, mObjectId);
                    return;
                case RESULT_FAILED:
                    Log.w(TAG, "retry failed.");
                    mCallback.onFailed(this);
                    return;
                case RESULT_ABORTED:
                    Log.i(TAG, "auto retry canceld by user.");
                    mCallback.onAborted(this);
                    return;
                case RESULT_FATAL_ERROR_OCCURED:
                    mCallback.onFatalErrorOccured(this);
                    return;
            }
            // Reached only if doTask returns a value the switch does not handle; onStopped still
            // runs through finally.
            throw new InternalError(String.format("unexpected value returned(%d)", result));
        } finally {
            mCallback.onStopped(this);
        }
    }

    public boolean hasClosed() {
        return mHasClosed;
    }

    public boolean close() {
        // Before the first construct mObjectId is 0, and 0 is then passed to the native close. So
        // is 0 between attempts and after the task has ended, when the object is destructed.
        return close(mDestructed ? 0 : mObjectId);
    }

    private int doTask() {
        // mTries is a field, so after a session that opened and then dropped, the increment here
        // continues counting from 2.
        for (mTries = 1; shouldContinueTask(mTries); mTries++) {
            mCallback.onConnecting(this, mTries);

            int reason = runOnce();
            if (OruStatus.FULL_DUPLEX_OK == reason) {
                return RESULT_SUCCEEDED;
            }
            // For a status that is not retryable, mAborted decides between the aborted and the
            // fatal outcome.
            if (!OruStatus.shouldRetry(reason)) {
                if (mAborted) {
                    return RESULT_ABORTED;
                }
                return RESULT_FATAL_ERROR_OCCURED;
            }
            mCallback.onDisconnected(this, mTries);
            // Waits between attempts. An abort gives the aborted outcome; a timeout or a resume
            // moves on to the next attempt.
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                return RESULT_ABORTED;
            }
        }
        return RESULT_FAILED;
    }

    private int runOnce() {
        long objectId = NativeRemoteTask.construct(mEndPoint.getAddress(),
                mEndPoint.getPortNumber(), mEndPoint.getUsesRelay(), mEndPoint.getSessionId(),
                mRootPem);
        // A failed construct gives doTask the status 0, which OruStatus.shouldRetry then judges
        // like any other status.
        if (0 == objectId) {
            Log.e(TAG, "NativeRemoteTask.construct() failed.");
            return 0;
        }
        mObjectId = objectId;
        mDestructed = false;

        int lastStatus = 0;
        int status;
        try {
            mCallback.onPeerSetup(this, objectId);
            while (true) {
                int progress = NativeRemoteTask.progress(objectId);
                status = NativeRemoteTask.getStatus(objectId);

                // Nonzero progress means the native session has ended. Zero means it is still
                // running and polling continues.
                if (0 != progress) {
                    // Reports closed when the previous poll saw FULL_DUPLEX_OK or this poll sees
                    // FULL_DUPLEX_NG.
                    if (sessionClosed(lastStatus, status)) {
                        mCallback.onSessionClosed(this, objectId);
                    }
                    break;
                } else {
                    if (sessionOpend(lastStatus, status)) {
                        mTries = 1; // reset count because connection established.
                        mCallback.onSessionOpened(this, objectId);
                    }
                    // The 1 ms wait both paces the polling and checks for abort. While paused, the
                    // thread blocks here until resume or abort, and the native object stays alive.
                    if(waitForAbort(1)) {
                        mAborted = true;
                        // mDestructed is still false at this point, so close() passes the live
                        // objectId. The loop then breaks with the status read in this poll.
                        close();
                        break;
                    } else {
                        mCallback.onIdle(this, objectId);
                    }
                }
                lastStatus = status;
            } // end of loop
        } finally {
            // Runs after every successful construct, even if a callback throws. mObjectId still
            // holds the destroyed id afterwards; close() no longer passes it on.
            NativeRemoteTask.destruct(objectId);
            mDestructed = true;
        }

        Log.i(TAG, String.format("remote task done. last status = %d", status));
        return status;
    }

    /**
     * mHasClosed is set before the native call, so it is true even when the close fails.
     */
    private boolean close(long objectId) {
        mHasClosed = true;
        int rc = NativeRemoteTask.close(objectId);
        if (0 != rc) {
            Log.e(TAG, String.format("NativeRemoteTask.close() failed(%d).", rc));
            return false;
        }
        return true;
    }

    private boolean sessionClosed(int lastStatus, int status) {
        return ((OruStatus.FULL_DUPLEX_OK == lastStatus) || (OruStatus.FULL_DUPLEX_NG == status));
    }

    private boolean sessionOpend(int lastStatus, int status) {
        // opened means that the status has just changed to 810.
        return ((lastStatus != status) && (OruStatus.FULL_DUPLEX == status));
    }
}

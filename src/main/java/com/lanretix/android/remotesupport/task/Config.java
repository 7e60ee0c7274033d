/*
 * Holds the three retry and timing settings shared by the tasks, and rejects negative values at
 * construction. A retry count of 0 means no limit in BaseTask.shouldContinueTask. waitMsForAbort
 * is the delay before the first attempt, during which abort or pause take effect.
 */
package com.lanretix.android.remotesupport.task;

public class Config {
    private final int mRetryCount;
    private final long mRetryIntervalMs;
    private final long mWaitMsForAbort;

    public Config(int retryCount, long retryIntervalMs, long waitMsForAbort)
            throws IllegalArgumentException {
        if (retryCount < 0) {
            throw new IllegalArgumentException("retryCount < 0.");
        }
        if (retryIntervalMs < 0) {
            throw new IllegalArgumentException("retryIntervalMs < 0.");
        }
        if (waitMsForAbort < 0) {
            throw new IllegalArgumentException("waitMsForAbort < 0.");
        }
        mRetryCount = retryCount;
        mRetryIntervalMs = retryIntervalMs;
        mWaitMsForAbort = waitMsForAbort;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public long getRetryIntervalMs() {
        return mRetryIntervalMs;
    }

    public long getWaitMsForAbort() {
        return mWaitMsForAbort;
    }
}

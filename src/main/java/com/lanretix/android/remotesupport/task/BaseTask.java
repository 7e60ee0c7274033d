/*
 * Provides a Runnable base whose abort and pause state can be changed from other threads while the
 * task's own thread blocks in waitForAbort between steps. The state is guarded by one lock. abort,
 * pause and resume each flip a flag under mStatusLock and notify all waiters, so a blocked
 * waitForAbort wakes and re-reads the flags. abort runs the subclass hook abortImpl while still
 * holding the lock. Abort is final: once it is set, pause and resume refuse. shouldContinueTask
 * turns the retry count from Config into a loop condition for subclasses.
 */
package com.lanretix.android.remotesupport.task;

import android.util.Log;

public abstract class BaseTask implements Runnable {

    private final Object mStatusLock = new Object();
    private boolean mAbortRequested = false;
    private boolean mPaused = false;

    private static final String TAG = "BaseTask";

    protected final Config mConfig;

    public BaseTask(Config config) {
        if (null == config) {
            throw new IllegalArgumentException("config is null.");
        }
        mConfig = config;
    }

    /**
     * Returns true only for the first call. The flag is set before abortImpl runs, so both the
     * hook and any woken waiter see the aborted state.
     */
    public boolean abort() {
        logv("abort..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("abort -> already aborted.");
                return false; // already canceled.
            }
            logv("abort -> ok.");
            mAbortRequested = true;
            // cancel current task.
            abortImpl();
            mStatusLock.notifyAll();
        }
        return true;
    }

    // this method may be called from another thread, and content may be called
    // at middle of execution.
    protected void abortImpl() {
    }

    /**
     * Returns false when the task is already aborted or already paused. Otherwise it wakes waiters
     * so a timed wait switches to an unlimited one.
     */
    public boolean pause() {
        logv("pause..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("pause -> aborted.");
                return false; // already canceled.
            }
            if (mPaused) {
                logv("pause -> already paused.");
                return false; // already paused.
            }
            logv("pause -> ok.");
            mPaused = true;
            mStatusLock.notifyAll();
        }
        return true;
    }

    /**
     * Returns false when the task is aborted or not paused. Otherwise the notify makes a paused
     * waitForAbort return false.
     */
    public boolean resume() {
        logv("resume..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("resume -> aborted.");
                return false; // already canceled.
            }
            if (!mPaused) {
                logv("resume -> already running.");
                return false; // already running.
            }
            logv("resume -> ok.");
            mPaused = false;
            mStatusLock.notifyAll();
        }
        return true;
    }

    /**
     * Returns true if abort is requested before the wait ends. Returns false when the time runs
     * out or when resume lifts a pause. While paused, the wait has no limit whatever
     * timeoutInMillis says, so a paused task stays blocked until resume or abort.
     */
    protected boolean waitForAbort(long timeoutInMillis) {
        long timeLeft = timeoutInMillis;
        synchronized (mStatusLock) {
            // The 0 < timeLeft guard keeps wait(0) from blocking without limit. An abort that came
            // before this call, even while paused, returns at once: no notify would wake the wait.
            while (!mAbortRequested && (mPaused || (0 < timeLeft))) {
                long wStart = System.currentTimeMillis();
                try {
                    if ( mPaused ) {
                        mStatusLock.wait();
                    } else {
                        mStatusLock.wait(timeLeft);
                    }
                    if (mAbortRequested) {
                        return true;
                    }
                    // A wake that leaves the task unpaused, from timeout or resume, ends the wait
                    // with false at once. Any remaining time is not used.
                    if(! mPaused) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, e.toString());
                }
                // Reached only after an interrupt, or after a wake that found the task still
                // paused; the paused case skips the deduction. Example: with a 1000 ms timeout and
                // an interrupt after 300 ms, timeLeft becomes 700 and waiting resumes.
                if ( ! mPaused ) {
                    long wEnd = System.currentTimeMillis();
                    timeLeft -= (wEnd - wStart);
                    Log.i(TAG,String.format("wait time to left: %d [ms]", timeLeft));
                }
            }
            return mAbortRequested;
        }
    }

    protected boolean hasAbortRequested() {
        synchronized (mStatusLock) {
            return mAbortRequested;
        }
    }

    /**
     * A retry count of 0 never ends the attempts by count. Otherwise tries runs from 1 to the
     * count inclusive, so a count of 3 allows attempts 1, 2 and 3.
     */
    protected boolean shouldContinueTask(int tries) {
        if (0 == mConfig.getRetryCount()) {
            return true;
        }
        return (tries <= mConfig.getRetryCount());
    }

    protected void logv(String message) {
        Log.i(TAG, String.format("%s %s", this.getClass().getSimpleName(), message));
    }

}

/*
 * Keeps one exclusive active function (remote control, desktop paint or point indicator) plus an
 * independent flag for command use, and reports changes to a callback. Starting a function
 * replaces whichever one is active, and finishing only works for the active one. Each accepted
 * change first sends the combined state through onFunctionStatusChanged and then the specific
 * old/new pair. File transfer events bypass this state and are forwarded as they are.
 */
package com.lanretix.android.remotesupport;

public class FunctionStatus {
    public static final int FILE_TRANSFER = 4;
    
    public static final int FILE_TRANSFER_FINISHED = 5;
    
    public static final int FILE_TRANSFER_CANCELED = 6;
    
    public static final int NONE = 0;
    
    public static final int REMOTE_CONTROL = 1;
    
    public static final int DESKTOP_PAINT = 2;
    
    public static final int POINT_INDICATOR = 3;

    public interface ICallback {

        public void onExclusiveStatusChanged(int oldStatus, int newStatus);
        public void onCommandStatusChanged(boolean oldUsingCommand, boolean newUsingCommand);
        public void onFunctionStatusChanged(int status, boolean usingCommand);
        public void onFileTransferStatusChanged(int status);
    }
    
    /**
     * Set by setStatus to the value mStatus held before the change.
     */
    private int mPreviousStatus = NONE;
    private int mStatus = NONE;
    private boolean mIsUsingCommand = false;

    private final ICallback mCallback;

    public FunctionStatus(ICallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }

        mCallback = callback;
        // Reports the initial state NONE with no command during construction, so the callback must
        // be ready before it is passed in.
        notifyStatusChanged();
    }

    public boolean notifyRemoteControlStarted() {
        return notifyStarted(REMOTE_CONTROL);
    }

    public boolean notifyRemoteControlFinished() {
        return notifyFinished(REMOTE_CONTROL);
    }

    public boolean notifyDesktopPaintStarted() {
        return notifyStarted(DESKTOP_PAINT);
    }

    public boolean notifyDesktopPaintFinished() {
        return notifyFinished(DESKTOP_PAINT);
    }

    public boolean notifyPointIndicatorStarted() {
        return notifyStarted(POINT_INDICATOR);
    }

    public boolean notifyPointIndicatorFinished() {
        return notifyFinished(POINT_INDICATOR);
    }

    public boolean notifyCommandStarted() {
        return notifyCommandStatusChanged(true);
    }

    public boolean notifyCommandFinished() {
        return notifyCommandStatusChanged(false);
    }

    /**
     * Resets silently: no callback fires, and the command flag and previous status are left as
     * they are.
     */
    public void clear() {
        mStatus = NONE;
    }

    private boolean notifyStarted(int status) {
        // Switches even from another active function, e.g. REMOTE_CONTROL to DESKTOP_PAINT reports
        // (1, 2); repeating the current one returns false.
        if (mStatus != status) {
            setStatus(status);
            return true;
        }

        return false;
    }

    private boolean notifyCommandStatusChanged(boolean isUsingCommand) {
        boolean oldIsUsingCommand = mIsUsingCommand;
        
        if (oldIsUsingCommand != isUsingCommand) {
            mIsUsingCommand = isUsingCommand;
            // The combined report goes out before onCommandStatusChanged, the same order that
            // setStatus uses.
            notifyStatusChanged();
            mCallback.onCommandStatusChanged(oldIsUsingCommand, mIsUsingCommand);

            return true;
        }
        
        return false;
    }

    private boolean notifyFinished(int status) {
        // Finishing a function that is not active, such as finishing paint during remote control,
        // returns false and changes nothing.
        if (mStatus == status) {
            setStatus(NONE);
            return true;
        }

        return false;
    }

    private void setStatus(int newStatus) {
        mPreviousStatus = mStatus;
        mStatus = newStatus;

        if(mPreviousStatus != mStatus){
            notifyStatusChanged();
            mCallback.onExclusiveStatusChanged(mPreviousStatus, mStatus);
        }
        
    }
    
    private void notifyStatusChanged()
    {
        mCallback.onFunctionStatusChanged(mStatus, mIsUsingCommand);
    }

    public void notifyFileTransferStarted() {
        notifyFileTransferStatusChanged(FILE_TRANSFER);
    }

    public void notifyFileTransferFinished() {
        notifyFileTransferStatusChanged(FILE_TRANSFER_FINISHED);
    }

    public void notifyFileTransferCanceled() {
        notifyFileTransferStatusChanged(FILE_TRANSFER_CANCELED);
    }
    
    private void notifyFileTransferStatusChanged(int fileTransferStatus){
        mCallback.onFileTransferStatusChanged(fileTransferStatus);
    }

}

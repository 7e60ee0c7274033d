/*
 * Shows one status-bar notification for a file transfer and rebuilds it on each event. Callers set
 * the file size, block size and a state string, then call notifyFileTransferEvent. The block size
 * is added to a running total, and the state string, matched against string resources, picks a
 * progress layout for a started transfer or a plain ticker for a stopped or other state. The last
 * two cases also reset the running totals and sizes, so the next transfer starts from zero.
 */
package com.lanretix.android.remotesupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanretix.android.remotesupport.util.Duration;

public class FileTransferNotification {

    private final String TAG = "FileTransferNotification";

    /**
     * A string resource ID reused as the notification ID, so each notify replaces the same entry
     * and cancel removes it.
     */
    private final int mNotifyID = R.string.notify_id_file_transfer;

    private Notification mNotification;

    private final Context mContext;

    private final NotificationManager mManager;

    private boolean mTimerVisible = false;

    private final Duration mDuration = new Duration();

    private String mStateDesc = null;

    private int mFileSize = 0;

    private int mBlockSize = 0;

    private NotificationItem mItem;

    private final Intent mIntent;

    private final PendingIntent mContentIntent;

    public FileTransferNotification( Context context) {
        mContext = context;
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        mItem = new NotificationItem();

        mIntent = IntentFactory.createResumeIntent(context);
        mContentIntent = PendingIntent.getActivity(context, 0, mIntent, mIntent.getFlags() | PendingIntent.FLAG_IMMUTABLE);
    }

    public void setStatus(String status) {
        mStateDesc = status;
    }

    public void cancel() {
        mManager.cancel(mNotifyID);
    }

    private String getStateDescription() {
        if (mStateDesc == null) {
            return "";
        }

        return mStateDesc;
    }

    /**
     * Formats total hours, minutes and seconds from mDuration with a resource format string, or
     * returns an empty string while mTimerVisible is false.
     */
    private String getTimerDescription() {
        if (mTimerVisible) {
            return String.format(mContext.getString(R.string.timer_description_format), mDuration.getTotalHours(), mDuration.getMinutes(), mDuration.getSeconds());
        } else {
            return "";
        }
    }

    public void notifyFileTransferEvent(String curState) {


        createFileTransferNotification(curState);
    }

    private void createFileTransferNotification(String curState){
        // Runs before the branch below, so the final event's block size is counted before the
        // totals are cleared.
        mItem.addItem(getmBlockSize(), getmFileSize());

        String description = getStateDescription();
        Log.i(TAG,"getStateDescription" + description);
        // An exact match against the localized resource string; any other text, including a null
        // state that becomes empty, falls to the last branch.
        if(description.equals(mContext.getString(R.string.notify_file_transfer_started))){
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);

            contentView.setImageViewResource(R.id.appIcon, R.drawable.file_received);
            contentView.setTextViewText(R.id.title, description);
            // The bar's maximum is the current file size, not the summed total kept in mItem.
            contentView.setProgressBar(R.id.progress_bar, getmFileSize(), mItem.mTotalCurrent, false);
            contentView.setTextViewText(R.id.progress_text, getDownloadingText(getmFileSize(), mItem.mTotalCurrent));
            mNotification = new Notification();
            mNotification.contentView = contentView;
            mNotification.icon = R.drawable.file_received;
            mNotification.tickerText = getStateDescription();

            // Marked ongoing, so the user cannot swipe it away while the transfer runs.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.number = -1;

            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
            mNotification.contentIntent = contentIntent;
        }else if(description.equals(mContext.getString(R.string.notify_file_transfer_stopped))){
            mNotification = new Notification();
            mNotification.icon = R.drawable.file_receive_complete;
            updateAndNotify();
            mItem.clear();
            setmFileSize(0);
            setmBlockSize(0);
        }else{
            mNotification = new Notification();
            mNotification.icon = R.drawable.file_receive_cancel;
            updateAndNotify();
            mItem.clear();
            setmFileSize(0);
            setmBlockSize(0);
        }

        mManager.notify(mNotifyID, mNotification);
    }

    private void updateAndNotify() {
        mNotification.tickerText = getStateDescription();

        mNotification.number = -1;
    }


    private String getDownloadingText(int total, int current){
        // A zero or negative total gives no text, which also avoids division by zero.
        if (total <= 0){
            return "";
        }

        // Widened to long so current*100 cannot overflow int; e.g. current 512 and total 2048 give
        // 51200/2048 = 25, shown as "25%".
        long progress = (long) current*100/total;

        return progress+"%";
    }

    static class NotificationItem {
        int mTotalCurrent = 0;

        int mTotalTotal = 0;

        void addItem(int blocksize, int filesize) {
            mTotalCurrent += blocksize;

            // Once any call passes a non-positive file size, the total stays at -1 until clear,
            // marking it as unknown.
            if ((filesize > 0) && (mTotalTotal != -1)) {
                mTotalTotal += filesize;
            } else {
                mTotalTotal = -1;
            }
        }

        void clear() {
            mTotalCurrent = 0;
            mTotalTotal = 0;
        }

    }

    public int getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(int mFileSize) {
        this.mFileSize = mFileSize;
    }

    public int getmBlockSize() {
        return mBlockSize;
    }

    public void setmBlockSize(int mBlockSize) {
        this.mBlockSize = mBlockSize;
    }




}

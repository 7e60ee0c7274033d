/*
 * Keeps one ongoing status-bar notification, posted under id R.string.app_name, that shows a state
 * title, an optional elapsed-time line and a ticker. showTimer, hideTimer, notifyEvent, and
 * setTimerElapsed while the timer is visible, rebuild the notification and post it. setStatus only
 * takes effect at the next rebuild. The notification built in the constructor has no tap action,
 * while every rebuilt one opens the resume activity.
 */
package com.lanretix.android.remotesupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretix.android.remotesupport.util.Duration;

public class RemoteSupportNotification {

    private final NotificationManager mManager;
    private final Context mContext;

    /**
     * A null value shows as an empty title.
     */
    private String mStateDesc;
    private Notification mNotification;
    private String mTickerText = "";
    private boolean mTimerVisible = false;
    private final Duration mDuration = new Duration();
    
    private final Intent mIntent;
    private final PendingIntent mContentIntent;
    
    public RemoteSupportNotification(Context context) {
    	mStateDesc = null;
        mContext = context;
        mManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before mContentIntent is assigned, so this first notification has no content
        // intent.
        createNotification();
        mIntent = IntentFactory.createResumeIntent(context);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
        	Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent's launch flags are no PendingIntent flags: NEW_TASK has the value of
        // FLAG_CANCEL_CURRENT, which would cancel the content intents already posted.
        mContentIntent = PendingIntent.getActivity(context, 0, mIntent, 
        	PendingIntent.FLAG_IMMUTABLE);
    }

    public void showTimer() {
        mTimerVisible = true;
        updateAndNotify();
    }

    public void hideTimer() {
        mTimerVisible = false;
        updateAndNotify();
    }

    /**
     * The value is stored even while the timer is hidden, so showTimer shows the current duration.
     */
    public void setTimerElapsed(long elapsed) {
        mDuration.update(elapsed);
        if (mTimerVisible) {
            updateAndNotify();
        }
    }

    public void notifyEvent(String eventMessage) {
        mTickerText = eventMessage;
        updateAndNotify();
        // This only changes the already-posted object, which notifyClear posts again without a
        // ticker. mTickerText keeps the message.
        mNotification.tickerText = null;
    }

    /**
     * Not posted here; the next rebuild uses it.
     */
    public void setStatus(String statusMessage) {
        mStateDesc = statusMessage;
    }

    public void cancel() {
    	mManager.cancel(R.string.app_name);
    }

    /**
     * Posts the current notification again under the same id with its ticker removed.
     */
    public void notifyClear() {
    	if (mNotification != null) {
            mNotification.tickerText = null;
            mManager.notify(R.string.app_name, mNotification);
    	}
    }

    public Notification getNotification() {
        return mNotification;
    }
    
    //=============================
    // private
    //=============================

    private void createNotification() {
        Notification.Builder builder = new Notification.Builder(mContext, mContext.getString(R.string.notify_channel_id));
        builder.setSmallIcon(R.drawable.statusicon);
        builder.setNumber(0);
        builder.setAutoCancel(false);
		builder.setTicker(mTickerText);
        builder.setContentTitle(getStateDescription());
        builder.setContentText(getTimerDescription());
        builder.setOngoing(true);

        mNotification = builder.build();
    }
    
    /**
     * NotificationBuilderで通知を作り直し、PendingIntentを設定して
     * Notificationを更新する
     *
     */
    private void updateAndNotify(){
        // Rebuilt on every update so that the title, timer text and ticker reflect the current
        // fields.
        Notification.Builder builder = new Notification.Builder(mContext, mContext.getString(R.string.notify_channel_id));
        builder.setSmallIcon(R.drawable.statusicon);
        builder.setNumber(0);
        builder.setAutoCancel(false);
		builder.setTicker(mTickerText);
        builder.setContentTitle(getStateDescription());
        builder.setContentText(getTimerDescription());
        builder.setContentIntent(mContentIntent);
        builder.setOngoing(true);
        mNotification = builder.build();
        mManager.notify(R.string.app_name, mNotification);
	}

    /**
     * ステータスバーに表示するヘッダ
     * 
     * @return
     */
    private String getStateDescription() {
        return mStateDesc == null ? "" : mStateDesc;
    }

    /**
     * ステータスバーに表示する時間表示
     * @return
     */
    private String getTimerDescription() {
        // The format gets total hours, minutes and seconds from the Duration. When the timer is
        // hidden, the line is empty.
        return mTimerVisible ? String.format(mContext.getString(R.string.timer_description_format),
                mDuration.getTotalHours(), mDuration.getMinutes(), mDuration.getSeconds()) : "";
    }
}

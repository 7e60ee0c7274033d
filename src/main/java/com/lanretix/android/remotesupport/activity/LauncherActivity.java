package com.lanretix.android.remotesupport.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.R;

/**
 * Launcher entry. Creates the notification channel, keeps the SMS support uid of the launching
 * intent, and starts SubControllerActivity in EULA mode. No other extra of the launching intent is
 * handed on, so none can route past the EULA; a skip-EULA request needs none, since EulaActivity
 * goes on at once for a EULA already accepted and never for one that was not.
 */
public class LauncherActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notify_channel_id),
        getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

    ((OruApplication) getApplication()).setIntentSmsUid(IntentFactory.getSmsSupportUid(getIntent()));

    Intent intent = IntentFactory.createResumeIntent(this);
    IntentFactory.setupEulaIntent(intent);
    startActivity(intent);
    finish();
  }
}

/*
 * For any broadcast it receives, takes a saved session state from Preferences.pop. If there is
 * one, it records that session's SMS UID as connected in the application object and starts the
 * auto-reconnect activity built from it.
 */
package com.lanretix.android.remotesupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretix.android.remotesupport.util.Preferences;

public class OruReceiver extends BroadcastReceiver {
  private static final String TAG = "OruReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "onReceive");

    SessionState sessionState = Preferences.pop(context);
    if (sessionState != null) {

      // The cast requires the application object to be an OruApplication.
      OruApplication app = (OruApplication) context.getApplicationContext();
      // 前セッションのSMS UIDを接続済みとして設定する
      app.setConnectedSmsUid(sessionState.getSmsUid());

      Intent startIntent = IntentFactory.createAutoReconnectIntent(context, sessionState, true);
      context.startActivity(startIntent);
    }
  }
}

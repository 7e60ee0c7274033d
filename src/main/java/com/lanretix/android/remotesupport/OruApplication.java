/*
 * Holds process-wide values: an extra Intent, plus the SMS UID just received and the one already
 * connected, through plain unsynchronized accessors. It also builds the capture contexts, a
 * one-element array with a fresh OdaContextMediaProjection per call, and forwards static
 * init/terminate of the shared projection state.
 */
package com.lanretix.android.remotesupport;

import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;

import jp.co.telvezo.oda.IOdaContext;

/**
 * アプリケーション全体で有効なオブジェクトを保持するクラス
 */
public class OruApplication extends Application {
  private static final String TAG = OruApplication.class.getSimpleName();
  private Intent mExtraIntent = null;
  // 今受け取ったSMSのUID
  private String mIntentSmsUid = null;
  // 今接続済みのSMSのUID
  private String mConnectedSmsUid = null;

  public Intent getExtraIntent() {
    return mExtraIntent;
  }

  public void setExtraIntent(Intent intent) {
    mExtraIntent = intent;
  }

  public String getIntentSmsUid(){ return mIntentSmsUid;}
  public void setIntentSmsUid(String smsUid){ mIntentSmsUid = smsUid;}
  public String getConnectedSmsUid(){ return mConnectedSmsUid;}
  public void setConnectedSmsUid(String smsUid){ mConnectedSmsUid = smsUid;}

  public IOdaContext[] createOdaContexts() {
    // Passes null for the Intent, handler and projection callback.
    return createOdaContexts(null, null, null);
  }

  public IOdaContext[] createOdaContexts(Intent mediaProjectionIntent, Handler handler,
                                         MediaProjection.Callback mediaProjectionCallback) {
    IOdaContext odaContextMediaProjection = new OdaContextMediaProjection(this,
        mediaProjectionIntent, handler, mediaProjectionCallback);

    // Always exactly one context, and a new one on every call.
    return new IOdaContext[]{odaContextMediaProjection};
  }

  public void initOdaContexts() {
    OdaContextMediaProjection.init();
  }

  public void terminateOdaContexts() {
    OdaContextMediaProjection.terminate();
  }
}

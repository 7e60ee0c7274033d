/*
 * Supplies sessions backed by a single MediaProjectionFrameBuffer that create() builds on first
 * use from the stored Intent, handler and projection callback. Sessions expose that buffer with
 * user input and power management replaced by no-op objects. The static init() and terminate()
 * forward to the frame buffer's shared projection state, and updateMediaProjectionIntent either
 * stores a new Intent for a buffer not yet built or forwards it.
 */
package com.lanretix.android.remotesupport;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.IOdaSession;
import jp.co.telvezo.oda.IPowerManager;
import jp.co.telvezo.oda.NullPowerManager;
import jp.co.telvezo.oda.NullUserInput;

public class OdaContextMediaProjection implements IOdaContext {
  private final Context mContext;
  private final Handler mHandler;
  private Intent mMediaProjectionIntent;
  private final MediaProjection.Callback mMediaProjectionCallback;
  private static final String TAG = OdaContextMediaProjection.class.getSimpleName();

  /**
   * Null until the first create(). Every session from this context returns this same instance.
   */
  private MediaProjectionFrameBuffer mFrameBuffer;

  public OdaContextMediaProjection(Context context, Intent mediaProjectionIntent, Handler handler,
                                   MediaProjection.Callback mediaProjectionCallback) {
    if (context == null) {
      throw new IllegalArgumentException("context must be not null.");
    }
    mContext = context;

    mMediaProjectionIntent = mediaProjectionIntent;
    mHandler = handler;

    mMediaProjectionCallback = mediaProjectionCallback;

    mFrameBuffer = null;

  }

  // メディアプロジェクション関連のstaticインスタンスを初期化する
  public static void init() {
    MediaProjectionFrameBuffer.init();
  }

  // メディアプロジェクション関連のstaticインスタンスを終了する
  public static void terminate() {
    MediaProjectionFrameBuffer.terminate();
  }

  // メディアプロジェクション停止時に呼び出す
  public void stopMediaProjection() {
    // Requires create() to have run first, since mFrameBuffer is null until then.
    mFrameBuffer.stopMediaProjection();
  }

  // Intentに変更があった場合に呼び出す
  public int updateMediaProjectionIntent(Intent intent) {
    if (intent == null) {
      Log.e(TAG, "MediaProjection intent is null.");
      return -1;
    }

    // Stored so a frame buffer created later starts with the latest Intent. Until then, as for a
    // frame buffer that has not started, only the Intent is stored and 7 is returned.
    mMediaProjectionIntent = intent;
    if (mFrameBuffer == null) {
      return 7;
    }

    return mFrameBuffer.updateMediaProjectionIntent(intent);
  }

  @Override
  public IOdaSession create() {
    if (mFrameBuffer == null) {
      // The buffer starts with the Intent current at this first create(). Later Intents reach it
      // only through updateMediaProjectionIntent.
      mFrameBuffer = new MediaProjectionFrameBuffer(mContext, mHandler, mMediaProjectionIntent, mMediaProjectionCallback);
    }
    return new IOdaSession() {
      @Override
      public IFrameBuffer getFrameBuffer() {
        return mFrameBuffer;
      }

      @Override
      public IUserInput getUserInput() {
        // ユーザ入力は無効化する
        return new NullUserInput();
      }

      @Override
      public IPowerManager getPowerManager() {
        // パワーマネージャ処理は無効化する
        return new NullPowerManager();
      }

      // Does nothing, so the shared frame buffer outlives the session and is stopped only through
      // its own stop().
      @Override
      public void close() {
      }
    };
  }

  @Override
  public boolean isAvailable() {
    // Always reports available, regardless of whether an Intent has been supplied.
    return true;
  }
}

/*
 * Screen that starts a remote support session and finishes once the service reports it is
 * connected. Setting up the service intent initialises the Oda contexts; if the first available
 * one is a media projection context, the user is asked for screen capture, and the granted result
 * is stored in the application. Only after that grant does onServiceConnected put the result into
 * the service intent, start the foreground service and post mStartServiceTask one second later.
 * That task registers the callback and calls start with the endpoint from the launching intent,
 * deferring to onStopped if the service is still stopping. Flags read by binder callbacks and by
 * the main thread are all guarded by mServiceLock.
 */
package com.lanretix.android.remotesupport.activity;

import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.IOruServiceCallback;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.OdaContextMediaProjection;
import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.OdaContextWrappter;

public class ConnectActivity extends ServiceBindedActivity {

	/** ログタグ。 */
	private static final String TAG = "ConnectActivity";
	
	/** 本Activity終了メッセージ。 */
    private static final int ACTIVITY_FINISH = 0;

    /** サービス停止後にサービス開始するかのフラグ。 */
    private boolean mNeedsStartOnStopped = false;
    
    /** サービス接続関連処理実施済みフラグ。 */
    private boolean mServiceConnected = false;
    
    /** MediaProjection許可済みフラグ。 */
    private boolean mSetMediaProjectionIntent = false;
    
	/** コールバック。 */
	private final IOruServiceCallback mCallback = new IOruServiceCallback.Stub() {

		@Override
		public void onRemoteControlRequested(
				boolean confirmNextTime)
				throws RemoteException {
			// 何もしない
		}
		
		@Override
		public void onRemoteControlPermitted(int status) throws RemoteException {
			// 何もしない
		}
		
		@Override
		public void onMediaProjectionStopped() throws RemoteException {
			Log.i(TAG, "onMediaProjectionStopped()");
		}
		
		@Override
		public void onStopped() throws RemoteException {
			// Runs on a binder thread, so it takes mServiceLock like the main-thread code that
			// sets mNeedsStartOnStopped.
			synchronized (mServiceLock) {
				// サービス開始指示未だの場合はここで実施する
				if (mNeedsStartOnStopped) {
					Log.i(TAG, "start on stopped..");
					// Once made, the deferred start is done: a later stop starts nothing.
					mNeedsStartOnStopped = false;
					try {
						// Every result other than START_ERROR_OK throws InternalError here,
						// including a second START_ERROR_STOPPING.
						final int r = start();
						switch (r) {
						case OruService.START_ERROR_OK:
							Log.i(TAG, "start ok onStopped.");
							break;
						case OruService.START_ERROR_ALREADY_STARTED:
							throw new InternalError("service is already stareted.");
						case OruService.START_ERROR_STOPPING:
							throw new InternalError("service is stopping.");
						default:
							throw new InternalError(String.format("start() failed(%d).", r));
					}
					} catch (RemoteException e) {
						Log.e(TAG, e.toString());
						throw new InternalError("remote exception occured.");
					}
				}
			}
		}
		
		@Override
		public void onConnected() throws RemoteException {
			// Posted to mHandler so the unbind and finish run on the handler's thread, not on the
			// binder thread.
			mHandler.sendMessage(Message.obtain(mHandler, ACTIVITY_FINISH));
		}
		
		@Override
		public void onInterruptRequested() throws RemoteException {
			// 何もしない
		}
		
		@Override
		public void onStopRequested() throws RemoteException {
			// 何もしない
		}
		
		@Override
		public void onRebootRequested() throws RemoteException {
			// 何もしない
		}
		
		@Override
		public void onRebootPermitted(boolean permitted) throws RemoteException {
			// 何もしない
		}
		
		@Override
		public void onFileTransferStatusChanged(int status) throws RemoteException {
			// 何もしない
		}
		@Override
		public void onFileTransferPermitted(boolean permitted) throws RemoteException {
			// 何もしない
		}
	};
	
	/** Activity終了Message受信処理。 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// A message obtained with only a what has arg1 equal to 0, the value of
			// ACTIVITY_FINISH, so the message from onConnected takes this branch.
			switch (msg.arg1) {
			case ACTIVITY_FINISH:
				try {
					synchronized (mServiceLock) {
						// If unregistering throws, the unbind and the broadcast are skipped, but
						// the activity still finishes with RESULT_OK.
						mService.unregisterCallback(mCallback);
						unbindService(false);
						sendMenuCloseMessage();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// アクティビティ正常終了
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// レイアウトの設定
		this.setContentView(R.layout.connect, R.string.screen_id_connect);

		// 中断ボタンのリスナ設定
		setAbortButton();
		
		// ナビゲーションバー等と重ならないようにレイアウトのパディングを調整する
        int baseLayout = R.id.connect;
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(baseLayout), (v, insets) -> {
			// Padding is set only on API 29 and above, while CONSUMED is returned on every
			// version, so child views get no insets either way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
				// bottomは戻るキーなどのナビゲーション分
				v.setPadding(0, systemBars.top, 0, systemBars.bottom);
			}
			return WindowInsetsCompat.CONSUMED;
		});
	}

	/**
	 * サービス向けIntentのセットアップ時に呼ばれます。
	 */
	@Override
	protected void onSetupServiceIntent(Intent liteIntent) {
		synchronized (mServiceLock) {
			// MediaProjectionが使える場合は画面キャプチャの許諾を要求する
			registMediaProjectionIntent();
		}
	}

	private void registMediaProjectionIntent() {
		// initOdaContexts runs before createOdaContexts; capture permission is requested only when
		// the first available context is a media projection context, and otherwise
		// onServiceConnected returns early on every call.
		final OruApplication app = (OruApplication) getApplication();

		// OdaContextの初期化と生成
		app.initOdaContexts();

		IOdaContext[] contexts = app.createOdaContexts();
		Log.w(TAG, String.format("%d", contexts.length));

		Log.w(TAG, "findFirstAvailable");
		IOdaContext cont = OdaContextWrappter.findFirstAvailable(contexts);
		if (cont instanceof OdaContextMediaProjection) {
			Log.d(TAG, "OdaContextMediaProjection found");
			startCaptureScreenIntent();
		}
	}

	//////////////////////画面キャプチャの許諾UIのstartActivity
	private static final int REQUEST_SCREEN_CAPTURE = 1;

	private void startCaptureScreenIntent() {
		final MediaProjectionManager mgr =
				(MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		// Below API 34 the plain capture intent is used; from 34 on it is limited to the default
		// display.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
		}
		else{//Android14以降はデフォルトのディスプレイのみ取得するようにする
			startActivityForResult(mgr.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()), REQUEST_SCREEN_CAPTURE);
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_SCREEN_CAPTURE:
				synchronized (mServiceLock) {
					// A refusal, or a missing data intent, leaves mSetMediaProjectionIntent false,
					// so the service is never started.
					if ( resultCode==RESULT_OK && data!=null) {
						OruApplication app = (OruApplication) this.getApplication();
						app.setExtraIntent(data);
						mSetMediaProjectionIntent = true;
						// onServiceConnected may already have run and returned early because there
						// was no grant; calling it here continues the startup, and the
						// mServiceConnected guard keeps it from running twice.
						if (!mServiceConnected) {
							onServiceConnected();
						}
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * ダイアログ確認結果処理。
	 */
	@Override
	protected void onConfirmAbortCompleted(final boolean response) {
		if (response) {
			// サービス停止し、バインド解除して当Activityも終了
			// A start still waiting in mStartServiceTask is dropped with the session.
			mHandler.removeCallbacks(mStartServiceTask);
			synchronized (mServiceLock) {
				try {
					mService.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// The unbind runs outside mServiceLock, after stop has been requested.
			unbindService(true);
			
			setResult(RESULT_CANCELED);
			finish();
		}
	}


	/**
	 * サービス接続
	 */
    @Override
    protected void onServiceConnected() {
    	synchronized (mServiceLock) {
    		// Both the grant and the one-time guard are needed: the first keeps the service from
    		// starting without a capture result, the second from starting twice.
    		if (!mSetMediaProjectionIntent ) {
    			return;
    		}
			if (mServiceConnected) {
				return;	// 既に処理済み
			}
			mServiceConnected = true;

			// サービス用Intentを設定してサービスを起動する
			setupServiceIntentLocked();
	    	startForegroundService(mServiceIntent);

			// 一定時間後にサービス開始を指示する
			mHandler.postDelayed(mStartServiceTask, 1000);
    	}
    }

    /**
     * サービス向けIntentセットアップ。
     */
    private void setupServiceIntentLocked() {
    	OruApplication app = (OruApplication) this.getApplication();
		Intent mediaproj = app.getExtraIntent();
		if (mediaproj != null) {
			// The capture result travels to the service under the "extraIntent" key; if it is
			// null, the intent goes out without it.
			mServiceIntent.putExtra("extraIntent", mediaproj);
		}
    }

	/** サービス状態応じてサービス開始指示実施。 */
	private final Runnable mStartServiceTask = new Runnable() {

		@Override
		public void run() {
			synchronized (mServiceLock) {
				try {
					// サービスコールバック登録
					mService.registerCallback(mCallback);
					
					final int r = start();
					switch (r) {
					case OruService.START_ERROR_OK:
						Log.i(TAG, "start ok onServiceConnected.");
						break;
					case OruService.START_ERROR_ALREADY_STARTED:
						throw new InternalError("service is already stareted.");
					case OruService.START_ERROR_STOPPING:
						Log.i(TAG, "service is stopping. schdule start on stopped.");
						// A service that is still stopping leaves the start to onStopped, which
						// clears this flag before starting.
						mNeedsStartOnStopped = true;
						break;
					default:
						throw new InternalError(String.format("start() failed(%d).", r));
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
					throw new InternalError("remote exception occured.");
				}
			}
		}
	};
	
	/**
	 * サービスStart操作を実施します。
	 * 
	 * @return サービスの start() の結果
	 * @throws RemoteException サービスとの通信に失敗した場合
	 */
	private int start() throws RemoteException {
		// The endpoint and session options come from the launching intent on each call; the user
		// id is the MAC-based one from getUserId_2.
		final SessionState state = IntentFactory.getSessionState(getIntent());
		final OperatorEndPoint endPoint = state.getEndPoint();
		return mService.start(
				endPoint.getAddress(),
				endPoint.getPortNumber(),
				endPoint.getUsesRelay(),
				endPoint.getSessionId(),
				state.getActiveFunction(),
				state.getAcceptesRemoteControlPermanently(),
				state.getOperationLog(),
				getUserId_2());
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the remote support information screen.
		Intent intent = new Intent(getApplicationContext(), RemoteSupportInformationActivity.class);
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

}

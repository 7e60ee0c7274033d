/*
 * Base activity shared by the app's screens. On create it fixes the orientation and replaces the
 * action bar with a custom layout, and it logs each lifecycle callback. The hardware Back key
 * either opens an abort-confirmation dialog (the default) or moves the task to the back. That
 * dialog reports through onConfirmAbortCompleted and onConfirmAbortAccepted, which subclasses
 * override, and it keeps a lock-guarded visibility flag that waitForDialogClosed blocks on. Three
 * static flags, each with its own lock, hold SMS remote support state for every activity, and
 * onResume weighs them against the application's stored UIDs to decide which SMS dialog to show.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

import java.util.ArrayList;

/**
 * アプリ内アクティビティのスーパークラスです。
 * 
 */
public class BaseActivity extends Activity{

	/** ログタグ。 */
	private static final String TAG = "BaseActivity";
	
	/** EULA 同意プリファレンスキー。 */
	protected static final String PREFERENCE_EULA_PERMIT = "eula";
	
	/** マニフェスト 同意プリファレンスキー。 */
	protected static final String PREFERENCE_MANIFEST_PERMIT = "manifest";
	
	/** SMSリモートサポート接続中フラグ。 */
	protected static boolean mIsSmsSupportConnecting;
	
	/** SMSリモートサポート接続中フラグのロックオブジェクト。 */
	protected static final Object mIsSmsSupportConnectingLock = new Object();
	
	/** SMSリモートサポートダイアログ表示。 */
	protected static boolean mSmsSupportDialogVisibled;
	
	/** SMSリモートサポートダイアログ表示のロックオブジェクト。 */
	protected static final Object mSmsSupportDialogVisibledLock = new Object();
	
	/** SMSリモートサポート終了済フラグ。 */
	protected static boolean mIsEndSmsSupport;
	
	/** SMSリモートサポート終了済フラグのロックオブジェクト。 */
	protected static final Object mIsEndSmsSupportLock = new Object();
	
	
	/**
	 * サービス処理結果(未定義の例外が発生)
	 */
	public static final int RESULT_UNEXPECTED_ERROR = 2;
	
	/**
	 * サポート結果(メモリオーバーが発生)
	 */
	public static final int RESULT_OUT_OF_MEMORY_ERROR = 3;
	
	/**
	 * サポート結果(リソース不足が発生)
	 */
	public static final int RESULT_RESOURCE_ERROR = 4;

	/** 物理Back押下で中断確認を表示するか否か。 */
	private boolean mIsSetBackKeyAsAbort = true;
	
	/** 物理Back押下でタスクをバックグラウンドへ移動するか否か。 */
	private boolean mIsSetBackKeyAsTaskMove = false;

	/** ダイアログ押鍵処理リスナ */
	private final DialogInterface.OnKeyListener mDialogOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(final DialogInterface dialog,
				int keyCode, final KeyEvent event) {
			// Consumes only the key-down of the search key, so dialogs using this listener ignore
			// search; every other key returns false and gets the dialog's normal handling.
			return (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) ? true : false ;
		}
	};
	
	/** ダイアログが表示されているかどうか。 */
	private boolean mDialogVisibled = false;
	/** ダイアログが表示されているかどうかのロックオブジェクト。 */
	private final Object mDialogVisibledLock = new Object();

	/** The overflow button's listener, added with the menu and removed when it is created again. */
	private ViewTreeObserver.OnGlobalLayoutListener mOverflowLayoutListener = null;


	/**
	 * 指定の画面IDを表示するTextViewが存在する場合にはその文字列をセットします
	 * 
	 * @see android.app.Activity#setContentView(int)
	 * @param layoutResID
	 *            Layout定義のリソースID
	 * @param screenID
	 *            Layoutごとの画面ID文字列リソースID
	 */
	public void setContentView(int layoutResID, int screenID) {
		// The layout must be set first so the lookup below searches it; a layout without a
		// screenIdTextView, or with a non-TextView under that id, makes the instanceof test fail
		// (null included) and leaves the text unset.
		setContentView(layoutResID);
		View v = findViewById(R.id.screenIdTextView);

		if (!(v instanceof TextView)) {
			return;
		}
		TextView t = (TextView) v;
		t.setText(getString(screenID));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, getLocalClassName() + ".onCreate");

		// 画面の向きを設定(固定値XMLから取得)
		setRequestedOrientation(getResources().getInteger(R.integer.orientation));
		// Window features can only be requested before content is set, which is why this runs
		// here, ahead of the setContentView that subclasses call after super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

		// Home, title and icon are all turned off so the action bar shows only the custom
		// actionbar_top view set below.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.actionbar_top, null));
		actionBar.setDisplayShowCustomEnabled(true);
		
	}


	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, getLocalClassName() + ".onNewIntent");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, getLocalClassName() + ".onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, getLocalClassName() + ".onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, getLocalClassName() + ".onResume");

		
		//SMSリモートサポート連携チェック
		OruApplication app = (OruApplication)getApplication();

		// An SMS dialog appears only when the UID received by intent differs from the connected
		// one and no SMS dialog is already open. If support has ended, the already-ended dialog is
		// shown; if it is neither ended nor connecting, the failure dialog is shown; while still
		// connecting, nothing happens and the check repeats on the next resume. Example: intent
		// UID "A", connected "B", not ended, not connecting gives the failure dialog, then the
		// intent UID becomes "B", so the next resume finds them equal and shows nothing.
		if(app.getIntentSmsUid() != null){
			if(!app.getIntentSmsUid().equals(app.getConnectedSmsUid())
					&&!getSmsSupportDialogVisibled()){

				if(getEndSmsSupport()){
					//取りこぼされたUIDでSMSRSが終了していたら、ダイアログを出す。
					showConnectedSMSSupportDialog();
					app.setIntentSmsUid(app.getConnectedSmsUid());

				}else if(!getSmsSupportConnecting()){
					//取りこぼされたUIDでSMSRS接続中でなければ、失敗のダイアログを出す。
					showFailedSMSSupportDialog();
					app.setIntentSmsUid(app.getConnectedSmsUid());
				}
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, getLocalClassName() + ".onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, getLocalClassName() + ".onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, getLocalClassName() + ".onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_list, menu);

		// A global layout listener is added every time the menu is created, in place of the one
		// added before, and runs on every layout pass of the window.
		ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
		observer.removeOnGlobalLayoutListener(mOverflowLayoutListener);
		
		// オーバーフローボタンの長押しをクリックとして扱うリスナーを設定
		observer.addOnGlobalLayoutListener(mOverflowLayoutListener =
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						
						View rootView = getWindow().getDecorView();
						// 「その他のオプション」ボタンのContentDescription文字列のリソースIDを取得
						int descr = Resources.getSystem().getIdentifier("action_menu_overflow_description", "string", "android");
						String descrValue = getString(descr);
						
						// ContentDescriptionに合致するviewを取得
						ArrayList<View> overflowButton = new ArrayList<View>();
						// Collects views whose content description matches; only the first one
						// gets the listener. Because this runs on every layout pass, a re-created
						// button gets the listener again.
						rootView.findViewsWithText(overflowButton, descrValue, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
						if (overflowButton.isEmpty()) {
							return;
						}
						overflowButton.get(0).setOnLongClickListener(new View.OnLongClickListener(){
							@Override
							public boolean onLongClick(View v) {
								// A long press acts like a tap and opens the overflow menu;
								// returning true consumes it so no default long-press handling
								// follows.
								v.performClick();
								return true;
							}
						});
					}
				}
		);
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// XMLファイルに指定されたアニメーションを読み込む
		ImageView image = (ImageView)findViewById(R.id.processImageView);
		// Layouts without processImageView skip this; where it exists, its background must be an
		// AnimationDrawable or null, or the cast throws.
		if (image == null) {
			return;
		}
		final AnimationDrawable animation;
		animation = (AnimationDrawable) image.getBackground();

		if (animation == null) {
			return;
		}
		
		if (hasFocus) {
			// アニメーションスタート
			animation.start();
		} else {
			// アニメーションストップ
			animation.stop();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, getLocalClassName() + ".onConfigurationChanged");
	}
	
	/**
	 * 物理キーイベントを処理します。
	 * 
	 * @param event
	 *            イベント
	 * @return 処理結果
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// The abort setting is checked first, so with both settings true Back never moves the
		// task. Only the key-down is consumed; the key-up still goes to super.
		if (mIsSetBackKeyAsAbort) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				showConfirmAbortDialog();
				return true;
			}
		} else if (mIsSetBackKeyAsTaskMove) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				this.moveTaskToBack(true);
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * 画面終了確認ダイアログが肯定された場合に呼ばれます。
	 * サブクラスの終了処理を行います。
	 */
	protected void onConfirmAbortAccepted() {
		// デフォルトの終了処理
		setResult(RESULT_CANCELED);
		// Default handling for a "yes": result RESULT_CANCELED and the activity finishes.
		finish();
	}

	/**
	 * 画面終了確認ダイアログが完了した場合に呼ばれます。
	 * サブクラスのダイアログ終了処理を行います。
	 * 
	 * @param response
	 *            真は肯定を表します。その他は否定を表します。
	 */
	protected void onConfirmAbortCompleted(final boolean response) {
	}

	/**
	 * アクティビティ中断ボタンのリスナを設定します。<br>
	 */
	protected void setAbortButton() {
		View v = findViewById(R.id.bt_suspend);
		if (v == null) {
			return;
		}

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				showConfirmAbortDialog();
			}

		});
	}

	/**
	 * アクティビティ復帰ボタンのリスナを設定します。<br>
	 */
	protected void setResumeButton() {
		View v = findViewById(R.id.bt_resume);
		if (v == null) {
			return;
		}

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});
	}

	/**
	 * 物理Back押下で中断確認を表示するかを設定します。
	 * 
	 * @param isSetAsAbort
	 *            処理する場合は真、処理しない場合は偽
	 */
	protected void setBackKeyAsAbort(final boolean isSetAsAbort) {
		mIsSetBackKeyAsAbort = isSetAsAbort;
	}
	
	/**
	 * 物理Back押下でタスクをバックグラウンドへ移動するかを設定します。
	 * 
	 * @param isSetAsTaskMove
	 *            処理する場合は真、処理しない場合は偽
	 */
	protected void setBackKeyAsTaskMove(final boolean isSetAsTaskMove) {
		mIsSetBackKeyAsTaskMove = isSetAsTaskMove;
	}


	/**
	 * 画面終了確認ダイアログを表示します。
	 */
	protected void showConfirmAbortDialog() {
		final DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// On "yes" the completed hook runs before the accepted hook, so subclass cleanup
				// in onConfirmAbortCompleted happens before the finish.
				onConfirmAbortCompleted(true);
				onConfirmAbortAccepted();
			}
		};
		final DialogInterface.OnClickListener negativeButtonClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				onConfirmAbortCompleted(false);
			}
		};
		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				Log.i(TAG, "Dialog dismissed.");
				// Clearing the flag and calling notifyAll wakes every thread blocked in
				// waitForDialogClosed. This runs for each way the dialog closes, including a Back
				// cancel that calls neither hook.
				synchronized (mDialogVisibledLock) {
					mDialogVisibled = false;
					mDialogVisibledLock.notifyAll();
				}
			}
		};
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.confirm_to_abort);
			// Search key presses are ignored while this dialog is open.
			builder.setOnKeyListener(getDialogOnKeyListener());
			builder.setPositiveButton(R.string.yes, positiveButtonClick);
			builder.setNegativeButton(R.string.no, negativeButtonClick);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(dismissListener);
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// No dialog shows, so none will clear the flag: it is left unset.
			return;
		}
		Log.i(TAG, "Dialog shown.");
		// The flag is set only after show has returned.
		synchronized (mDialogVisibledLock) {
			mDialogVisibled = true;
		}
	}

	/**
	 * ダイアログが消えるまで待ちます。
	 * 
	 * ダイアログが表示されていない場合はすぐに帰ります。
	 * 
	 * @param timeout
	 *            タイムアウト（ミリ秒）
	 * 
	 * @return ダイアログが消えるまで待った場合にはtrue、待たなかった場合や割り込まれた場合にはfalse
	 */
	protected boolean waitForDialogClosed(final long timeout) {
		// Both 0 and a negative timeout wait with no limit, because Object.wait(0) never times
		// out. After the first wake-up, true tells that the dismiss came and false that the
		// timeout passed with the dialog still open. False also means no dialog was showing or the
		// wait was interrupted.
		synchronized (mDialogVisibledLock) {
			// Call this off the thread that shows the dialog, because the dismiss listener that
			// clears the flag runs there. Whatever the outcome of the first wait, the method
			// returns straight away rather than looping.
			while (mDialogVisibled) {
				try {
					if (timeout >= 0) {
						mDialogVisibledLock.wait(timeout);
					} else {
						mDialogVisibledLock.wait();
					}
					return !mDialogVisibled;
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * ダイアログ表示確認です。
	 * 
	 * @return ダイアログ表示状態
	 */
	protected boolean isDialogVisibled(){
		synchronized (mDialogVisibledLock){
			return mDialogVisibled;
		}
	}

	/**
	 * ダイアログ表示中の(search)押鍵操作無効リスナを返します。
	 * 
	 * @return ダイアログ表示中の(search)押鍵操作無効リスナ
	 */
	protected DialogInterface.OnKeyListener getDialogOnKeyListener() {
		return mDialogOnKeyListener;
	}
	

	/**
	 * Smsサポート接続中フラグ。
	 */
	protected void setSmsSupportConnecting(boolean isConnecting) {
		// These static flags are shared by every activity instance; each get and set goes through
		// its flag's own lock, so a value set on one thread is seen by the others.
		synchronized (mIsSmsSupportConnectingLock) {
			mIsSmsSupportConnecting = isConnecting;
		}
	}
	
	/**
	 * Smsサポート接続中フラグ。
	 */
	protected boolean getSmsSupportConnecting(){
		synchronized (mIsSmsSupportConnectingLock) {
			return mIsSmsSupportConnecting;
		}
	}
	
	/**
	 * Smsサポートダイアログ表示フラグ。
	 */
	protected void setSmsSupportDialogVisibled(boolean visibled) {
		synchronized (mSmsSupportDialogVisibledLock) {
			mSmsSupportDialogVisibled = visibled;
		}
	}
	
	/**
	 * Smsサポートダイアログ表示フラグ。
	 */
	protected boolean getSmsSupportDialogVisibled(){
		synchronized (mSmsSupportDialogVisibledLock) {
			return mSmsSupportDialogVisibled;
		}
	}
	
	/**
	 * Records whether SMS remote support has ended; onResume reads this to choose the
	 * already-ended dialog over the failure dialog.
	 */
	protected void setEndSmsSupport(boolean isEnd) {
		synchronized (mIsEndSmsSupportLock) {
			mIsEndSmsSupport = isEnd;
		}
	}
	
	protected boolean getEndSmsSupport(){
		synchronized (mIsEndSmsSupportLock) {
			return mIsEndSmsSupport;
		}
	}
	
	
	/**
	 * SMSリモートサポート接続に失敗しているときのダイアログを表示する。
	 */
	private void showFailedSMSSupportDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.smssupport_start_failed_message);
		// Not cancelable, so only the yes button closes it, and that button is what clears the SMS
		// dialog flag that onResume checks before showing another.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSmsSupportDialogVisibled(false);
			}
		});
		builder.setOnKeyListener(getDialogOnKeyListener());
		builder.show();
		// The flag is set after show returns and stays set until yes is pressed.
		setSmsSupportDialogVisibled(true);
	}
	

	/**
	 * SMSリモートサポートが既に終了していたときのダイアログを表示する。
	 */
	private void showConnectedSMSSupportDialog() {
		
		// Shown by onResume when support has already ended; like the failure dialog, it can only
		// be closed with yes, which clears the SMS dialog flag.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.smssupport_start_failed_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSmsSupportDialogVisibled(false);
			}
		});
		builder.setOnKeyListener(getDialogOnKeyListener());
		builder.show();
		setSmsSupportDialogVisibled(true);
	}
	
	
	
	/**
	 * WebAPIサーバー設定取得
	 * @return 設定
	 */
	protected ServerConfig getConfig(){
		// Builds a new ServerConfig on each call from three string resources: host name, service
		// id and company code.
		return new ServerConfig(
				getString(R.string.webapi_hostname),
				getString(R.string.webapi_service_id),
				getString(R.string.webapi_service_company_code));
	}

	/**
	 * result処理
	 * @param code result
	 */
	protected void finishByResult(int code){
		// Sets the given result code and then finishes the activity.
		setResult(code);
		finish();
	}
	
	/**
	 * LayoutInflaterを取得
	 * @return LayoutInflater
	 */
	protected LayoutInflater getLayoutInflator(){
		return (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * View取得失敗を例外とするfindViewById
	 * @param resourceId
	 * @return findViewById
	 * @throws NotFoundException if view is not found.
	 */
	public View findViewByIdWithThrow(int resourceId){
		View v=findViewById(resourceId);
		if(v != null){
			return v;
		}
		// The id is shown in decimal and as 8-digit hex, so id 255 gives
		// "findViewById(255(0x000000ff)) not found.".
		throw new Resources.NotFoundException(String.format("findViewById(%d(0x%08x)) not found.",resourceId,resourceId));
	}

	private String getMacAddress() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final WifiInfo info = wifiManager.getConnectionInfo();
		final String mac = info.getMacAddress();
		// A null MAC address becomes "", so callers get a string in every case.
		return mac == null ? "" : mac;
	}
	
	protected String getUserId_2() {
		String uid = "";
		final String macaddress = getMacAddress();
		if (macaddress != null) {
			// The MAC is wrapped as "01:<mac>."; a MAC of "aa:bb" gives "01:aa:bb.", and an empty
			// MAC gives "01:.".
			uid = String.format("01:%s.", macaddress);
		}
		return uid;
	}
	
	public void sendMenuCloseMessage() {
		final Intent intent = new Intent();
		intent.setAction("menu.CLOSE");
		Log.i(TAG,"send menu.CLOSE .");
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// get "menu.CLOSE".
		LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
	}

	protected boolean enablePostNotifications() {
		// 通知を表示可能な状態かチェック
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager.areNotificationsEnabled();
	}

	protected boolean enableNotificationsChannel() {
		// 通知チャネルが作られているか・重要度の設定値をチェック
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getString(R.string.notify_channel_id));

		// True only when the app may post notifications, the channel named by notify_channel_id
		// exists, and its importance is not IMPORTANCE_NONE; a missing channel gives false.
		return (enablePostNotifications()
				&& notificationChannel != null &&
				!(notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE));
	}

}

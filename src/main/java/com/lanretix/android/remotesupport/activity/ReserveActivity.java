/*
 * Runs one background request on a plain Thread and turns the task's callbacks into this
 * activity's result. The request is an SMS support start when the application holds an SMS UID
 * from the launching intent, and a reservation otherwise. Callbacks are posted through mHandler
 * before they touch dialogs or finish the activity. Success writes the result into the launching
 * intent and finishes with RESULT_OK; failure shows a dialog that offers a retry for reservations
 * but only an exit for SMS support. Window focus pauses and resumes the task, and destruction or a
 * confirmed abort aborts it.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.task.Config;
import com.lanretix.android.remotesupport.task.ReserveTask;
import com.lanretix.android.remotesupport.task.SmsSupportStartTask;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;
import com.lanretix.android.remotesupport.ReserveResult;

public class ReserveActivity extends BaseActivity implements ReserveTask.ICallback
														   ,SmsSupportStartTask.ICallback
{
	/**
	 * Log tag context
	 */
	private static final String TAG = "ReserveActivity";

	/**
	 * リトライまでの待機時間[ms]
	 */
	private static final long RETRY_INTERVAL_MS = 2000;

	/**
	 * キャンセルまでの待機時間[ms]
	 */
	private static final long WAIT_MS_FOR_CANCEL = 2000;

	/**
	 * リトライ回数の上限
	 */
	private static final int MAX_RETRY_COUNT = 10;
	
	/**
	 * Created during construction, so it posts to the main thread's looper; every task callback
	 * goes through it.
	 */
	private final Handler mHandler = new Handler();

	private Thread mThread = null;

	private ReserveTask mReserveTask = null;

	private SmsSupportStartTask mSmsSupportStartTask = null;

	private String mSmsUid = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reserve, R.string.screen_id_reserve);
		setAbortButton();

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reserve), (view, insets) -> {
			boolean isMarginRemove = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
			if(isMarginRemove){
				return WindowInsetsCompat.CONSUMED;
			} else {
				Insets systemBars = insets.getInsets( WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
				view.setPadding(0, systemBars.top, 0, systemBars.bottom);
				return WindowInsetsCompat.CONSUMED;
			}
		});

		// A non-null SMS UID selects the SMS support start. Only the reserve path has a retry
		// dialog, so at most one of the two task fields is ever set in an instance.
		mSmsUid = ((OruApplication)getApplication()).getIntentSmsUid();
		if(mSmsUid != null){
			runSmsSupportStartTaskThread();
		} else {
			runReserveTaskThread();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();

		// 一旦終了
		if(mSmsSupportStartTask != null){
			// Runs after super.onDestroy(); whichever task was started, SMS or reserve, is
			// aborted.
			mSmsSupportStartTask.abort();
		}
		if(mReserveTask != null){
			mReserveTask.abort();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.Window.Callback#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, String.format("onWindowFocusChanged(%s)", String.valueOf(hasFocus)));

		// Any window on top, including this activity's own dialogs, takes focus and pauses the
		// task until focus returns.
		if(mSmsSupportStartTask != null){
			if(hasFocus){
				mSmsSupportStartTask.resume();
			} else {
				mSmsSupportStartTask.pause();
			}
		}
		if(mReserveTask != null){
			if(hasFocus){
				mReserveTask.resume();
			} else {
				mReserveTask.pause();
			}
		}
	}

	@Override
	protected void onConfirmAbortCompleted(boolean aborts){
		// Only a confirmed abort stops the task; a declined confirmation leaves it running.
		if(aborts){
			// 一旦終了
			if(mSmsSupportStartTask != null){
				mSmsSupportStartTask.abort();
			}
			if(mReserveTask != null){
				mReserveTask.abort();
			}
		}
	}

	/**
	 * Run SmsSupportStartTask Thread.
	 */
	private void runSmsSupportStartTaskThread(){
		// Arguments are the retry limit (10), the retry interval (2000 ms) and the cancel wait
		// (2000 ms), in that order. Both tasks use the same values.
		Config config = new Config(MAX_RETRY_COUNT, RETRY_INTERVAL_MS, WAIT_MS_FOR_CANCEL);

		mSmsSupportStartTask = new SmsSupportStartTask(getConfig(), config, mSmsUid, getUserId_2(), this);
		mThread = new Thread(mSmsSupportStartTask);
		mThread.start();
	}

	/**
	 * Run ReserveTask Thread.
	 */
	private void runReserveTaskThread(){
		Config config = new Config(MAX_RETRY_COUNT, RETRY_INTERVAL_MS, WAIT_MS_FOR_CANCEL);

		mReserveTask = new ReserveTask(getConfig(), config, getUserId_2(), this);
		mThread = new Thread(mReserveTask);
		mThread.start();
	}

	/**
	 * Show Continue Dialog.<br />
	 * Retries the reserve task when Yes button is clicked, aborts and finishes when No button is clicked.
	 */
	private void showContinueDialog(){
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// Yes builds a fresh ReserveTask and Thread with the same Config values, replacing
				// the previous task and thread held in the fields.
				runReserveTaskThread();
			}
		};

		DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Log.i(TAG, "requesting to stop..");

				class StopTask extends AsyncTask<String, Void, Boolean>{
					/**
					 * The abort runs on AsyncTask's background thread, off the UI thread.
					 * doInBackground returns true whether or not abort throws.
					 */
					protected Boolean doInBackground(String... params){
						try{
							Log.i(TAG, "AsyncTask call abort WebApiClientTask.");
							if(mReserveTask != null){
								mReserveTask.abort();
							}
						} catch(Exception e){
							Log.e(TAG, "failed abort WebApiClientTask. " + e.toString());
							return true;
						}
						return true;
					}
					protected void onPostExecute(Boolean result){
						// Fields are cleared in onPostExecute on the UI thread, after the abort
						// call has returned.
						mThread = null;
						mReserveTask = null;
						Log.i(TAG, "done.");
					}
				}
				new StopTask().execute("");

				// The result and finish() do not wait for StopTask, so the activity closes while
				// the abort may still be running.
				setResult(RESULT_CANCELED);
				finish();
			}
		};

		// Any exception while building or showing the dialog is only logged, which leaves the
		// screen without a dialog.
		try{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.error_code_01_030_02);
			dialogBuilder.setMessage(R.string.error_desc_01_030_02);
			// Back presses and outside taps cannot dismiss the dialog; key events go to the
			// listener from getDialogOnKeyListener().
			dialogBuilder.setCancelable(false);
			dialogBuilder.setOnKeyListener(getDialogOnKeyListener());
			dialogBuilder.setPositiveButton(R.string.yes, yesListener);
			dialogBuilder.setNegativeButton(R.string.no, abortListener);
			dialogBuilder.show();
		} catch (Exception e){
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Show SmsSupport Continue Dialog.<br />
	 * Aborts and finishes when Yes button is clicked.
	 */
	private void showSmsSupportContinueDialog(){
		DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Log.i(TAG, "requesting to stop..");

				class StopTask extends AsyncTask<String, Void, Boolean>{
					protected Boolean doInBackground(String... params){
						try{
							Log.i(TAG, "AsyncTask call abort WebApiClientTask.");
							if(mSmsSupportStartTask != null){
								mSmsSupportStartTask.abort();
							}
						} catch(Exception e){
							Log.e(TAG, "failed abort WebApiClientTask. " + e.toString());
							return true;
						}
						return true;
					}
					protected void onPostExecute(Boolean result){
						mThread = null;
						mSmsSupportStartTask = null;
						// Besides clearing the fields, the stop also sets both SMS UIDs stored in
						// the application to null.
						OruApplication app = ((OruApplication)getApplication());
						app.setIntentSmsUid(null);
						app.setConnectedSmsUid(null);
						Log.i(TAG, "done.");
					}
				}
				new StopTask().execute("");

				setResult(RESULT_CANCELED);
				finish();
			}
		};

		try{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.error_code_01_030_04);
			dialogBuilder.setMessage(R.string.error_desc_01_030_04);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setOnKeyListener(getDialogOnKeyListener());
			// The only button is Yes and it exits, so a failed SMS support start is never retried
			// from here.
			dialogBuilder.setPositiveButton(R.string.yes, abortListener);
			dialogBuilder.show();
		} catch (Exception e){
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onSucceeded(final ReserveResult result){
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				// The result reuses the intent that started this activity, filled with the cookie,
				// receipt number and HTML content from the reserve result.
				Intent intent = ReserveActivity.this.getIntent();
				IntentFactory.setupReserveResultIntent(intent
						, result.getCookie()
						, result.getReceiptNumber()
						, result.getHtmlContent()
						);
				setResult(RESULT_OK, intent);
				ReserveActivity.this.finish();
			}
		});
	}

	@Override
	public void onFailed(){
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				showContinueDialog();
			}
		});
	}

	/**
	 * Empty: an aborted reservation sets no result and shows no dialog.
	 */
	@Override
	public void onAborted(final ReserveResult result){
	}

	@Override
	public void onSmsSupportStartSucceeded(final OperatorEndPoint result){
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				((OruApplication)getApplication()).setConnectedSmsUid(mSmsUid);
				// mSmsUid is now stored as the connected SMS UID. The result intent gets a
				// SessionState that pairs the returned operator endpoint with that UID.
				Intent intent = ReserveActivity.this.getIntent();
				IntentFactory.setupResolveResultIntent(intent, new SessionState(result, mSmsUid));
				setResult(RESULT_OK, intent);
				ReserveActivity.this.finish();
			}
		});
	}

	@Override
	public void onSmsSupportStartFailed(){
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				showSmsSupportContinueDialog();
			}
		});
	}

	@Override
	public void onSmsSupportStartAborted(final OperatorEndPoint result){
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every menu item opens the information screen, whichever item was chosen.
		Intent intent = new Intent(getApplicationContext(), RemoteSupportInformationActivity.class);
		startActivity(intent);

		// Returns whatever the superclass handler returns, after the information screen has been
		// started.
		return super.onOptionsItemSelected(item);
	}
}

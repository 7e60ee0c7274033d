/*
 * Runs a bound Android service that drives a remote support session, plus an optional escalation
 * session, each a RemoteSupportTask on its own thread. Clients bind through mBinder to start or
 * stop a session and to answer permission prompts. Those answers are parked in atomic slots and
 * handed to NativeRemoteTask on the main task's next onIdle pass. Task callbacks are matched by
 * identity against mRemoteSupportTask or mEscalationRemoteSupportTask under mTaskLock, and the
 * feature objects built in onPeerSetup report back through the ICallback methods. Escalation runs
 * reserve, then resolve, then a second task that becomes the main one when the main session
 * closes. Events update the notification, the operation log and every registered client.
 */
package com.lanretix.android.remotesupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.WindowManager;

import com.lanretix.android.remotesupport.task.CancelTask;
import com.lanretix.android.remotesupport.task.Config;
import com.lanretix.android.remotesupport.task.RemoteSupportTask;
import com.lanretix.android.remotesupport.task.ReserveTask;
import com.lanretix.android.remotesupport.task.ResolveTask;
import com.lanretix.android.remotesupport.util.Preferences;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telvezo.android.framebuffer.FrameBufferScaler;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.IOdaSession;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.ClipboardSharing;
import jp.co.telvezo.oru.peer.Command;
import jp.co.telvezo.oru.peer.DesktopPaint;
import jp.co.telvezo.oru.peer.DesktopSharing;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.EscalationRequest;
import jp.co.telvezo.oru.peer.FileTransfer;
import jp.co.telvezo.oru.peer.PointIndicator;
import jp.co.telvezo.oru.peer.Reboot;
import jp.co.telvezo.oru.peer.RemoteControl;
import jp.co.telvezo.oru.peer.SupportLog;
import jp.co.telvezo.oru.peer.SystemInformationPush;
import jp.co.telvezo.oru.peer.Timer;
import jp.co.telvezo.oru.peer.UrlPush;
import jp.co.telvezo.oru.peer.Vaccine;

/**
 * One instance serves as the callback target for the tasks and for every per-session feature
 * object, so each handler that can be reached from both sessions compares the task or object it
 * receives against the two task fields before acting.
 */
public class OruService extends Service
	implements
		RemoteSupportTask.ICallback,
		ConnectionStatus.ICallback,
		FunctionStatus.ICallback,
		RemoteControl.ICallback,
		UrlPush.ICallback,
		Command.ICallback,
		Timer.ICallback,
		PointIndicator.ICallback,
		DesktopPaint.ICallback,
		Escalation.ICallback,
		SystemInformationPush.ICallback,
		Reboot.ICallback,
		Vaccine.ICallback,
		FileTransfer.ICallback,
		DesktopSharing.ICallback
{
	/**
	 * mStatus moves from IDLE to STARTED in start(), to STOPPING from stop() or an interrupt, and
	 * back to IDLE in onStopped once neither task remains.
	 */
	private static final int STATUS_IDLE = 0;
	private static final int STATUS_STARTED = 1;
	private static final int STATUS_STOPPING = 2;
	/**
	 * Results returned by the binder start(); a start is refused whenever a main task still
	 * exists.
	 */
	public static final int START_ERROR_UNKNOWN = -1;
	public static final int START_ERROR_OK = 0;
	public static final int START_ERROR_ALREADY_STARTED = 1;
	public static final int START_ERROR_STOPPING = 2;
	/**
	 * Values for the permission slots. INVALID (-1) means no decision is waiting, and the
	 * process*Request methods reset a slot to it after consuming the value.
	 */
	public static final int REMOTE_CONTROL_PERMISSION_INVALID = -1;
	public static final int REMOTE_CONTROL_PERMISSION_DECLINE = 0;
	public static final int REMOTE_CONTROL_PERMISSION_ACCEPT = 1;
	public static final int REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY = 2;
	public static final int REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER = 3;
	/**
	 * Passed as the first two Config arguments for both the main and the escalation
	 * RemoteSupportTask.
	 */
	private static final long RETRY_INTERVAL_MS = 10000;
	private static final int MAX_RETRY_COUNT = 15;
	private static final String TAG = "OruService";
	/**
	 * These match the permission codes: BOOL_NONE equals INVALID (-1), BOOL_FALSE equals DECLINE
	 * (0) and BOOL_TRUE equals ACCEPT (1), so a reboot or file transfer answer stored as BOOL_TRUE
	 * passes the later == REMOTE_CONTROL_PERMISSION_ACCEPT checks.
	 */
	private static final int BOOL_NONE = -1;
	private static final int BOOL_FALSE = 0;
	private static final int BOOL_TRUE = 1;
	/**
	 * Results of checkEscalationStatus, which decide whether a closing main session hands over to
	 * the escalation session.
	 */
	private static final int ESCALATION_IS_NOT_ACTIVATED_YET = 0;
	private static final int ESCALATION_IS_ACTIVATING = 1;
	private static final int ESCALATION_IS_ACTIVATED = 2;
	/**
	 * With a cap of 10000, addOperationLog keeps at most 9,999 lines, because it drops the oldest
	 * line once the size reaches 9,999.
	 */
	private static final int MAX_OPERATION_LOG_LINES = 10000;
	private int mStatus = STATUS_IDLE;
	private ServerConfig mServerConfig = null;
	private Config mRemoteSupportTaskConfig = null;
	private Config mEscalationReserveTaskConfig = null;
	private Config mEscalationResolveTaskConfig = null;
	private Config mEscalationCancelTaskConfig = null;
	private String mRootPem = null;
	private String mUserId = null;
	/**
	 * Clients registered through the binder; each notify* method reaches them through
	 * walkCallbacks.
	 */
	private final RemoteCallbackList<IOruServiceCallback> mCallbackList = new RemoteCallbackList<IOruServiceCallback>();
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service. It is
	 * handed to the feature objects and to the ODA contexts.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Messages of the current session. They go to the thank-you, reconnect and preference
	 * snapshots and can be seeded from start().
	 */
	private final List<String> mOperationLog = new LinkedList<String>();
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	private SessionState mSessionState = null;
	private RemoteSupportTask mRemoteSupportTask = null;
	/**
	 * Set in onSessionOpened and cleared on disconnect or stop. stopMainTask and the reserve
	 * handler use it to choose between a graceful close and an abort or cancel.
	 */
	private boolean mRemoteSupportTaskConnected = false;
	private Thread mThread = null;
	private RemoteControl mRemoteControl = null;
	/**
	 * Single-slot handoff from binder or feature callbacks to the main task's idle pass. The first
	 * value set wins until processRemoteControlRequest consumes it.
	 */
	private AtomicInteger mRemoteControlPermitted = new AtomicInteger(REMOTE_CONTROL_PERMISSION_INVALID);
	/**
	 * Remembers across a reconnect whether remote control was accepted permanently.
	 * takeOverFunctionStatus reapplies it to the new RemoteControl.
	 */
	private boolean mShouldAcceptPermanentlyRemoteControlOnSessionOpend = false;
	private Reboot mReboot = null;
	private AtomicInteger mRebootPermitted = new AtomicInteger(REMOTE_CONTROL_PERMISSION_INVALID);
	/**
	 * Set by stopMainTask and consumed by processStopRequest on the main task's idle pass, which
	 * then closes the session.
	 */
	private AtomicBoolean mIsStopRequested = new AtomicBoolean(false);
	/**
	 * Set by onPushItemCompleted and consumed on the next main idle pass, so completions that
	 * arrive between two passes are reported once.
	 */
	private AtomicBoolean mIsPushItemCompleted = new AtomicBoolean(false);
	/**
	 * State of the escalation pipeline: the request, the cookie returned by the reservation, the
	 * reserve and resolve web tasks, and the second session with its own feature objects, which
	 * onEscalationActivated moves into the main fields.
	 */
	private EscalationRequest mEscalationRequest = null;
	private String mEscalationCookie = null;
	private ReserveTask mEscalationReserveTask = null;
	private ResolveTask mEscalationResolveTask = null;
	private SessionState mEscalationSessionState = null;
	private RemoteSupportTask mEscalationRemoteSupportTask = null;
	private boolean mEscalationRemoteSupportTaskConnected = false;
	private AtomicBoolean mIsEscalationStopRequested = new AtomicBoolean(false);
	/**
	 * True when stopping the main task waits for the escalation task to stop first. onStopped
	 * calls stopMainTask once the escalation task reports.
	 */
	private boolean mRemoteSupportTaskStopHasPending = false;
	private RemoteControl mEscalationRemoteControl = null;
	private Reboot mEscalationReboot = null;
	private DesktopSharing mEscalationDesktopSharing = null;
	/* ワクチンによる中断要求フラグ（セッション終了時に中断画面を表示する） */
	private AtomicBoolean mIsInterruptRequested = new AtomicBoolean(false);
	/**
	 * Slot for the user's file transfer answer, consumed by processFileTransferRequest on the main
	 * idle pass.
	 */
	private AtomicInteger mFileTransferPermitted = new AtomicInteger(REMOTE_CONTROL_PERMISSION_INVALID);
	private RemoteSupportNotification mNotification = null;
	private FileTransferNotification mFileTransferNotification;
	private ConnectionStatus mConnectionStatus = null;
	private FunctionStatus mFunctionStatus = null;
	private NotificationManager mNM;
	/**
	 * The active exclusive function follows onExclusiveStatusChanged. The pending one holds the
	 * function to resume when the next session opens, set from start() or by
	 * handOverFunctionStatus.
	 */
	private int mActiveExclusiveFunction = FunctionStatus.NONE;
	private int mPendingExclusiveFunction = FunctionStatus.NONE;
	private DesktopSharing mDesktopSharing = null;
	/**
	 * The wallpaper bitmap and clear flag are kept for DesktopSharing through getBitmap and
	 * setBitmap. restoreWallpaper writes the bitmap back and resets both fields.
	 */
	private Bitmap mBitmap = null;
	private Boolean mWallpaperClear = false;
	/**
	 * Tracks whether startForegroundCompat has run since the last stopForegroundCompat, so each is
	 * applied only once.
	 */
	private Boolean mStartForegroundState = false;
	/**
	 * Taken from onStart's "extraIntent" extra, or reloaded from the application object. It is
	 * passed in when ODA contexts are created or updated.
	 */
	private Intent mExtraIntent = null;
	private MediaProjection.Callback mMediaProjectionCallback = null;
	private MediaProjection.Callback mEscalationMediaProjectionCallback = null;
	/**
	 * ODA context chosen for each session in findFirstOdaContext. Media projection stop and update
	 * requests go to it when it is an OdaContextMediaProjection.
	 */
	private IOdaContext mOdaContext = null;
	private IOdaContext mEscalationOdaContext = null;
	/**
	 * Set in onDestroy so that startThankyouActivity still clears its state but no longer launches
	 * an activity.
	 */
	private boolean mIsKillRequested = false;
	/**
	 * One step of a broadcast: walkCallbacks calls it once for each registered client.
	 */
	private interface CallbackWalker
	{
		void onCallback(IOruServiceCallback callback) throws RemoteException;
	}
	/**
	 * Binder interface handed to clients in onBind. Its methods run on binder threads, so they
	 * either take mTaskLock or write only the atomic permission slots.
	 */
	private final IOruService.Stub mBinder = new IOruService.Stub() {
		// Under mTaskLock, refuses while a main task exists (mapping mStatus to an error code),
		// then resets the per-session flags, builds the session state, creates the media
		// projection callback, starts the task thread and sets STARTED. Returns START_ERROR_OK
		// only after the thread is running.
		@Override
		public int start(String host, int port, boolean isSecure, String path, int exclusiveFunction, boolean shouldAcceptPermanentlyRemoteControl, List<String> operationLog, String userId) throws RemoteException
		{
			Log.i(TAG, "start() called.");
			synchronized (mTaskLock) {
				// A task left over from a session that is still stopping stays assigned until
				// onStopped clears it. For example, a call during STOPPING returns
				// START_ERROR_STOPPING (2).
				if (mRemoteSupportTask != null) {
					Log.e(TAG, "failed to start. mRemoteSupportTask != null.");
					switch (mStatus) {
					case STATUS_STARTED:
						return START_ERROR_ALREADY_STARTED;
					case STATUS_STOPPING:
						return START_ERROR_STOPPING;
					default:
						return START_ERROR_UNKNOWN;
					}
				}
				// Leftover stop, interrupt or connection flags from the previous session would
				// otherwise close or reroute the new one.
				mRemoteSupportTaskStopHasPending = false;
				mRemoteSupportTaskConnected = false;
				mIsStopRequested.set(false);
				mIsInterruptRequested.set(false);
				OperatorEndPoint endPoint = new OperatorEndPoint(host, port, isSecure, path);
				mSessionState = new SessionState(endPoint, ((OruApplication) getApplication()).getConnectedSmsUid(),
						exclusiveFunction,
						shouldAcceptPermanentlyRemoteControl,
						operationLog);
				// The passed log is copied only when the service's own log is empty, so a log the
				// service already holds is not duplicated.
				if ((mOperationLog.size() == 0) && (operationLog.size() > 0)) {
					setOperationLog(operationLog);
				}
				mPendingExclusiveFunction = exclusiveFunction;
				mShouldAcceptPermanentlyRemoteControlOnSessionOpend = shouldAcceptPermanentlyRemoteControl;
				mUserId = userId;
				mRemoteSupportTask = new RemoteSupportTask(mRemoteSupportTaskConfig, mSessionState.getEndPoint(), mRootPem, OruService.this);
				// The callback must exist before the task thread starts, because onPeerSetup reads
				// it through createOdaContexts.
				mMediaProjectionCallback = createMediaProjectionCallback();
				mThread = new Thread(mRemoteSupportTask);
				mThread.start();
				setStatus(STATUS_STARTED);
			}
			return START_ERROR_OK;
		}
		// Appends every line without applying the MAX_OPERATION_LOG_LINES cap.
		private void setOperationLog(List<String> operationLog) {
			for (String log : operationLog) {
				mOperationLog.add(log);
			}
		}
		// Tells clients first, then either marks the service STOPPING and stops the tasks, or,
		// when no session is running, goes straight to the thank-you screen, which also clears the
		// log and the function status.
		@Override
		public void stop() throws RemoteException
		{
			Log.i(TAG, "stop() called.");
			notifyStopRequested();
			Preferences.pop(OruService.this);
			synchronized (mTaskLock) {
				if (mStatus == STATUS_STARTED) {
					setStatus(STATUS_STOPPING);
					stopTasks();
				} else {
					Log.i(TAG, "stop failed. service is not started.");
					startThankyouActivity();
				}
			}
		}
		@Override
		public boolean registerCallback(IOruServiceCallback callback) throws RemoteException
		{
			return mCallbackList.register(callback);
		}
		@Override
		public boolean unregisterCallback(IOruServiceCallback callback) throws RemoteException
		{
			return mCallbackList.unregister(callback);
		}
		// Clears the pending prompt, parks the user's answer for the next idle pass and echoes it
		// to every client. A second answer before that pass is logged and not stored, yet it is
		// still echoed. Always returns true.
		@Override
		public boolean permitRemoteControl(int permission) throws RemoteException
		{
			mHasPendingRemoteControlRequest = false;
			setRemoteControlPermitted(permission);
			notifyRemoteControlPermitted(permission);
			return true;
		}
		// Only the first answer fills the slot until processRebootRequest consumes it. For
		// example, true stores BOOL_TRUE (1), which that method reads as ACCEPT.
		@Override
		public boolean permitReboot(boolean permission) throws RemoteException
		{
			if (!mRebootPermitted.compareAndSet(REMOTE_CONTROL_PERMISSION_INVALID, permission ? BOOL_TRUE : BOOL_FALSE)) {
				Log.w(TAG, "mRebootPermitted is already set.");
			}
			notifyRebootPermitted(permission);
			return true;
		}
		// Same slot rule as permitReboot. processFileTransferRequest permits the transfer only for
		// BOOL_TRUE (1).
		@Override
		public boolean permitFileTransfer(boolean permission) throws RemoteException
		{
			if (!mFileTransferPermitted.compareAndSet(REMOTE_CONTROL_PERMISSION_INVALID, permission ? BOOL_TRUE : BOOL_FALSE)) {
				Log.w(TAG, "mileTransferPermitted is already set.");
			}
			notifyFileTransferPermitted(permission);
			return true;
		}
		// mRemoteControlCanceled starts as true, so this reports true until a remote control
		// request arrives.
		@Override
		public boolean isRemoteControlCanceled() throws RemoteException
		{
			return mRemoteControlCanceled.get();
		}
		@Override
		public void updateMediaProjectionIntent() throws RemoteException {
			updateMediaProjectionOdaContexts();
		}
		@Override
		public void cancelMediaProjectionIntent() throws RemoteException {
			cancelMediaProjectionOdaContexts();
		}
	};
	/**
	 * Every client gets the same stub, so all clients share one session.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}
	/**
	 * Builds fixed configurations for the main task and for the escalation reserve, resolve and
	 * cancel tasks, then loads the root certificate text. If that read fails, the service stops
	 * itself and the config fields stay built, but mRootPem stays null.
	 */
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NativeRemoteTask.init();
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mServerConfig = new ServerConfig(getString(R.string.webapi_hostname),
										 getString(R.string.webapi_service_id),
										 getString(R.string.webapi_service_company_code));
		// The main task gets 15 and 10000 ms through the named constants. The reserve and resolve
		// tasks get 0 and 2000, and the cancel task gets 10 and 2000, in the same argument
		// positions.
		mRemoteSupportTaskConfig = new Config(MAX_RETRY_COUNT, RETRY_INTERVAL_MS, 0);
		mEscalationReserveTaskConfig = new Config(0, 2000, 0);
		mEscalationResolveTaskConfig = new Config(0, 2000, 0);
		mEscalationCancelTaskConfig = new Config(10, 2000, 0);
		try {
			mRootPem = getRootPem();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			stopSelf();
			return;
		}
	}
	/**
	 * Puts the service in the foreground immediately with a generic "app running" notification,
	 * then handles the intent. A clear intent wipes the log, restores the wallpaper and stops the
	 * service. An external-app intent opens the start screen. An "extraIntent" extra is kept for
	 * later ODA contexts.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.i(TAG, "onStart");
		super.onStart(intent, startId);
		// The title text comes from a platform string resource looked up by name and is formatted
		// with the app label.
		int titleId = Resources.getSystem().getIdentifier("app_running_notification_title", "string", "android");
		Notification notification = new Notification.Builder(this, getString(R.string.notify_channel_id))
				.setContentText(getString(titleId, getString(R.string.app_label)))
				.setSmallIcon(R.drawable.statusicon).build();
		// From Android 14 startForeground takes a type. A clear intent only needs a special-use
		// type, while other starts declare media projection so that screen capture can run.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(R.string.app_name, notification);
		} else {
			if (IntentFactory.isClearIntent(intent)) {
				startForeground(R.string.app_name, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			} else {
				startForeground(R.string.app_name, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			}
		}
		if (IntentFactory.isClearIntent(intent)) {
			clearOperationLog();
			restoreWallpaper();
			stopSelf();
		} else if (IntentFactory.isStartFromExternalAppIntent(intent)) {
			startActivity(IntentFactory.createStartIntent(this));
		}
		if (intent != null && intent.hasExtra("extraIntent")) {
			final Intent extraIntent = intent.getParcelableExtra("extraIntent");
			if (extraIntent != null) {
				Log.i(TAG, "extraIntent != null");
				mExtraIntent = extraIntent;
			}
		}
	}
	/**
	 * Removes all notifications and the wake lock, then stops the tasks with mIsKillRequested
	 * already set, so no thank-you activity is launched while the service is being destroyed.
	 */
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		mNM.cancelAll();
		releaseWakeLock();
		mIsKillRequested = true;
		Log.d(TAG, "onDestroy mIsKillRequested = true");
		stopTasks();
	}
	/**
	 * Returning true makes the platform call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "onUnbind");
		super.onUnbind(intent);
		return true;
	}
	@Override
	public void onRebind(Intent intent)
	{
		Log.i(TAG, "onRebind");
		super.onRebind(intent);
	}
	/**
	 * Each session gets its own callback. When the system ends a projection, the callback stops
	 * projection in both sessions' contexts, tells clients and brings the app's activity to the
	 * front so capture can be granted again.
	 */
	private MediaProjection.Callback createMediaProjectionCallback() {
		return new MediaProjection.Callback() {
			@Override
			public void onStop() {
				synchronized (mTaskLock) {
					stopMediaProjectionOdaContexts();
					notifyMediaProjectionStopped();
					resumeActivity();
				}
			}
		};
	}
	/**
	 * Covers both sessions because one projection ending affects whichever session still exists.
	 */
	private void stopMediaProjectionOdaContexts() {
		synchronized (mTaskLock) {
			if (mRemoteSupportTask != null) {
				stopMediaProjectionOdaContext(mRemoteSupportTask);
			}
			if (mEscalationRemoteSupportTask != null) {
				stopMediaProjectionOdaContext(mEscalationRemoteSupportTask);
			}
		}
	}
	/**
	 * Rereads the projection intent from the application object, then passes it to each existing
	 * session's context.
	 */
	private void updateMediaProjectionOdaContexts() {
		synchronized (mTaskLock) {
			mExtraIntent = ((OruApplication) getApplication()).getExtraIntent();
			if (mRemoteSupportTask != null) {
				updateMediaProjectionOdaContext(mRemoteSupportTask);
			}
			if (mEscalationRemoteSupportTask != null) {
				updateMediaProjectionOdaContext(mEscalationRemoteSupportTask);
			}
		}
	}
	/**
	 * Only brings the activity forward, and only while at least one task exists; the contexts
	 * themselves are not changed.
	 */
	private void cancelMediaProjectionOdaContexts() {
		synchronized (mTaskLock) {
			if (mRemoteSupportTask != null ||
					mEscalationRemoteSupportTask != null) {
				resumeActivity();
			}
		}
	}
	/**
	 * The task reference selects the context. A task that is neither current task is ignored, as
	 * is a context that is not projection-based.
	 */
	private void stopMediaProjectionOdaContext(RemoteSupportTask task) {
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				if (mOdaContext instanceof OdaContextMediaProjection) {
					((OdaContextMediaProjection) mOdaContext).stopMediaProjection();
				}
			} else if (task == mEscalationRemoteSupportTask) {
				if (mEscalationOdaContext instanceof OdaContextMediaProjection) {
					((OdaContextMediaProjection) mEscalationOdaContext).stopMediaProjection();
				}
			}
		}
	}
	private void updateMediaProjectionOdaContext(RemoteSupportTask task) {
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				if (mOdaContext instanceof OdaContextMediaProjection) {
					((OdaContextMediaProjection) mOdaContext).updateMediaProjectionIntent(mExtraIntent);
				}
			} else if (task == mEscalationRemoteSupportTask) {
				if (mEscalationOdaContext instanceof OdaContextMediaProjection) {
					((OdaContextMediaProjection) mEscalationOdaContext).updateMediaProjectionIntent(mExtraIntent);
				}
			}
		}
	}
	/**
	 * Only the main task builds the wake lock, the notifications and the status trackers; an
	 * escalation task reuses them. The dim wake lock is held without a timeout until
	 * releaseWakeLock runs from onStopped or onDestroy.
	 */
	@Override
	public void onStarted(RemoteSupportTask task)
	{
		if (task == mRemoteSupportTask) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
			mWakeLock.acquire();
			mNotification = new RemoteSupportNotification(this);
			mFileTransferNotification = new FileTransferNotification(this);
			mConnectionStatus = new ConnectionStatus(this);
			mFunctionStatus = new FunctionStatus(this);
		}
	}
	/**
	 * Pairs the new contexts with the projection callback of the matching task. A task that is
	 * neither current task gets a null callback.
	 */
	private IOdaContext[] createOdaContexts(RemoteSupportTask task) {
		OruApplication app = (OruApplication) getApplication();
		MediaProjection.Callback callback = null;
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				callback = mMediaProjectionCallback;
			} else if (task == mEscalationRemoteSupportTask) {
				callback = mEscalationMediaProjectionCallback;
			}
		}
		return app.createOdaContexts(mExtraIntent, mHandler, callback);
	}
	/**
	 * Records the chosen context per task so that later media projection stop and update requests
	 * reach the session that actually uses it.
	 */
	private IOdaContext findFirstOdaContext(RemoteSupportTask task, IOdaContext[] odaContexts) {
		Log.w(TAG, "findFirstAvailable");
		IOdaContext context = OdaContextWrappter.findFirstAvailable(odaContexts);
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				mOdaContext = context;
			} else if (task == mEscalationRemoteSupportTask) {
				mEscalationOdaContext = context;
			}
		}
		return context;
	}
	/**
	 * Builds the initial desktop sharing values under keys 1, 2, 4 and 8, with the frame buffer
	 * scale under key 4. The copy loop adds only keys missing from the new array, which starts
	 * empty, so the result holds the same four entries in the same order.
	 */
	private SparseIntArray setupDesktopSharingInitialParams()
	{
		final SparseIntArray params_org = new SparseIntArray();
		int fbscale = (int)FrameBufferScaler.getScaledReasonableScale(
				(WindowManager)getSystemService(WINDOW_SERVICE));
		// パラメータ種別(1,2,4,8)ごとの初期値
		params_org.append(1, 0);
		params_org.append(2, 60);
		params_org.append(4, fbscale);
		params_org.append(8, 50);
		final SparseIntArray params = new SparseIntArray();
		for (int index = 0; index < params_org.size(); index++) {
			final int key = params_org.keyAt(index);
			if (params.indexOfKey(key) < 0) {
				params.append(key, params_org.get(key));
			}
		}
		return params;
	}
	/**
	 * Opens an ODA session on the first available context, builds one feature object per peer
	 * feature and registers each with NativeRemoteTask under the task's objectId. The frame
	 * buffer, user input and native library folder go to setOda. The feature objects this class
	 * must reach later are stored in the main or escalation fields, chosen by task identity.
	 */
	@Override
	public void onPeerSetup(RemoteSupportTask task, long objectId)
	{
		IOdaContext[] odaContexts = createOdaContexts(task);
		IOdaContext context = findFirstOdaContext(task, odaContexts);
		IOdaSession odaSession = context.create();
		RemoteControl remoteControl = new RemoteControl(this, mHandler, this, odaSession.getUserInput());
		UrlPush urlPush = new UrlPush(this, this);
		Reboot reboot = new Reboot(this, this);
		Command command = new Command(this, this);
		SystemInformationPush systemInformationPush = new SystemInformationPush(this, this);
		// Timer, DesktopSharing and Escalation receive the task itself, and it comes back as the
		// object in their callbacks, which is how those handlers tell the two sessions apart.
		Timer timer = new Timer(this, task);
		PointIndicator pointIndicator = new PointIndicator(this, mHandler, this);
		DesktopPaint desktopPaint = new DesktopPaint(this, mHandler, this);
		DesktopSharing desktopSharing = new DesktopSharing(this, this, task);
		Escalation escalation = new Escalation(this, task);
		ClipboardSharing clipboardSharing = new ClipboardSharing(this);
		Vaccine vaccine = new Vaccine(this);
		// For an escalation task escalating() is already true here, because
		// mEscalationRemoteSupportTask is set before its thread starts.
		SupportLog supportLog = new SupportLog(this, escalating());
		FileTransfer fileTrasnfer = new FileTransfer(this, this);
		NativeRemoteTask.setRemoteControl(objectId, remoteControl);
		NativeRemoteTask.setUrlPush(objectId, urlPush);
		NativeRemoteTask.setReboot(objectId, reboot);
		NativeRemoteTask.setCommand(objectId, command);
		NativeRemoteTask.setSystemInformationPush(objectId, systemInformationPush);
		NativeRemoteTask.setTimer(objectId, timer);
		NativeRemoteTask.setPointIndicator(objectId, pointIndicator);
		NativeRemoteTask.setDesktopPaint(objectId, desktopPaint);
		NativeRemoteTask.setDesktopSharing(objectId, desktopSharing);
		NativeRemoteTask.setEscalation(objectId, escalation);
		NativeRemoteTask.setClipboardSharing(objectId, clipboardSharing);
		NativeRemoteTask.setVaccine(objectId, vaccine);
		NativeRemoteTask.setSupportLog(objectId, supportLog);
		NativeRemoteTask.setFileTransfer(objectId, fileTrasnfer);
		NativeRemoteTask.setOda(objectId, odaSession.getFrameBuffer(), odaSession.getUserInput(), getApplicationInfo().nativeLibraryDir);
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				mRemoteControl = remoteControl;
				mReboot = reboot;
				mDesktopSharing = desktopSharing;
			} else if (task == mEscalationRemoteSupportTask) {
				mEscalationRemoteControl = remoteControl;
				mEscalationReboot = reboot;
				mEscalationDesktopSharing = desktopSharing;
			}
		}
	}
	/**
	 * Only the main task drives the connection status; an escalation retry changes nothing
	 * visible.
	 */
	@Override
	public void onConnecting(RemoteSupportTask task, int retryCount)
	{
		Log.i(TAG, String.format("onConnecting(%d)", retryCount));
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				mConnectionStatus.notifyConnecting();
			}
		}
	}
	/**
	 * Every session first receives the initial desktop sharing values. The main session then
	 * resumes any handed-over function and reports escalation as enabled. The escalation session
	 * is reported disabled with the request text, and the main session is re-enabled only if it is
	 * still connected.
	 */
	@Override
	public void onSessionOpened(RemoteSupportTask task, long objectId)
	{
		Log.i(TAG, String.format("onSessionOpened(%d)", objectId));
		NativeRemoteTask.pushDesktopSharingParams(objectId, setupDesktopSharingInitialParams());
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				mRemoteSupportTaskConnected = true;
				notifyConnected();
				mConnectionStatus.notifyConnected();
				takeOverFunctionStatus(objectId);
				NativeRemoteTask.reportEscalationEnabled(objectId);
				resumeActivity();
			} else if (task == mEscalationRemoteSupportTask) {
				mEscalationRemoteSupportTaskConnected = true;
				Log.i(TAG, String.format("reportEscalationDisabled(%s)", mEscalationRequest.toString()));
				NativeRemoteTask.reportEscalationDisabled(objectId, mEscalationRequest.toString());
				if (mRemoteSupportTask != null && mRemoteSupportTaskConnected) {
					NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
				} else {
					Log.i(TAG, "escalation source is not connected yet.");
				}
			}
		}
	}
	/**
	 * On each main idle pass the parked user decisions are delivered in a fixed order, and the
	 * stop request is handled last, so decisions made before a stop still reach the native side
	 * before the close. The escalation task only handles its own stop request.
	 */
	@Override
	public void onIdle(RemoteSupportTask task, long objectId)
	{
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				processRemoteControlRequest(objectId);
				processRebootRequest(objectId);
				processFileTransferRequest(objectId);
				processPushItemCompleted(objectId);
				processStopRequest(task, mIsStopRequested);
			} else if (task == mEscalationRemoteSupportTask) {
				processStopRequest(task, mIsEscalationStopRequested);
			}
		}
	}
	/**
	 * An escalation task whose objectId is still 0 is treated as created but not yet holding a
	 * session, so it cannot take over.
	 */
	private int checkEscalationStatus()
	{
		if (mEscalationRemoteSupportTask == null) {
			return ESCALATION_IS_NOT_ACTIVATED_YET;
		} else if (mEscalationRemoteSupportTask.getObjectId() == 0) {
			return ESCALATION_IS_ACTIVATING;
		} else {
			return ESCALATION_IS_ACTIVATED;
		}
	}
	/**
	 * When the main session closes, the active function is ended and logged. An activated
	 * escalation then becomes the main session; otherwise any escalation in progress is aborted
	 * and the interrupt or thank-you screen is shown.
	 */
	@Override
	public void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId)
	{
		Log.i(TAG, "onSessionClosedSuccessfully");
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				int escalation_status = checkEscalationStatus();
				// Clients get the peer-cancel notice for a still pending remote control request
				// only when escalation has taken over.
				notifyAndLogFinished(mActiveExclusiveFunction, escalation_status == ESCALATION_IS_ACTIVATED);
				switch (escalation_status) {
				case ESCALATION_IS_ACTIVATED:
					onEscalationActivated();
					break;
				case ESCALATION_IS_ACTIVATING:
					Log.i(TAG, "Escalation is activating, but not active yet. abort escalation.");
					abortPendingEscalation();
					startThankyouOrInterruptActivity();
					break;
				default:
					Log.i(TAG, "Escalation is not activated yet. abort escalation.");
					abortPendingEscalation();
					startThankyouOrInterruptActivity();
					break;
				}
			} else if (task == mEscalationRemoteSupportTask) {
				Log.i(TAG, "escalation session closed successfully.");
			}
		}
	}
	/**
	 * getAndSet consumes the vaccine interrupt flag. The interrupt path marks STOPPING and keeps
	 * the log, while the thank-you path clears the log and the function status.
	 */
	private void startThankyouOrInterruptActivity() {
		if (mIsInterruptRequested.getAndSet(false)) {
			setStatus(STATUS_STOPPING);
			startInterruptActivity();
		} else {
			startThankyouActivity();
		}
	}
	/**
	 * Saves the active exclusive function as pending, so that a reconnected session resumes it in
	 * takeOverFunctionStatus.
	 */
	@Override
	public void onSessionClosed(RemoteSupportTask task, long objectId)
	{
		Log.i(TAG, String.format("onSessionClosed(%d)", objectId));
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				mRemoteControl.stopCursor();
				handOverFunctionStatus(objectId);
			}
		}
	}
	/**
	 * The main task keeps retrying unless its session already closed or a stop was requested. An
	 * escalation task is aborted only when it drops after connecting, so one that has not yet
	 * connected keeps retrying.
	 */
	@Override
	public void onDisconnected(RemoteSupportTask task, int retryCount)
	{
		Log.i(TAG, String.format("onDisconnected(%d)", retryCount));
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				mRemoteSupportTaskConnected = false;
				mConnectionStatus.notifyDisconnected();
				// A main task that has already closed, or that was asked to stop before its next
				// idle pass could close it, is aborted instead of retried.
				if (mRemoteSupportTask.hasClosed() || mIsStopRequested.get()) {
					Log.i(TAG, "give up to retry because task is already closed or asked to stop.");
					mRemoteSupportTask.abort();
				}
			} else if (task == mEscalationRemoteSupportTask) {
				if (mEscalationRemoteSupportTaskConnected) {
					Log.i(TAG, "escalation disconnected. give up to retry.");
					mEscalationRemoteSupportTask.abort();
				}
				mEscalationRemoteSupportTaskConnected = false;
			}
		}
	}
	/**
	 * Only logged; the task's later callbacks handle the outcome.
	 */
	@Override
	public void onFatalErrorOccured(RemoteSupportTask task)
	{
		Log.i(TAG, "onFatalErrorOccured");
	}
	/**
	 * A failed main task aborts any escalation and opens the reconnect screen with a session
	 * snapshot and the log, so a new start() can resume the session.
	 */
	@Override
	public void onFailed(RemoteSupportTask task)
	{
		Log.i(TAG, "onFailed");
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				abortPendingEscalation();
				SessionState sessionState = handoverSessionState(mShouldAcceptPermanentlyRemoteControlOnSessionOpend);
				startActivity(IntentFactory.createReconnectIntent(this, sessionState, mOperationLog.toArray(new String[mOperationLog.size()])));
			}
		}
	}
	/**
	 * The snapshot uses the function active right now and the given permanent-accept choice,
	 * together with the current endpoint, SMS id and log.
	 */
	private SessionState handoverSessionState(boolean shouldAcceptPermanentlyRemoteControl) {
		SessionState sessionState = new SessionState(mSessionState.getEndPoint(),
				mSessionState.getSmsUid(),
				mActiveExclusiveFunction,
				shouldAcceptPermanentlyRemoteControl,
				mOperationLog);
		return sessionState;
	}
	/**
	 * An aborted main task ends the session with the thank-you screen.
	 */
	@Override
	public void onAborted(RemoteSupportTask task)
	{
		Log.i(TAG, "onAborted");
		synchronized (mTaskLock) {
			if (task == mRemoteSupportTask) {
				startThankyouActivity();
			}
		}
	}
	/**
	 * Clears the finished task's reference. When the escalation task ends and a main stop is
	 * pending, the main task is stopped now. Once neither task remains, the wake lock,
	 * notification and foreground state are dropped and the status returns to IDLE. The ODA
	 * contexts are terminated and clients notified after the lock is released.
	 */
	@Override
	public void onStopped(RemoteSupportTask task)
	{
		Log.i(TAG, "onStopped");
		boolean isServiceStopped = false;
		OruApplication app = (OruApplication) getApplication();
		synchronized (mTaskLock) {
			// After onEscalationActivated the old main task matches neither field. Its stop then
			// only reaches the both-null check, which fails while the new main task exists.
			if (task == mRemoteSupportTask) {
				mRemoteSupportTaskConnected = false;
				mRemoteSupportTask = null;
			} else if (task == mEscalationRemoteSupportTask) {
				mEscalationRemoteSupportTaskConnected = false;
				mEscalationRemoteSupportTask = null;
				if (mRemoteSupportTaskStopHasPending) {
					Log.i(TAG, "escalation stopped. stop main task...");
					stopMainTask();
				}
			}
			if ((mRemoteSupportTask == null) && (mEscalationRemoteSupportTask == null)) {
				releaseWakeLock();
				mNotification.cancel();
				stopForegroundCompat(R.string.app_name);
				setStatus(STATUS_IDLE);
				isServiceStopped = true;
			}
		}
		if (isServiceStopped) {
			app.terminateOdaContexts();
			notifyStopped();
		}
	}
	/**
	 * Nulling the field makes a second call, for example from onDestroy after onStopped, do
	 * nothing.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	/**
	 * Whether a "connected" line is already in the log decides the wording. For example, a
	 * CONNECT_OK after an earlier connect posts "reconnected", not "connected". Connecting states
	 * are only logged, while connected and disconnected states also update the notification.
	 */
	@Override
	public void onConnectionStatusChanged(int oldStatus, int newStatus)
	{
		Log.i(TAG, String.format("Connection Status has changed %d -> %d.", oldStatus, newStatus));
		switch (newStatus) {
		case ConnectionStatus.CONNECT_NG: // 接続中
			if (isConnectedLog()) {
				addOperationLog(getString(R.string.notify_reconnecting));
			} else {
				addOperationLog(getString(R.string.notify_connecting));
			}
			break;
		case ConnectionStatus.CONNECT_OK: // 接続完了
			if (isConnectedLog()) {
				notifyEvent(R.string.notify_reconnected);
			} else {
				notifyEvent(R.string.notify_connected);
			}
			break;
		case ConnectionStatus.RECONNECT_OK:
			notifyEvent(R.string.notify_reconnected);
			break;
		case ConnectionStatus.RECONNECTING:
			addOperationLog(getString(R.string.notify_reconnecting));
			break;
		case ConnectionStatus.DISCONNECTED: // 切断
			notifyEvent(R.string.notify_disconnected);
			break;
		case ConnectionStatus.RECONNECT_NG:
			addOperationLog(getString(R.string.notify_reconnecting));
			break;
		default:
			break;
		}
	}
	/**
	 * A running command takes precedence over the exclusive function. Only the three named
	 * functions are written to the log; the "none" text only updates the notification.
	 */
	@Override
	public void onFunctionStatusChanged(int functionStatus, boolean isCommandStarted)
	{
		String stateMessage;
		if (isCommandStarted) {
			stateMessage = getString(R.string.notify_state_command);
		} else {
			switch (functionStatus) {
			case FunctionStatus.REMOTE_CONTROL: // リモート操作
				stateMessage = getString(R.string.notify_state_remote_control);
				addOperationLog(stateMessage);
				break;
			case FunctionStatus.POINT_INDICATOR: // ポイント表示
				stateMessage = getString(R.string.notify_state_point_indicator);
				addOperationLog(stateMessage);
				break;
			case FunctionStatus.DESKTOP_PAINT: // 画面描画
				stateMessage = getString(R.string.notify_state_desktop_paint);
				addOperationLog(stateMessage);
				break;
			default:
				stateMessage = getString(R.string.notify_state_none);
				break;
			}
		}
		mNotification.setStatus(stateMessage);
	}
	/**
	 * Kept so that the close, failure and handover paths know which function was running.
	 */
	@Override
	public void onExclusiveStatusChanged(int oldStatus, int newStatus)
	{
		mActiveExclusiveFunction = newStatus;
		Log.i(TAG, String.format("onExclusiveStatusChanged %d -> %d", oldStatus, newStatus));
	}
	@Override
	public void onCommandStatusChanged(boolean oldStatus, boolean newStatus)
	{
		Log.i(TAG, String.format("onCommandStatusChanged %b -> %b", oldStatus, newStatus));
	}
	/**
	 * Starts true, so isRemoteControlCanceled reports canceled until a request arrives.
	 */
	private final AtomicBoolean mRemoteControlCanceled = new AtomicBoolean(true);
	/**
	 * True while an exclusive request waits for the user's answer. notifyAndLogFinished uses it to
	 * report a cancellation if the session ends first.
	 */
	private boolean mHasPendingRemoteControlRequest = false;
	/**
	 * An exclusive request asks the user by bringing the activity forward and notifying the
	 * clients. A non-exclusive request is accepted at once by parking ACCEPT for the next idle
	 * pass.
	 */
	@Override
	public void onRemoteControlRequested(boolean exclusively, boolean acceptPermanently)
	{
		Log.i(TAG, "onRemoteControlRequested");
		notifyEvent(R.string.notify_remote_control_requested);
		if (exclusively) {
			mHasPendingRemoteControlRequest = true;
			mRemoteControlCanceled.set(false);
			resumeActivity();
			notifyRemoteControlRequested(acceptPermanently);
		} else {
			mHasPendingRemoteControlRequest = false;
			mRemoteControlCanceled.set(false);
			setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_ACCEPT);
		}
	}
	/**
	 * Callback from RemoteControl that parks a DECLINE and tells clients, so the next idle pass
	 * turns remote control and cursor sync off.
	 */
	@Override
	public void permitRemoteControl()
	{
		mHasPendingRemoteControlRequest = false;
		setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_DECLINE);
		notifyRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_DECLINE);
	}
	@Override
	public void onRemoteControlCanceled()
	{
		onRemoteControlCanceled(true);
	}
	/**
	 * The flag lets the session-close path post the event without telling clients, while the
	 * peer's own cancel always tells them.
	 */
	private void onRemoteControlCanceled(boolean notifyToCallbacks)
	{
		Log.i(TAG, "onRemoteControlCanceled");
		mHasPendingRemoteControlRequest = false;
		mRemoteControlCanceled.set(true);
		notifyEvent(R.string.notify_remote_control_canceled);
		if (notifyToCallbacks) {
			notifyRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER);
		}
	}
	/**
	 * Resets the cancel flag, posts the event and ends the remote control state in FunctionStatus.
	 */
	@Override
	public void onRemoteControlFinished()
	{
		Log.i(TAG, "onRemoteControlFinished");
		mHasPendingRemoteControlRequest = false;
		mRemoteControlCanceled.set(false);
		notifyEvent(R.string.notify_remote_control_finished);
		mFunctionStatus.notifyRemoteControlFinished();
	}
	@Override
	public void onUrlPushed(String url)
	{
		mNotification.notifyClear();
		notifyEvent(R.string.notify_url_received);
	}
	/**
	 * When remote control permission is required, parks a DECLINE (if the slot is empty), so the
	 * next idle pass reports remote control as not permitted. processRebootRequest re-accepts it
	 * afterwards if the Reboot object is still remote controlling.
	 */
	@Override
	public void onRebootRequested(boolean requiredRemoteControlPermission)
	{
		if (requiredRemoteControlPermission) {
			setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_DECLINE);
		}
		notifyEvent(R.string.notify_reboot_requested);
		resumeActivity();
		notifyRebootRequested();
	}
	/**
	 * Saves a session snapshot with the current permanent-accept choice to preferences before the
	 * reboot.
	 */
	@Override
	public void onReadyToReboot()
	{
		putToPreferences(mRemoteControl.getAcceptsPermanently());
	}
	/**
	 * While escalating, only re-reports escalation as enabled on the main session.
	 */
	@Override
	public void onVaccineRequested()
	{
		if (escalating()) {
			NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
		}
	}
	/**
	 * Acts only while STARTED. It logs the interrupt, saves a snapshot, tells clients, re-enables
	 * escalation, sets the interrupt flag and stops the tasks. The flag makes
	 * startThankyouOrInterruptActivity show the interrupt screen when the session closes.
	 */
	@Override
	public void onVaccineInterrupted()
	{
		synchronized (mTaskLock) {
			if (mStatus == STATUS_STARTED) {
				addOperationLog(getString(R.string.notify_interrupt));
				putToPreferences(mRemoteControl.getAcceptsPermanently());
				notifyInterruptRequested();
				NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
				mIsInterruptRequested.set(true);
				stopTasks();
			} else {
				Log.i(TAG, "onVaccineInterrupted ignored.");
			}
		}
	}
	@Override
	public void onExecuteStarted()
	{
		notifyEvent(R.string.notify_command_started);
		mFunctionStatus.notifyCommandStarted();
	}
	@Override
	public void onExecuteFinished()
	{
		notifyEvent(R.string.notify_comannd_finished);
		mFunctionStatus.notifyCommandFinished();
	}
	@Override
	public void onShortcutExecuted()
	{
		mNotification.notifyClear();
		notifyEvent(R.string.notify_shortcut_executed);
	}
	/**
	 * The object is the task given to the Timer in onPeerSetup, so only the main session's timer
	 * drives the notification.
	 */
	@Override
	public void onTimerVisibilityChanged(boolean isVisible, Object object)
	{
		synchronized (mTaskLock) {
			if (object == mRemoteSupportTask) {
				if (isVisible) {
					mNotification.showTimer();
				} else {
					mNotification.hideTimer();
				}
			}
		}
	}
	@Override
	public void onTimerElapsed(long elapsed, Object object)
	{
		synchronized (mTaskLock) {
			if (object == mRemoteSupportTask) {
				mNotification.setTimerElapsed(elapsed);
			}
		}
	}
	@Override
	public void onPointIndicatorStarted()
	{
		notifyEvent(R.string.notify_point_indicator_started);
		mFunctionStatus.notifyPointIndicatorStarted();
	}
	@Override
	public void onPointIndicatorStopped()
	{
		notifyEvent(R.string.notify_point_indicator_stopped);
		mFunctionStatus.notifyPointIndicatorFinished();
	}
	@Override
	public void onDesktopPaintStarted()
	{
		notifyEvent(R.string.notify_desktop_paint_started);
		mFunctionStatus.notifyDesktopPaintStarted();
	}
	@Override
	public void onDesktopPaintStopped()
	{
		notifyEvent(R.string.notify_desktop_paint_stopped);
		mFunctionStatus.notifyDesktopPaintFinished();
	}
	/**
	 * Brings the activity forward and passes the operation code to clients, which handle the
	 * prompt and answer through permitFileTransfer.
	 */
	@Override
	public void onFileTransferRequested(int operation)
	{
		resumeActivity();
		notifyFileTransferStatusChanged(operation);
	}
	@Override
	public void onFileTransferStarted(int file_size)
	{
		mFileTransferNotification.setmFileSize(file_size);
	}
	/**
	 * Marks file transfer started in FunctionStatus, records the block size on the notification
	 * and posts the started event.
	 */
	@Override
	public void onFileReceived(int blockSize)
	{
		mFunctionStatus.notifyFileTransferStarted();
		mFileTransferNotification.setmBlockSize(blockSize);
		notifyFileTransferEvent(R.string.notify_file_transfer_started);
	}
	@Override
	public void onFileTransferStopped()
	{
		mFunctionStatus.notifyFileTransferFinished();
		notifyFileTransferEvent(R.string.notify_file_transfer_stopped);
	}
	@Override
	public void onFileTransferCanceled()
	{
		mFunctionStatus.notifyFileTransferCanceled();
		notifyFileTransferEvent(R.string.notify_file_transfer_canceled);
	}
	/**
	 * An operation code not listed leaves the message empty, so the notification status is set to
	 * an empty string.
	 */
	@Override
	public void onFileTransferStatusChanged(int operation)
	{
		String message = "";
		switch (operation) {
			case FunctionStatus.FILE_TRANSFER: // 開始
				message = getString(R.string.notify_file_transfer_started);
				break;
			case FunctionStatus.FILE_TRANSFER_FINISHED: // 停止
				message = getString(R.string.notify_file_transfer_stopped);
				break;
			case FunctionStatus.FILE_TRANSFER_CANCELED: // キャンセル
				message = getString(R.string.notify_file_transfer_canceled);
				break;
			default:
				break;
		}
		mFileTransferNotification.setStatus(message);
	}
	/**
	 * Brings the activity forward and passes FileTransfer.ERROR to clients through the same status
	 * callback used for requests.
	 */
	@Override
	public void onFileTransferErrored()
	{
		resumeActivity();
		// 1: エラー
		notifyFileTransferStatusChanged(FileTransfer.ERROR);
	}

	@Override
	public void onFileTransferBusied() {
		resumeActivity();
		// 7: ビジー
		notifyFileTransferStatusChanged(FileTransfer.BUSY);
	}
	/**
	 * Reported on the main session's objectId, so the main task must still exist when this is
	 * called.
	 */
	private void onEscalationErrorByWebApi()
	{
		// 2: WebAPIによるエラー
		NativeRemoteTask.reportEscalationError(mRemoteSupportTask.getObjectId(), 2);
	}
	/**
	 * Runs the cancel on a detached thread with its own retry config; the result is not observed
	 * here.
	 */
	private void cancelEscalationReservation(String cookie)
	{
		final CancelTask cancelTask = new CancelTask(mServerConfig, mEscalationCancelTaskConfig, mUserId, cookie);
		final Thread thread = new Thread(cancelTask);
		thread.start();
	}
	/**
	 * Clears the previous request and cookie, then starts the reservation thread. The request is
	 * recorded only once the thread has started. On OutOfMemoryError the error is reported and
	 * null is returned, so mEscalationReserveTask stays null and escalating() stays false.
	 */
	private ReserveTask startEscalation(EscalationRequest escalationRequest, long objectId)
	{
		mIsEscalationStopRequested.set(false);
		mEscalationRequest = null;
		mEscalationCookie = null;
		ReserveTask reserveTask = null;
		synchronized (mTaskLock) {
			try {
				reserveTask = new ReserveTask(mServerConfig, mEscalationReserveTaskConfig, mUserId, mEscalationReserveTaskHandler);
				final Thread thread = new Thread(reserveTask);
				thread.start();
				mEscalationRequest = escalationRequest;
			} catch (OutOfMemoryError oome) {
				Log.e(TAG, oome.toString());
				NativeRemoteTask.reportEscalationError(objectId, 2);
				return null;
			}
		}
		return reserveTask;
	}
	private void reportEscalationAlreadyStarted(long objectId)
	{
		Log.e(TAG, "escalaction start requested, but escalation has already run.");
		// 1: エスカレーション実行済み
		NativeRemoteTask.reportEscalationError(objectId, 1);
	}
	/**
	 * From the main session, a second request while escalating is rejected with code 1 and
	 * escalation is re-enabled; otherwise a reservation starts. From the escalation session, the
	 * request is always rejected and escalation stays disabled there.
	 */
	@Override
	public void onEscalationStartRequested(EscalationRequest escalationRequest, Object object)
	{
		Log.i(TAG, String.format("onEscalationStartRequested: %s", escalationRequest.toString()));
		synchronized (mTaskLock) {
			if (object instanceof RemoteSupportTask) {
				RemoteSupportTask task = (RemoteSupportTask) object;
				long objectId = task.getObjectId();
				if (task == mRemoteSupportTask) {
					if (escalating()) {
						reportEscalationAlreadyStarted(objectId);
						NativeRemoteTask.reportEscalationEnabled(objectId);
					} else {
						Log.i(TAG, "start escalation soon..");
						mEscalationReserveTask = startEscalation(escalationRequest, objectId);
					}
				} else if (task == mEscalationRemoteSupportTask) {
					reportEscalationAlreadyStarted(objectId);
					NativeRemoteTask.reportEscalationDisabled(objectId, mEscalationRequest.toString());
				} else {
					Log.e(TAG, "onEscalationAbortRequested from unknown task.");
				}
			} else {
				Log.e(TAG, "onEscalationStartRequested from unknown object.");
			}
		}
	}
	/**
	 * Only the main session may abort. It re-enables escalation and aborts whichever pipeline
	 * stages exist, and each stage clears its own field later from its callbacks.
	 */
	@Override
	public void onEscalationAbortRequested(Object object)
	{
		Log.i(TAG, "onEscalationAbortRequested");
		synchronized (mTaskLock) {
			if (object instanceof RemoteSupportTask) {
				RemoteSupportTask task = (RemoteSupportTask) object;
				long objectId = task.getObjectId();
				if (task == mRemoteSupportTask) {
					if (escalating()) {
						Log.i(TAG, "abort escalation soon..");
						NativeRemoteTask.reportEscalationEnabled(objectId);
						abortPendingEscalation();
					} else {
						Log.e(TAG, "escalation abort requested, but not escalating.");
					}
				} else if (task == mEscalationRemoteSupportTask) {
					Log.e(TAG, "must not reach here! escalation abroted from escalating.");
				} else {
					Log.e(TAG, "onEscalationAbortRequested from unknown task.");
				}
			} else {
				Log.e(TAG, "onEscalationAbortRequested from unknown object.");
			}
		}
	}
	/**
	 * True from the moment a reservation starts until the escalation task's field is cleared,
	 * whichever of the three stages is current.
	 */
	private boolean escalating()
	{
		return (mEscalationReserveTask != null) || (mEscalationResolveTask != null) || (mEscalationRemoteSupportTask != null);
	}
	/**
	 * The notify methods each wrap one client call in a CallbackWalker and send it through
	 * walkCallbacks.
	 */
	public void notifyStopRequested()
	{
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onStopRequested();
			}
		});
	}
	public void notifyStopped()
	{
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onStopped();
			}
		});
	}
	public void notifyConnected()
	{
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onConnected();
			}
		});
	}

	/*
	処理概要：登録済みコールバックへの通知処理
	*/
	private synchronized void walkCallbacks(CallbackWalker callbackWalker)
	{
		// beginBroadcast and finishBroadcast must pair, and RemoteCallbackList allows one
		// broadcast at a time, so no callback may re-enter walkCallbacks. Binder and task threads
		// notify at once, so each broadcast waits for the one before it. A RemoteException from
		// one client is logged and the remaining clients are still called.
		int n = mCallbackList.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				IOruServiceCallback callback = mCallbackList.getBroadcastItem(i);
				callbackWalker.onCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
		mCallbackList.finishBroadcast();
	}

	/*
	処理概要：リモート操作のコールバック
	*/
	private void notifyRemoteControlRequested(boolean requiredPositiveAction)
	{
		// The parameter is copied to a final local so the anonymous walker can capture it.
		final boolean isPositiveAction = requiredPositiveAction;
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onRemoteControlRequested(isPositiveAction);
			}
		});
	}

	/*
	処理概要：リモート操作の許可制御のコールバック
	*/
	private void notifyRemoteControlPermitted(int permission)
	{
		final int how = permission;
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onRemoteControlPermitted(how);
			}
		});
	}

	/*
	処理概要：端末再起動のコールバック
	*/
	private void notifyRebootRequested()
	{
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onRebootRequested();
			}
		});
	}

	/*
	処理概要：端末再起動の許可制御のコールバック
	*/
	private void notifyRebootPermitted(boolean permission)
	{
		final boolean how = permission;
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException
			{
				callback.onRebootPermitted(how);
			}
		});
	}

	private void notifyFileTransferStatusChanged(int status)
	{
		final int operation = status;
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException
			{
				callback.onFileTransferStatusChanged(operation);
			}
		});
	}

	private void notifyFileTransferPermitted(boolean permission)
	{
		final boolean how = permission;
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException
			{
				callback.onFileTransferPermitted(how);
			}
		});
	}

	private void notifyInterruptRequested()
	{
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onInterruptRequested();
			}
		});
	}

	private void notifyMediaProjectionStopped() {
		walkCallbacks(new CallbackWalker() {
			@Override
			public void onCallback(IOruServiceCallback callback) throws RemoteException {
				callback.onMediaProjectionStopped();
			}
		});
	}

	/*
		処理概要：リモート操作の許可制御処理
	*/
	private void setRemoteControlPermitted(int permission)
	{
		// First write wins: a value arriving while another waits is logged and dropped.
		if (!mRemoteControlPermitted.compareAndSet(REMOTE_CONTROL_PERMISSION_INVALID, permission)) {
			Log.w(TAG, "mRemoteControlPermitted is already set.");
		}
	}
	/**
	 * getAndSet empties the slot, so each decision is applied once. ACCEPT (1) and
	 * ACCEPT_PERMANENTLY (2) permit control. CANCELED_BY_PEER (3) sends false and turns cursor
	 * sync off but posts no event, because only DECLINE (0) gets the declined message.
	 */
	private void processRemoteControlRequest(long objectId)
	{
		int permission = mRemoteControlPermitted.getAndSet(REMOTE_CONTROL_PERMISSION_INVALID);
		if (permission != REMOTE_CONTROL_PERMISSION_INVALID) {
			Log.i(TAG, "remote soon....");
			boolean isPermitted = (permission == REMOTE_CONTROL_PERMISSION_ACCEPT ||
					permission == REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY);
			NativeRemoteTask.permitRemoteControl(objectId, isPermitted);
			mRemoteControl.setCursorSyncEnabled(isPermitted);
			if (permission == REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY) {
				mRemoteControl.setAcceptsPermanently(true);
			}
			if (isPermitted) {
				notifyEvent(R.string.notify_remote_control_accepted);
				mFunctionStatus.notifyRemoteControlStarted();
			} else if (permission == REMOTE_CONTROL_PERMISSION_DECLINE) {
				notifyEvent(R.string.notify_remote_control_declined);
			}
		}
	}
	/**
	 * Only BOOL_TRUE (1), equal to ACCEPT, permits the transfer; BOOL_FALSE sends false.
	 */
	private void processFileTransferRequest(long objectId)
	{
		int permission = mFileTransferPermitted.getAndSet(REMOTE_CONTROL_PERMISSION_INVALID);
		if (permission != REMOTE_CONTROL_PERMISSION_INVALID) {
			Log.i(TAG, "file_transfer soon....");
			NativeRemoteTask.permitFileTransfer(objectId,(permission == REMOTE_CONTROL_PERMISSION_ACCEPT));
		}
	}
	/**
	 * An accepted reboot restores the wallpaper and aborts any escalation first. If the reboot
	 * flow was remote controlling, remote control is resumed, and ACCEPT is parked and consumed at
	 * once in this same pass. The native reboot answer goes last.
	 */
	private void processRebootRequest(long objectId)
	{
		int permission = mRebootPermitted.getAndSet(REMOTE_CONTROL_PERMISSION_INVALID);
		if (permission != REMOTE_CONTROL_PERMISSION_INVALID) {
			if (permission == REMOTE_CONTROL_PERMISSION_ACCEPT) {
				Log.i(TAG, "reboot soon....");
				notifyEvent(R.string.notify_reboot_control_accepted);
				restoreWallpaper();
				if (escalating()) {
					NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
					abortPendingEscalation();
				}
			} else {
				notifyEvent(R.string.notify_reboot_control_declined);
			}
			if (mReboot.isRemoteControlling()) {
				resumeRemoteControl(objectId);
				setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_ACCEPT);
				processRemoteControlRequest(objectId);
			}
			NativeRemoteTask.permitReboot(objectId, (permission == REMOTE_CONTROL_PERMISSION_ACCEPT));
		}
	}
	/**
	 * compareAndSet in onPushItemCompleted and getAndSet here together send at most one report per
	 * idle pass.
	 */
	private void processPushItemCompleted(long objectId)
	{
		if (mIsPushItemCompleted.getAndSet(false)) {
			NativeRemoteTask.pushItemCompleted(objectId);
		}
	}
	/**
	 * compareAndSet consumes the request, so close is called once per request. Returns the result
	 * of close, or true when nothing was requested.
	 */
	private boolean processStopRequest(RemoteSupportTask task, AtomicBoolean stopReq)
	{
		if (stopReq.compareAndSet(true, false)) {
			Log.i(TAG, "close soon....");
			return task.close();
		}
		return true;
	}
	/**
	 * Only calls abort; the fields are cleared later by the reserve and resolve onAborted handlers
	 * and by onStopped.
	 */
	private void abortPendingEscalation()
	{
		synchronized (mTaskLock) {
			if (mEscalationRemoteSupportTask != null) {
				mEscalationRemoteSupportTask.abort();
			}
			if (mEscalationResolveTask != null) {
				mEscalationResolveTask.abort();
			}
			if (mEscalationReserveTask != null) {
				mEscalationReserveTask.abort();
			}
		}
	}
	/**
	 * Called when the main session opens. It resumes the function handed over from the previous
	 * session: remote control with cursor and event, or desktop paint through native code. Any
	 * other function, including the point indicator, is not resumed. Finally it reapplies the
	 * permanent-accept choice and clears the pending function.
	 */
	private void takeOverFunctionStatus(long objectId)
	{
		Log.i(TAG, String.format("takeOverFunctionStatus(%d)", mPendingExclusiveFunction));
		mActiveExclusiveFunction = FunctionStatus.NONE;
		mFunctionStatus.clear();
		switch (mPendingExclusiveFunction) {
		case FunctionStatus.REMOTE_CONTROL: // リモート操作
			Log.i(TAG, "resume remote control..");
			resumeRemoteControl(objectId);
			notifyEvent(R.string.notify_remote_control_accepted);
			mFunctionStatus.notifyRemoteControlStarted();
			break;
		case FunctionStatus.DESKTOP_PAINT: // 画面描画
			NativeRemoteTask.resumeDesktopPaint(objectId);
			break;
		default:
			break;
		}
		mRemoteControl.setAcceptsPermanently(mShouldAcceptPermanentlyRemoteControlOnSessionOpend);
		mPendingExclusiveFunction = FunctionStatus.NONE;
	}
	/**
	 * Only remote control carries extra state: its permanent-accept choice is saved before the
	 * session's RemoteControl is replaced.
	 */
	private void handOverFunctionStatus(long objectId)
	{
		Log.i(TAG, String.format("handOverFunctionStatus(%d)", mActiveExclusiveFunction));
		switch (mActiveExclusiveFunction) {
		case FunctionStatus.REMOTE_CONTROL: // リモート操作
			mShouldAcceptPermanentlyRemoteControlOnSessionOpend = mRemoteControl.getAcceptsPermanently();
			break;
		default:
			break;
		}
		mPendingExclusiveFunction = mActiveExclusiveFunction;
	}
	/**
	 * Tolerates a null FunctionStatus because the thank-you path can run before any task has
	 * started.
	 */
	private void clearFunctionStatus()
	{
		if (mFunctionStatus != null) {
			mFunctionStatus.clear();
		} else {
			Log.i(TAG, "mFunctionStatus == null");
		}
		mActiveExclusiveFunction = FunctionStatus.NONE;
		mPendingExclusiveFunction = FunctionStatus.NONE;
		mShouldAcceptPermanentlyRemoteControlOnSessionOpend = false;
	}

	/*
	処理概要：エスカレーション先のタスクをメインに切り替える処理
	*/
	private void onEscalationActivated()
	{
		// The permanent-accept choice is read from the old RemoteControl before it is overwritten,
		// then applied to the escalation one. Every main field takes the escalation value and the
		// escalation field is nulled, so the old main task's later onStopped matches neither
		// field.
		Log.i(TAG, "Escalation is activated. swap escalation to main.");
		boolean nextChoiceAlways = mRemoteControl.getAcceptsPermanently();
		mRemoteSupportTask = mEscalationRemoteSupportTask;
		mEscalationRemoteSupportTask = null;
		mSessionState = mEscalationSessionState;
		mEscalationSessionState = null;
		mRemoteControl = mEscalationRemoteControl;
		mEscalationRemoteControl = null;
		mReboot = mEscalationReboot;
		mEscalationReboot = null;
		mDesktopSharing = mEscalationDesktopSharing;
		mEscalationDesktopSharing = null;
		mRemoteSupportTaskConnected = true;
		mEscalationRemoteSupportTaskConnected = false;
		mMediaProjectionCallback = mEscalationMediaProjectionCallback;
		mEscalationMediaProjectionCallback = null;
		mOdaContext = mEscalationOdaContext;
		mEscalationOdaContext = null;
		mActiveExclusiveFunction = FunctionStatus.NONE;
		mFunctionStatus.clear();
		mPendingExclusiveFunction = FunctionStatus.NONE;
		mRemoteControl.setAcceptsPermanently(nextChoiceAlways);
		NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
	}
	/**
	 * Ends and logs whichever function was active. With none active but a request still pending,
	 * the request is canceled. For example, NONE with a pending request and escalation not active
	 * posts the canceled event without notifying clients.
	 */
	private void notifyAndLogFinished(int exclusiveFunction, boolean remoteControlCanceledEnabled)
	{
		switch (exclusiveFunction) {
		case FunctionStatus.REMOTE_CONTROL: // リモート操作
			onRemoteControlFinished();
			break;
		case FunctionStatus.DESKTOP_PAINT: // 画面描画
			onDesktopPaintStopped();
			break;
		case FunctionStatus.POINT_INDICATOR: // ポイント表示
			onPointIndicatorStopped();
			break;
		default:
			if (mHasPendingRemoteControlRequest) {
				onRemoteControlCanceled(remoteControlCanceledEnabled);
			}
			break;
		}
	}
	/**
	 * Each event updates the notification, makes sure the service is in the foreground and appends
	 * the message to the log.
	 */
	private void notifyEvent(int messageId)
	{
		String message = getString(messageId);
		mNotification.notifyEvent(message);
		startForegroundCompat(R.string.app_name, mNotification.getNotification());
		addOperationLog(message);
	}
	private void notifyFileTransferEvent(int messageId)
	{
		mFileTransferNotification.notifyFileTransferEvent(getString(messageId));
	}
	/**
	 * Reads the raw certificate resource line by line and ends every line with "\n", including the
	 * last. An IOException reaches onCreate, which stops the service.
	 */
	private String getRootPem() throws IOException
	{
		InputStream in = getResources().openRawResource(R.raw.root);
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(isr);
		StringBuilder certificate = new StringBuilder();
		for (;;) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			certificate.append(line + "\n");
		}
		reader.close();
		return certificate.toString();
	}
	/**
	 * A second completion before the idle pass is only logged, since the flag is already set.
	 */
	@Override
	public void onPushItemCompleted()
	{
		if (!mIsPushItemCompleted.compareAndSet(false, true)) {
			Log.w(TAG, "mIsPushItemCompleted is failed");
		}
	}

	/*
	処理概要：操作ログ追加処理
	*/
	private void addOperationLog(String log)
	{
		// Once the list holds 9,999 lines, each new line first removes the oldest, so the size
		// stays at 9,999.
		if (mOperationLog.size() >= (MAX_OPERATION_LOG_LINES - 1)) {
			mOperationLog.remove(0);
		}
		mOperationLog.add(log);
	}
	private void clearOperationLog()
	{
		mOperationLog.clear();
	}
	/**
	 * The activity launch is skipped once onDestroy has run, but the log, the function status and
	 * the wallpaper are always reset.
	 */
	private void startThankyouActivity()
	{
		if (!mIsKillRequested) {
			startActivity(IntentFactory.createThankyouIntent(this, mOperationLog.toArray(new String[mOperationLog.size()])));
		}
		clearOperationLog();
		clearFunctionStatus();
		restoreWallpaper();
	}
	/**
	 * Unlike the thank-you path, this keeps the log and the function status.
	 */
	private void startInterruptActivity()
	{
		startActivity(IntentFactory.createRemoteControlInterruptIntent(this, false));
		restoreWallpaper();
	}

	/**
	 * Clears the bitmap and the flag even when the restore throws, so a later call does not retry
	 * the same bitmap.
	 */
	private void restoreWallpaper() {
		try {
			if (mBitmap != null) {
				mDesktopSharing.restoreWallpaper(mBitmap);
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		mBitmap = null;
		mWallpaperClear = false;
	}

	/**
	 * These four accessors let DesktopSharing store and read the saved wallpaper and the clear
	 * flag kept on the service.
	 */
	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void setWallpaperClear(boolean clear) { mWallpaperClear = clear; }

	@Override
	public boolean isWallpaperClear() {
		return mWallpaperClear;
	}

	/**
	 * Lets feature objects check whether the task they hold is the current main session.
	 */
	@Override
	public boolean isRemoteSupport(Object object) {
		return (object == mRemoteSupportTask);
	}

	private void putToPreferences(boolean shouldAcceptPermanentlyRemoteControl)
	{
		Preferences.put(this, handoverSessionState(shouldAcceptPermanentlyRemoteControl));
	}
	/**
	 * A linear scan for the exact "connected" text. Because the thank-you path clears the log, the
	 * next session starts with "connecting" wording again.
	 */
	private boolean isConnectedLog()
	{
		String connectedMessage = getString(R.string.notify_connected);
		for (String log : mOperationLog) {
			if (log.equals(connectedMessage)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Tells the native side to resume, then restarts the cursor and turns cursor sync on.
	 */
	private void resumeRemoteControl(long objectId)
	{
		NativeRemoteTask.resumeRemoteControl(objectId);
		mRemoteControl.startCursor();
		mRemoteControl.setCursorSyncEnabled(true);
	}
	/**
	 * NEW_TASK is required to start an activity from a service context, and REORDER_TO_FRONT
	 * brings an existing instance forward instead of stacking a new one.
	 */
	private void resumeActivity() {
		Intent intent = IntentFactory.createResumeIntent(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	private void setStatus(int status)
	{
		Log.i(TAG, String.format("status changed %d -> %d.", mStatus, status));
		mStatus = status;
	}
	private void setStopRequest(AtomicBoolean isStopRequested, String targetName)
	{
		if (!isStopRequested.compareAndSet(false, true)) {
			Log.w(TAG, String.format("stop request for '%s' is already true.", targetName));
		} else {
			Log.w(TAG, String.format("stop request for '%s' is set to true.", targetName));
		}
	}
	/**
	 * A connected main session is closed on its next idle pass. A task that exists but is not
	 * connected is aborted. With no task at all, the thank-you screen is shown directly.
	 */
	private void stopMainTask()
	{
		if (mRemoteSupportTaskConnected) {
			setStopRequest(mIsStopRequested, "Main");
		} else if (mRemoteSupportTask != null) {
			mRemoteSupportTask.abort();
		} else {
			startThankyouActivity();
		}
	}
	/**
	 * When an escalation task exists, it is stopped or aborted first and the main stop is deferred
	 * until onStopped reports it. Returns whether the stop was deferred.
	 */
	private boolean stopEscalationTask()
	{
		boolean stopHasSetted = false;
		if (mEscalationRemoteSupportTaskConnected) {
			Log.i(TAG, "first, stop escalation.");
			mRemoteSupportTaskStopHasPending = true;
			stopHasSetted = true;
			setStopRequest(mIsEscalationStopRequested, "Escalation");
		} else if (mEscalationRemoteSupportTask != null) {
			Log.i(TAG, "first, abort escalation.");
			mRemoteSupportTaskStopHasPending = true;
			stopHasSetted = true;
			mEscalationRemoteSupportTask.abort();
		}
		return stopHasSetted;
	}
	/**
	 * The main task is stopped directly only when no escalation task exists; any reservation or
	 * resolve still running is aborted first.
	 */
	private void stopTasks()
	{
		boolean stopHasSetted = stopEscalationTask();
		if (!stopHasSetted) {
			abortPendingEscalation();
			stopMainTask();
		}
	}
	/**
	 * onStart's own startForeground call does not set the flag, so the first notifyEvent calls
	 * startForeground again and shows mNotification's notification with the special-use type.
	 */
	void startForegroundCompat(int id, Notification notification)
	{
		if (mStartForegroundState == false) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(id, notification);
			} else {
				startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			}
			mStartForegroundState = true;
		}
	}
	/**
	 * stopForeground(true) also removes the notification. The flag lets a later event put the
	 * service in the foreground again.
	 */
	void stopForegroundCompat(int id)
	{
		if (mStartForegroundState == true) {
			stopForeground(true);
			mStartForegroundState = false;
		}
	}
	/**
	 * Maps a yes/no answer and a permanent choice to a permission code; permanence is ignored on
	 * decline. For example, (true, false) gives ACCEPT (1) and (false, true) gives DECLINE (0).
	 */
	public static int getRemoteControlPermissionFlag(boolean permission, boolean permanently)
	{
		if (permission) {
			if (permanently) {
				return REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY;
			} else {
				return REMOTE_CONTROL_PERMISSION_ACCEPT;
			}
		} else {
			return REMOTE_CONTROL_PERMISSION_DECLINE;
		}
	}
	/**
	 * Guards the task references and the escalation state across binder, task and web-task
	 * threads. walkCallbacks synchronizes on the service instance, not on this lock.
	 */
	private final Object mTaskLock = new Object();
	/**
	 * Receives the reservation result. On success the receipt number goes to the main session and
	 * the resolve task starts with the cookie. The reservation is canceled when the main session
	 * has dropped, and error code 2 is reported when the receipt number is not numeric or memory
	 * runs out.
	 */
	private ReserveTask.ICallback mEscalationReserveTaskHandler = new ReserveTask.ICallback() {
		@Override
		public void onSucceeded(ReserveResult result) {
			synchronized (mTaskLock) {
				mEscalationReserveTask = null;
				// The reservation is canceled if the main session is no longer connected.
				if (!mRemoteSupportTaskConnected) {
					Log.w(TAG, "escalation reserve succeeded, but main task is already disconneected. give up to resolve and cancel reserve.");
					cancelEscalationReservation(result.getCookie());
				} else {
					try {
						final int receiptNumber = Integer.parseInt(result.getReceiptNumber());
						NativeRemoteTask.reportEscalationReceiptNumber(mRemoteSupportTask.getObjectId(), receiptNumber);
						mEscalationCookie = result.getCookie();
						mEscalationResolveTask = new ResolveTask(mServerConfig, mEscalationResolveTaskConfig, result.getCookie(), mUserId, mEscalationResolveTaskHandler);
						final Thread thread = new Thread(mEscalationResolveTask);
						thread.start();
					} catch (NumberFormatException nfe) {
						Log.e(TAG, nfe.toString());
						onEscalationErrorByWebApi();
						mEscalationCookie = null;
						mEscalationResolveTask = null;
					} catch (OutOfMemoryError oome) {
						Log.e(TAG, oome.toString());
						onEscalationErrorByWebApi();
						mEscalationCookie = null;
						mEscalationResolveTask = null;
					}
				}
			}
		}
		// Clearing the field lets escalating() turn false, so a new escalation request is
		// accepted.
		@Override
		public void onFailed() {
			synchronized (mTaskLock) {
				mEscalationReserveTask = null;
			}
		}
		@Override
		public void onAborted(ReserveResult result) {
			synchronized (mTaskLock) {
				mEscalationReserveTask = null;
			}
		}
	};
	/**
	 * A resolved endpoint starts the escalation RemoteSupportTask with the main task's retry
	 * config and a fresh projection callback. If that fails for lack of memory, the error is
	 * reported, the reservation is canceled with the stored cookie and the escalation fields are
	 * reset.
	 */
	private ResolveTask.ICallback mEscalationResolveTaskHandler = new ResolveTask.ICallback() {
		@Override
		public void onSucceeded(OperatorEndPoint endPoint) {
			synchronized (mTaskLock) {
				try {
					mEscalationRemoteSupportTaskConnected = false;
					mEscalationResolveTask = null;
					final String smsUid = ((OruApplication) getApplication()).getConnectedSmsUid();
					mEscalationSessionState = new SessionState(endPoint, smsUid);
					mEscalationRemoteSupportTask = new RemoteSupportTask(mRemoteSupportTaskConfig, mEscalationSessionState.getEndPoint(), mRootPem, OruService.this);
					mEscalationMediaProjectionCallback = createMediaProjectionCallback();
					final Thread thread = new Thread(mEscalationRemoteSupportTask);
					thread.start();
				} catch (OutOfMemoryError oome) {
					Log.e(TAG, oome.toString());
					onEscalationErrorByWebApi();
					cancelEscalationReservation(mEscalationCookie);
					mEscalationCookie = null;
					mEscalationRemoteSupportTask = null;
					mEscalationRemoteSupportTaskConnected = false;
					mEscalationMediaProjectionCallback = null;
				}
			}
		}
		@Override
		public void onFailed() {
			synchronized (mTaskLock) {
				mEscalationResolveTask = null;
			}
		}
		// The reservation is canceled with the cookie saved in the reserve handler, outside the
		// lock.
		@Override
		public void onAborted(OperatorEndPoint endPoint) {
			synchronized (mTaskLock) {
				mEscalationResolveTask = null;
			}
			cancelEscalationReservation(mEscalationCookie);
		}
	};
}

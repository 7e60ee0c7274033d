/*
 * Bridges a bound remote support service to the user: service callbacks arrive through an
 * IOruServiceCallback stub on binder threads, and each one posts a Runnable to a shared Handler
 * that shows or hides a permission, notice or progress dialog; the user's answers go back through
 * the service's permit and stop methods. The dialogs are wrapped in SuspendableDialog, shown with
 * the current paused flag and paused or resumed with the activity. A second bound service,
 * InterruptRequestViewService, is started whenever the activity leaves the foreground and stopped
 * when it returns, with mIsStarting holding the wanted state until its binding connects. When
 * screen capture stops, a dialog asks the user to grant it again, and the capture result is handed
 * to the application object and the service. Static flags keep which dialogs are up across
 * instances of this class.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.lanretix.android.remotesupport.IInterruptRequestViewService;
import com.lanretix.android.remotesupport.IOruServiceCallback;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.InterruptRequestViewService;
import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.util.SuspendableDialog;

import jp.co.telvezo.oru.peer.FileTransfer;

/**
 * Base activity for the remote support screens; onDestroy treats an instance of the
 * RemoteSupportActivity subclass as the owner of the session and clears the service state if the
 * session was never reported stopped.
 */
public class RemoteSupportControlActivity extends ServiceBindedActivity {
    private final String TAG = "RemoteSupportControlActivity";

    /**
     * Built with the no-argument constructor, so it runs its tasks on the looper of the thread
     * that first loads this class; every callback below posts its UI work here instead of touching
     * views on the binder thread, and tasks run in the order they were posted.
     */
    protected static final Handler mHandler = new Handler();

    /**
     * Request code for the screen capture permission screen; onActivityResult acts only on results
     * carrying it.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    /**
     * True when the launching intent asks for the interrupted-wait mode; it is sent to the
     * interrupt view service as the "Interrupted" extra, pushed again through interruptWaitView
     * once that service connects, and passed on to the information screen.
     */
    protected boolean mInterrupt = false;
    /**
     * Whether the interrupt view service should currently be running; it lets a start requested
     * before the binding connects take effect in onServiceConnected.
     */
    private boolean mIsStarting = false;

    protected CheckBox mConfirmNextTimeCheckBox = null;
    protected SuspendableDialog mRemoteControlPermissionDialog = null;
    protected SuspendableDialog mRebootPermissionDialog = null;
    protected SuspendableDialog mFileTransferDialog = null;
    protected ProgressDialog mStopProgressDialog = null;
    protected ProgressDialog mInterruptProgressDialog = null;

    /**
     * Latest status from onFileTransferStatusChanged; mShowFileTransferDialog reads it when it
     * runs on the handler to choose the dialog's message and buttons.
     */
    protected int mFileTransferStatus = 0;

    /**
     * Starts true so a dialog requested before the first onResume is shown in the paused state;
     * onPause, onResume and the remote control and reboot show tasks hold mPausedLock while using
     * it.
     */
    protected boolean mPaused = true;
    protected final Object mPausedLock = new Object();
    /**
     * Set when the service reports onStopped; if it is still false when the remote support screen
     * is destroyed, onDestroy sends the stop and clear intents itself.
     */
    protected boolean mOnStoppedCalled = false;

    /**
     * These flags are static, so a new instance of the activity sees dialog and screen state left
     * by the previous one; mIsShowInformation and mIsShowPrivacy keep onPause from starting the
     * interrupt view service while those screens are in front.
     */
    protected static boolean mIsShowInformation = false;
    protected static boolean mIsShowPrivacy = false;
    protected static boolean mIsShowLicense = false;
    /**
     * Decides whether onResume resumes the remote control dialog; the show task copies
     * mHasPendingRemoteControlRequest into it and the Yes and No buttons clear it.
     */
    protected static boolean mIsShowRemoteControlPermissionDialog = false;
    protected static boolean mHasPendingRemoteControlRequest = false;
    /**
     * Set when the service reports that screen capture stopped, and cleared once the user grants
     * capture again or aborts; while it stays true, each onResume shows the stopped dialog if it
     * is not up.
     */
    protected static boolean mMediaProjectionStopped = false;
    /**
     * Held while the capture flags are read and changed in the callback, onDestroy,
     * onConfirmAbortCompleted, startCaptureScreenIntent and onActivityResult, so a check and the
     * show or reset that follows it happen together.
     */
    protected final Object mMediaProjectionLock = new Object();
    /**
     * True while the capture-stopped dialog is up; it stops a second copy from being stacked by
     * the callback, onResume or onConfirmAbortCompleted.
     */
    protected static boolean mIsShowMediaProjectionStoppedDialog = false;
    /**
     * True from the moment the system capture permission screen is launched until a result or
     * abort clears it, so the screen is never launched twice at once.
     */
    protected static boolean mIsShowMediaProjectionPermissionDialog = false;
    /**
     * Keeps onResume from stacking a second SMS support notice while one is up.
     */
    protected static boolean mIsShowConnectedSMSSupportDialog = false;

    private IInterruptRequestViewService mInterruptService = null;
    private Intent mInterruptServiceIntent = null;
    /**
     * Connection for InterruptRequestViewService; mInterruptService stays null until it connects,
     * and every call through it checks for null first.
     */
    private final ServiceConnection mInterruptServiceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mInterruptService = IInterruptRequestViewService.Stub.asInterface(service);
			// The interrupt mode may have been set before the binding connected, so it is pushed
			// to the service as soon as it is usable.
			interruptWaitView(mInterrupt);
            // Starts the service now if onPause asked for it before the connection was ready;
            // stopInterruptService clears mIsStarting, so a stop in between cancels this start.
            if (mIsStarting) {
                startInterruptService();
            }
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding itself stays until unbindInterruptService, which needs the intent.
			mInterruptService = null;
		}
	};

    /**
     * Receives events from the remote support service on binder threads; onConnected and
     * onStopRequested do nothing here, and the rest record state and post dialog work to mHandler.
     */
    protected final IOruServiceCallback mCallback = new IOruServiceCallback.Stub()
    {
        @Override
        public void onConnected() throws RemoteException {
        }

        @Override
        public void onStopRequested() throws RemoteException {
        }

        @Override
        public void onStopped() throws RemoteException {
            // Read by onDestroy to decide whether the session still needs stopping.
            mOnStoppedCalled = true;
        }

        @Override
        public void onRemoteControlRequested(boolean confirmNextTime) throws RemoteException {
            Log.i(TAG, "onRemoteControlRequested");

            // Set before the show task is posted, because that task copies it into
            // mIsShowRemoteControlPermissionDialog, which onResume uses to decide whether to bring
            // the dialog back.
            mHasPendingRemoteControlRequest = true;

            // The checkbox is a view of the dialog, so it is set on the main thread too.
            mHandler.post(() -> mConfirmNextTimeCheckBox.setChecked(confirmNextTime));

            // Posted after the checkbox update, so the dialog appears with the value the service
            // sent.
            mHandler.post(mShowRemoteControlPermissionDialogTask);
        }

        @Override
        public void onRemoteControlPermitted(int status) throws RemoteException {
            Log.i(TAG, String.format("onRemoteControlPermitted(%d)", status));

            // Any answer clears the pending request, but only REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER
            // also closes the dialog and moves the task to the back.
            mHasPendingRemoteControlRequest = false;

            if (status == OruService.REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER) {
                mHandler.post(mDismissRemoteControlPermissionDialogTask);
            }
        }

        @Override
        public void onRebootRequested() throws RemoteException {
            Log.i(TAG, "onRebootRequested");

            mHandler.post(mShowRebootPermissionDialogTask);
        }

        @Override
        public void onRebootPermitted(boolean permitted) throws RemoteException {
            Log.i(TAG, String.format("onRebootPermitted(%s)", String.valueOf(permitted)));

            // The dialog is hidden whatever the answer was, and hideDialogAndActivity also moves
            // the task to the back.
            mHandler.post(mDismissRebootPermissionDialogTask);
        }

        @Override
        public void onFileTransferStatusChanged(int status) {
            Log.i(TAG, String.format("onFileTransferStatusChanged(%d)", status));

            // Stored before posting because mShowFileTransferDialog takes its status from this
            // field rather than from a parameter.
            mFileTransferStatus = status;

            // Each status change rebuilds the dialog, since the message and buttons depend on the
            // status.
            mHandler.post(mShowFileTransferDialog);
        }

        @Override
        public void onFileTransferPermitted(boolean permitted) {
            Log.i(TAG, String.format("onFileTransferPermitted(%s)", String.valueOf(permitted)));

            // Closes the file transfer dialog and moves the task back whatever the answer was.
            mHandler.post(mDismissFileTransferDialogTask);
        }

        @Override
        public void onInterruptRequested() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // show throws BadTokenException when the activity's window token is no longer
                    // valid, for example after the window is gone; it is swallowed so a late
                    // callback does not crash the handler's thread.
                    try {
                        mInterruptProgressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        // ignore
                    }
                }
            });
        }

        @Override
        public void onMediaProjectionStopped() throws RemoteException {
            // Holding the lock makes the check of mPaused and the dialog flag, and the show that
            // follows, one step; when the activity is paused the flag stays set and onResume shows
            // the dialog later.
            synchronized (mMediaProjectionLock) {
                mMediaProjectionStopped = true;
                if (!mPaused && !mIsShowMediaProjectionStoppedDialog) {
                    showMediaProjectionStoppedDialog();
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stop and interrupt progress dialogs and the remote control and reboot dialogs are
        // built once here and reused; the file transfer dialog is built per status later. The
        // remote control dialog starts with its checkbox unchecked.
        mStopProgressDialog = createStopProgressDialog();
        mInterruptProgressDialog = createInterruptProgressDialog();
        mRemoteControlPermissionDialog = new SuspendableDialog(createRemoteControlPermissionDialog(false));
        mRebootPermissionDialog = new SuspendableDialog(createRebootPermissionDialog());

        Intent intent = getIntent();
        // Interrupted-wait mode must be known before bindInterruptService, which copies mInterrupt
        // into the service intent.
        if (IntentFactory.isRemoteControlInterruptedWait(intent)) {
            mInterrupt = true;
        }

        // Throws InternalError if the binding cannot be made, so onCreate fails rather than
        // running without the interrupt view service.
        bindInterruptService();
    }

    @Override
    protected void setResumeButton() {
        // Layouts without a resume button leave it unwired.
        View resumeButton = findViewById(R.id.bt_resume);
        if (resumeButton == null) {
            return;
        }

        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the caller with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marked paused before the dialogs are paused, so a show task that runs afterwards passes
        // paused=true.
        synchronized (mPausedLock) {
            mPaused = true;
        }
        mRemoteControlPermissionDialog.pause();
        mRebootPermissionDialog.pause();
        if (mFileTransferDialog != null) {
            mFileTransferDialog.pause();
        }

        // Going to the information or privacy screen is not treated as leaving the app, so the
        // interrupt view is not started then; while finishing it is not started either.
        if (mIsShowInformation == false && mIsShowPrivacy == false) {
            if (isFinishing()) {    // fail safe
                return;
            }
            startInterruptService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        synchronized (mPausedLock) {
            mPaused = false;
        }
        // Only a request still waiting for an answer brings the remote control dialog back; after
        // Yes or No the flag is false and the dialog stays hidden.
        if (mIsShowRemoteControlPermissionDialog) {
            mRemoteControlPermissionDialog.resume();
        }
        mRebootPermissionDialog.resume();
        if (mFileTransferDialog != null) {
            mFileTransferDialog.resume();
        }
        final OruApplication application = (OruApplication) getApplication();
        // When SMS support is connecting and the uid from the latest intent differs from the
        // connected uid, for example an intent carrying uid B while uid A is connected, the notice
        // is shown once and the intent uid is set to A, so the next resume finds them equal and
        // stays quiet.
        if (getSmsSupportConnecting()) {
            if (application.getIntentSmsUid() != null) {
                if (!application.getIntentSmsUid().equals(application.getConnectedSmsUid())) {
                    if (!mIsShowConnectedSMSSupportDialog) {
                        showConnectedSMSSupportDialog();
                        application.setIntentSmsUid(application.getConnectedSmsUid());
                    }
                }
            }
        }
        // Shows the capture-stopped dialog that was held back while the activity was paused.
        if (mMediaProjectionStopped) {
            if (!mIsShowMediaProjectionStoppedDialog) {
                showMediaProjectionStoppedDialog();
            }
        }

        // Back in the foreground, so the interrupt view started in onPause is stopped.
        stopInterruptService();
    }

    @Override
    public void onDestroy() {
        // Unregistering first means the service no longer calls back into this instance while its
        // dialogs are torn down.
        synchronized (mServiceLock) {
            try {
                if (mService != null) {
                    mService.unregisterCallback(mCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        mStopProgressDialog.dismiss();
        mInterruptProgressDialog.dismiss();
        mRemoteControlPermissionDialog.dismiss();
        mRebootPermissionDialog.dismiss();
        if (mFileTransferDialog != null) {
            mFileTransferDialog.dismiss();
        }
        // Resets the static flags when the stopped dialog was up, so the next instance can show
        // that dialog and launch the permission screen again.
        synchronized (mMediaProjectionLock) {
            if (mMediaProjectionStopped) {
                if (mIsShowMediaProjectionStoppedDialog) {
                    mIsShowMediaProjectionStoppedDialog = false;
                    mIsShowMediaProjectionPermissionDialog = false;
                }
            }
        }

        // In interrupted-wait mode only the interrupted view is stopped. Otherwise, if the service
        // never reported onStopped, the remote support screen clears both the view and the session
        // state; the information screens over it leave the session alone.
        Intent intent = getIntent();
        if (IntentFactory.isRemoteControlInterruptedWait(intent)) {
            startForegroundService(IntentFactory.createStopInterruptedViewIntent(this));
        } else if (!mOnStoppedCalled && this instanceof RemoteSupportActivity) {
            Log.i(TAG, "onDestroy() called, but the service is not stopped. stop services.");
            startForegroundService(IntentFactory.createStopInterruptedViewIntent(this));
            startForegroundService(IntentFactory.createClearIntent(this));
        }

        // Releases the interrupt view binding made in onCreate.
        unbindInterruptService();
        Log.e(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    protected void onConfirmAbortCompleted(boolean abort) {
        synchronized (mMediaProjectionLock) {
            if (mMediaProjectionStopped) {
                // Cleared in both cases so a later Yes on the stopped dialog can launch the
                // permission screen again.
                mIsShowMediaProjectionPermissionDialog = false;
                if (abort) {
                    synchronized (mServiceLock) {
                        try {
                            if (mService != null) {
                                mService.cancelMediaProjectionIntent();
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    mMediaProjectionStopped = false;
                } else {
                    if (!mIsShowMediaProjectionStoppedDialog) {
                        showMediaProjectionStoppedDialog();
                    }
                }
            }
        }
        // Aborting ends the session, so the interrupt view is stopped even when capture had not
        // stopped.
        if (abort) {
            stopInterruptService();
        }
    }

    /**
     * Yes launches the system capture permission screen and No moves to the abort confirmation;
     * any exception while building or showing is logged, and the flag is then left false so the
     * next onResume tries again.
     */
    private void showMediaProjectionStoppedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.mediaprojection_stopped_title);
            builder.setMessage(R.string.mediaprojection_stopped_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startCaptureScreenIntent();
                    mIsShowMediaProjectionStoppedDialog = false;
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showConfirmAbortDialog();
                    mIsShowMediaProjectionStoppedDialog = false;
                }
            });
            builder.setOnKeyListener(getDialogOnKeyListener());
            builder.show();
            // Set only after show returned, so a failed show leaves the flag false.
            mIsShowMediaProjectionStoppedDialog = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * A single-button notice that clears its own flag when acknowledged.
     */
    private void showConnectedSMSSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.smssupport_start_failed_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mIsShowConnectedSMSSupportDialog = false;
            }
        });
        builder.setOnKeyListener(getDialogOnKeyListener());
        builder.show();
        mIsShowConnectedSMSSupportDialog = true;
    }

    /**
     * Runs only when no permission screen is already pending; the flag is cleared on a successful
     * result, in onConfirmAbortCompleted and in onDestroy.
     */
    private void startCaptureScreenIntent() {
        synchronized (mMediaProjectionLock) {
            if (!mIsShowMediaProjectionPermissionDialog) {
                mIsShowMediaProjectionPermissionDialog = true;
                MediaProjectionManager mediaProjectionManager =
                        (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // From Android 14 the request passes a config limiting capture to the default
                // display; earlier releases use the plain intent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
                } else {
                    startActivityForResult(mediaProjectionManager
                            .createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()), REQUEST_SCREEN_CAPTURE);
                }
            }
        }
    }

    /**
     * A granted result with data is stored on the application object and the service is told to
     * pick it up, clearing both capture flags; a denial, cancel or missing data goes to the abort
     * confirmation, and mIsShowMediaProjectionPermissionDialog stays true until
     * onConfirmAbortCompleted resets it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            if (resultCode == RESULT_OK && data != null) {
                OruApplication application = (OruApplication)getApplication();
                application.setExtraIntent(data);
                synchronized (mServiceLock) {
                    try {
                        if (mService != null) {
                            mService.updateMediaProjectionIntent();
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                synchronized (mMediaProjectionLock) {
                    mMediaProjectionStopped = false;
                    mIsShowMediaProjectionPermissionDialog = false;
                }
            } else {
                showConfirmAbortDialog();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must be called once per instance: it throws InternalError if an intent is already set, or if
     * bindService returns false, in which case the intent is reset first. After binding, the same
     * intent also starts the service in the foreground.
     */
    public void bindInterruptService() throws InternalError {
        Log.i(TAG, "bindInterruptService()");
		if (mInterruptServiceIntent != null) {
			throw new InternalError("mInterruptServiceIntent != null");
        }
		mInterruptServiceIntent = new Intent(this, InterruptRequestViewService.class);
		mInterruptServiceIntent.putExtra("Interrupted", mInterrupt);

		if (!bindService(mInterruptServiceIntent, mInterruptServiceConnection,
				Context.BIND_AUTO_CREATE)) {
			mInterruptServiceIntent = null;
			throw new InternalError("bindService(InterruptRequestViewService) failed.");
        }
        startForegroundService(mInterruptServiceIntent);
    }

    /**
     * Does nothing when the binding was never made; the intent is not cleared, so
     * bindInterruptService cannot be called again on this instance.
     */
    public void unbindInterruptService() {
        if (mInterruptServiceIntent != null) {
            unbindService(mInterruptServiceConnection);
        }
    }

    /**
     * Records the wish to start even while disconnected, so onServiceConnected can carry it out
     * later; a RemoteException is only logged.
     */
    public void startInterruptService() {
        mIsStarting = true;

        if (mInterruptService != null) {
            try {
                mInterruptService.start();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Clearing mIsStarting also cancels a start still waiting for the connection.
     */
    public void stopInterruptService() {
        mIsStarting = false;

        if (mInterruptService != null) {
            try {
                mInterruptService.stop();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

	/**
	 * Does nothing until the service connects, which is why onServiceConnected calls this again
	 * with mInterrupt.
	 */
	public void interruptWaitView(boolean interrupt) {
		if (mInterruptService != null) {
			try {
				mInterruptService.interrupt(interrupt);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
    }

    /**
     * Any menu item opens the information screen; the flag is set first so the onPause that
     * follows does not start the interrupt view service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        mIsShowInformation = true;
        
        Intent intent = IntentFactory.createRemoteSupportInformationIntent(getApplicationContext(), mInterrupt);
        startActivity(intent);
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the exiting spinner and asks the service to stop; the spinner is dismissed in
     * onDestroy.
     */
    @Override
    protected void onConfirmAbortAccepted() {
        mStopProgressDialog.show();
        synchronized (mServiceLock) {
            try {
                mService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The two booleans are packed into one flag by OruService.getRemoteControlPermissionFlag
     * before being sent to the service.
     */
    protected void setRemoteControlPermission(boolean permitted, boolean confirmNextTime) {
        try {
            int permissionFlag = OruService.getRemoteControlPermissionFlag(permitted, confirmNextTime);
            mService.permitRemoteControl(permissionFlag);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    protected void setRebootPermission(boolean permitted) {
        try {
            mService.permitReboot(permitted);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    protected void setFileTransferPermission(boolean permitted) {
        try {
            mService.permitFileTransfer(permitted);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Builds the remote control dialog and stores its checkbox in mConfirmNextTimeCheckBox, which
     * onRemoteControlRequested later updates; each call replaces that field.
     */
    private AlertDialog createRemoteControlPermissionDialog(boolean confirmNextTime) {
        final DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the inverse of the checkbox: a checked box sends confirmNextTime=false.
                setRemoteControlPermission(true, !mConfirmNextTimeCheckBox.isChecked());

                mIsShowRemoteControlPermissionDialog = false;

                hideDialogAndActivity(mRemoteControlPermissionDialog);
            }
        };

        final DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A refusal always sends confirmNextTime=false.
                setRemoteControlPermission(false, false);

                mIsShowRemoteControlPermissionDialog = false;

                hideDialogAndActivity(mRemoteControlPermissionDialog);
            }
        };

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View linearLayout = factory.inflate(
		        R.layout.remote_control_permission_dialog,
		        (ViewGroup) findViewById(R.id.layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        builder.setTitle(R.string.remote_control_permission_dialog_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesButtonListener);
        builder.setNegativeButton(R.string.no, noButtonListener);
        builder.setOnKeyListener(getDialogOnKeyListener());

        mConfirmNextTimeCheckBox = (CheckBox)linearLayout.findViewById(R.id.confirmNextTimeCheckBox);
        mConfirmNextTimeCheckBox.setChecked(confirmNextTime);

        return builder.create();
    }

    /**
     * Yes and No both report the answer, then hide the dialog and move the task back.
     */
    private AlertDialog createRebootPermissionDialog() {
        final DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setRebootPermission(true);

                hideDialogAndActivity(mRebootPermissionDialog);
            }
        };

        final DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setRebootPermission(false);

                hideDialogAndActivity(mRebootPermissionDialog);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reboot_permission_dialog_title);
        builder.setMessage(R.string.reboot_permission_dialog_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesButtonListener);
        builder.setNegativeButton(R.string.no, noButtonListener);
        builder.setOnKeyListener(getDialogOnKeyListener());

        return builder.create();
    }

    /**
     * Called for each status change by mShowFileTransferDialog, so a new dialog is built every
     * time.
     */
    private AlertDialog createFileTransferDialog(int status) {
        final DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setFileTransferPermission(true);

                hideDialogAndActivity(mFileTransferDialog);
            }
        };

        final DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setFileTransferPermission(false);

                hideDialogAndActivity(mFileTransferDialog);
            }
        };

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View linearLayout = factory.inflate(
                R.layout.file_transfer_permission_dialog,
                (ViewGroup) findViewById(R.id.layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        builder.setTitle(R.string.confirm_to_file_transfer_title);

        // Status NONE asks Yes/No. Statuses ERROR to BUSY are notices with a single button wired to
        // the No listener, so acknowledging them denies the transfer. Any other status gives a dialog
        // with only the title and layout, no buttons, and the builder's default cancelable
        // setting.
        switch (status) {
            case FileTransfer.NONE: {
                builder.setMessage(R.string.confirm_to_file_transfer_desc);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, yesButtonListener);
                builder.setNegativeButton(R.string.no, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.ERROR: {
                builder.setMessage(R.string.confirm_to_file_transfer_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.NO_SPACE_INTERNAL: {
                builder.setMessage(R.string.confirm_to_file_transfer_no_space_internal_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.NO_SPACE_EXTERNAL: {
                builder.setMessage(R.string.confirm_to_file_transfer_no_space_exeternal_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.MEDIA_UNMOUNTED: {
                builder.setMessage(R.string.confirm_to_file_transfer_media_unmounted_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.MEDIA_REMOVED: {
                builder.setMessage(R.string.confirm_to_file_transfer_media_removed_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.MEDIA_SHARED: {
                builder.setMessage(R.string.confirm_to_file_transfer_media_shared_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
            case FileTransfer.BUSY: {
                builder.setMessage(R.string.confirm_to_file_transfer_busy);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, noButtonListener);
                builder.setOnKeyListener(getDialogOnKeyListener());
                break;
            }
        }
        // The dialog is only built here; mShowFileTransferDialog wraps and shows it.
        return builder.create();
    }

    /**
     * Accepts null, as mFileTransferDialog is null until the first status arrives; the task is
     * moved back in either case.
     */
    protected void hideDialogAndActivity(SuspendableDialog dialog) {
        if (dialog != null) {
            dialog.hide();
        }
        hide();
    }

    protected ProgressDialog createStopProgressDialog() {
        return createProgressDialog(R.string.exiting);
    }

    protected ProgressDialog createInterruptProgressDialog() {
        return createProgressDialog(R.string.interrupting);
    }

    /**
     * The spinner cannot be cancelled by touch or back and uses the shared key listener, so it
     * stays up until dismissed in code.
     */
    protected ProgressDialog createProgressDialog(int message)
    {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(message));
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(getDialogOnKeyListener());
        return progressDialog;
    }

    protected void hide() {
        // With true the whole task goes to the back whether or not this activity is its root.
        moveTaskToBack(true);
    }

    /**
     * Registers the callback once the main service binding is ready; onDestroy unregisters it.
     */
    @Override
    protected void onServiceConnected() {
        synchronized (mServiceLock) {
            try {
                mService.registerCallback(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Skipped when the activity is finishing; otherwise the pending flag is copied while the
     * paused state is read, so onResume's choice agrees with how the dialog was shown.
     */
    protected final Runnable mShowRemoteControlPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            synchronized (mPausedLock) {
                mIsShowRemoteControlPermissionDialog = mHasPendingRemoteControlRequest;
                mRemoteControlPermissionDialog.show(mPaused);
            }
        }
    };

    protected final Runnable mDismissRemoteControlPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mRemoteControlPermissionDialog);
        }
    };

    /**
     * Shown with the current paused state under the same lock as the lifecycle methods.
     */
    protected final Runnable mShowRebootPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mPausedLock) {
                mRebootPermissionDialog.show(mPaused);
            }
        }
    };

    protected final Runnable mDismissRebootPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mRebootPermissionDialog);
        }
    };

    /**
     * Any earlier file transfer dialog is dismissed and dropped, so at most one is held and pause,
     * resume and onDestroy act on the newest.
     */
    protected final Runnable mShowFileTransferDialog = new Runnable() {
        @Override
        public void run() {
            if (mFileTransferDialog != null) {
                mFileTransferDialog.dismiss();
                mFileTransferDialog = null;
            }
            mFileTransferDialog = new SuspendableDialog(createFileTransferDialog(mFileTransferStatus));
            mFileTransferDialog.show(mPaused);
        }
    };

    /**
     * Hides the current file transfer dialog, if any, and moves the task back.
     */
    protected final Runnable mDismissFileTransferDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mFileTransferDialog);
        }
    };

}

/*
 * Runs a foreground service that, once a client binds and calls start, resolves an operator
 * endpoint on a background thread and shows a floating overlay with the receipt number; tapping
 * the overlay brings the app's resume activity back. Binder calls change a small state machine
 * under mStatusLock and post work to mHandler. The start runnable launches a ResolveTask and fills
 * in the label. show, hide and resume add or remove the overlay through WindowManager. stop
 * removes it and aborts the task in an AsyncTask before going back to idle. ResolveTask results go
 * to the client's callback, and a success also reopens the activity.
 */
package com.lanretix.android.remotesupport;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.android.remotesupport.task.Config;
import com.lanretix.android.remotesupport.task.ResolveTask;
import com.lanretix.android.remotesupport.util.FloatingViewManager;
import com.lanretix.android.remotesupport.util.Os;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;
import com.lanretix.android.remotesupport.webapi.ServerConfig;

public class ReceiptNumberViewService extends Service {
	private static final String TAG = "ReceiptNumberViewService";
    public static final float DEFAULT_ALPHA = 1.0f;
    public static final int DEFAULT_GRAVITY = Gravity.TOP | Gravity.LEFT;
    /**
     * 2000 ms. This is the only non-zero value passed to the task's Config in mStartHandler.
     */
    private static final long RETRY_INTERVAL_MS = 1000L * 2;

    /**
     * start moves IDLE to STARTING and the start runnable sets STARTED. show sets SHOWN, and hide
     * or resume return it to STARTED. stop sets STOPPING, and StopTask.onPostExecute goes back to
     * IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_SHOWN = 4;

	/**
	 * Also guards mCallback, which the resolve callbacks read while the binder's start and stop
	 * write it.
	 */
	private final Object mStatusLock = new Object();
	
	private int mStatus = STATE_IDLE; 	// mStatusLockで保護する
    private ReserveResult mReserveResult = null;
    private View mView = null;
    private String mUserId;
    private IReceiptViewNumberServiceCallback mCallback = null;
    private FloatingViewManager mFloatingViewManager = null;
    private ImageView mProgressImageView = null;
    private AnimationDrawable mProgressAnimation = null;
    private boolean mIsActivityStarting = false;
    /**
     * When true, getReceiptNumberLabel shows the timeout text instead of the number. resume() sets
     * it and start() clears it.
     */
    private boolean mFailedStatus = false;
    
	private final boolean mTouchable = true;
	/**
	 * True only before ICS, when getLayoutFlags adds the in-screen and no-limits flags.
	 */
	private final boolean mInScreen = !Os.isIcsOrNewer();

	/**
	 * Read once in onCreate. When false, show, hide and resume return false without calling the
	 * WindowManager, and stop and onDestroy skip removeView.
	 */
	private boolean mDrawableOverlay = false;
	
	/**
	 * Passes the resolve outcome to the client's callback while holding mStatusLock, so a callback
	 * that stop() has already cleared is never called. Only a success reopens the activity; an
	 * abort is ignored.
	 */
	private final ResolveTask.ICallback mResolbeTaskCallback = new ResolveTask.ICallback() {
		@Override
		public void onSucceeded(OperatorEndPoint ep) {
			synchronized (mStatusLock) {
				if (mCallback != null) {
					try {
						mCallback.onSucceeded(ep.getAddress(), ep.getPortNumber(), ep.getUsesRelay(), ep.getSessionId());
					} catch (RemoteException e) {
						Log.e(TAG, e.toString());
					}
				}
			}
			// Runs outside the lock, after the client has been told the endpoint.
			resumeActivity();
		}
		
		@Override
		public void onFailed() {
			Log.e(TAG, "ReceiptNumbrerViewService::onFailed() start");
			
			synchronized (mStatusLock) {
				if (mCallback != null) {
					try {
						mCallback.onFailed();
					} catch (RemoteException e) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}
		
		@Override
		public void onAborted(OperatorEndPoint ep) {
		}
	};
    
	/**
	 * Each method returns false, rather than throwing, when the current state does not allow the
	 * request.
	 */
	private final IReceiptNumberViewService.Stub mBinder = new IReceiptNumberViewService.Stub() {

        @Override
        public boolean start(
        	String cookie, 
        	String receiptNumber, 
        	String htmlContent, 
        	String userId, 
        	IReceiptViewNumberServiceCallback callback)
            	throws RemoteException {

        	synchronized (mStatusLock) {
        		
        		// Only an idle service can start, so a second start during a session is refused.
        		if (mStatus != STATE_IDLE) {
        			return false;
		        }
		
		        setStatus(STATE_STARTING);
		        // A new session shows its own receipt number, not an earlier session's timeout.
		        mFailedStatus = false;
		        // mStartHandler later reads the Cookie and the ReceiptNumber from this object.
		        mReserveResult = new ReserveResult(cookie, receiptNumber, htmlContent);
		        mUserId = userId;
		        mCallback = callback;
		
		        // If post fails, the state goes back to IDLE so that a later start can try again.
		        if (!mHandler.post(mStartHandler)) {
		            setStatus(STATE_IDLE);
		            return false;
		        }
		
		        return true;
	    	}
	        
	    }

        @Override
        public boolean stop()
            throws RemoteException {

        	synchronized (mStatusLock) {
        		
		        // Only STARTED can stop, so stop() while the overlay is SHOWN returns false until
		        // hide() is called.
		        if (mStatus != STATE_STARTED) {
		            return false;
		        }
		
		        setStatus(STATE_STOPPING);
		        // Cleared before the stop runs, so any resolve result that arrives later is not
		        // passed to the client.
		        mCallback = null;
		
		        if (!mHandler.post(mStopHandler)) {
		            // Rolls back so the session stays usable when the stop could not be queued.
		            setStatus(STATE_STARTED);
		            return false;
		        }
		        
		        return true;
        	}
        }
        
        @Override
        public boolean show()
        	throws RemoteException {

        	synchronized (mStatusLock) {
        		
	        	switch (mStatus) {
				case STATE_STARTED:
			        // プログレスバーを非表示にするタスクを送る
			        if (!mHandler.post(mHideProgressImageViewTask)) {
			        	return false;
			        }
	
			        try {
			        	
			        	// Without overlay permission nothing is added and the state stays STARTED.
			        	if (mDrawableOverlay == false) {
			        		return false;
			        	}
			        	
						final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						
						// If addView throws, the catch logs it and the method returns false with
						// the state still STARTED.
						wm.addView(mView, generateLayoutParams());
						setStatus(STATE_SHOWN);
			            return true;
					} catch (Exception e) {
			            Log.e(TAG, e.toString());
					}
			        return false;
			        
				// A repeated show is a successful no-op.
				case STATE_SHOWN:
					return true;
					
				default:
					return false;
				}
        	}
        }
        
        @Override
        public boolean hide()
        	throws RemoteException {

        	synchronized (mStatusLock) {
        		
				switch (mStatus) {
				// Hiding a view that is not shown counts as success.
				case STATE_STARTED:
					return true;
					
				case STATE_SHOWN:
					try {
			        	
			        	if (mDrawableOverlay == false) {
			        		return false;
			        	}
			        	
						final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						
						wm.removeView(mView);
						setStatus(STATE_STARTED);
			            return true;
					} catch (Exception e) {
			            Log.e(TAG, e.toString());
					}
			        return false;
			        
				default:
					return false;
				}
        	}
        }
        
        @Override
        public boolean resume()
        	throws RemoteException {

        	Log.i(TAG, "resume() mFailedStatus = true");
        	
        	synchronized (mStatusLock) {
        		
				switch (mStatus) {
				case STATE_STARTED:
					return true;
					
				// Marks the session failed and runs the start runnable again, which starts a fresh
				// resolve and shows the timeout label. It then removes the overlay and reopens the
				// activity.
				case STATE_SHOWN:
					// エラーステータスに遷移させる

					mFailedStatus = true;
					// The rerun replaces mTask and mThread with a new ResolveTask and thread.
					mHandler.post(mStartHandler);
					
					try {
						
			        	if (mDrawableOverlay == false) {
			        		return false;
			        	}
			        	
						final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						
						wm.removeView(mView);
						setStatus(STATE_STARTED);
						resumeActivity();
			            return true;
					} catch (Exception e) {
			            Log.e(TAG, e.toString());
					}
			        return false;
			        
				default:
					return false;
				}
        	}
        }
		
		
    };

	/**
	 * Set by mStartHandler and cleared in StopTask.onPostExecute. onDestroy aborts mTask when it
	 * is set.
	 */
	private Thread mThread = null;
	private ResolveTask mTask = null;

	/**
	 * Runs on mHandler's thread. It builds the server config from string resources, starts the
	 * ResolveTask on its own thread, sets the label, and then marks the service STARTED.
	 */
	private final Runnable mStartHandler = new Runnable() {
		@Override
		public void run() {
            ServerConfig config = new ServerConfig(
            	getString(R.string.webapi_hostname),
            	getString(R.string.webapi_service_id),
            	getString(R.string.webapi_service_company_code));
            
            Config taskConfig = new Config(0, RETRY_INTERVAL_MS, 0);
            mTask = new ResolveTask(config, taskConfig, mReserveResult.Cookie, mUserId, mResolbeTaskCallback);
            mThread = new Thread(mTask);
            mThread.start();
            
            // The label is set before the state becomes STARTED, so show(), which requires
            // STARTED, adds a view whose text is already filled in.
            setupReceiptNumberTextView();
            
			synchronized (mStatusLock) {
				// Clears the tap guard so the first tap of this session is handled.
				mIsActivityStarting = false;
				setStatus(STATE_STARTED);
				
				if (mFailedStatus == true) {
					// 失敗状態なら受付番号をタイムアウト表記に戻す
					Log.i(TAG, "Run() mFailedStatus = true. RESET number.");
					// Reads mFailedStatus again under the lock and rewrites the label with the
					// timeout text.
					setupReceiptNumberTextView();
				} else {
					Log.i(TAG, "Run() mFailedStatus = false.");
				}
			}
		}
	};
	
	/**
	 * Removes the overlay in either STARTED or SHOWN. The catch covers the case where the view is
	 * not attached.
	 */
	private final Runnable mStopHandler = new Runnable() {
		@Override
		public void run() {
			try {
				if (mDrawableOverlay == true) {
					final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					wm.removeView(mView);
				}
			} catch (Exception e) {
	            Log.e(TAG, e.toString());
			}
			
			Log.i(TAG, "requesting to stop..");
			

			// abort() runs in doInBackground, off the handler thread. onPostExecute then clears
			// the task fields and sets IDLE, so a new start is refused until the abort has
			// finished.
			class StopTask extends AsyncTask<String, Void, Boolean> {
				@Override
				protected Boolean doInBackground(String... params) {
					try {
						Log.i(TAG, "AsyncTask call stopService");
						mTask.abort();
					} catch (Exception e) {
						Log.e(TAG, "failed stopService. " + e.toString());
						return true;
					}
					return true;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					mThread = null;
					mTask = null;
					
					Log.i(TAG, "done.");
					
					synchronized (mStatusLock) {
						setStatus(STATE_IDLE);
					}
				}
			}

			(new StopTask()).execute("");
		}
	};

    /**
     * Registered on the icon, both labels and the root view. Returning true consumes the event.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            final int x = (int) e.getX();
            final int y = (int) e.getY();

            // for GingerBread
            if (Os.isIcsOrNewer() == false) {
                // Before ICS the window uses FLAG_WATCH_OUTSIDE_TOUCH, and a tap is taken from
                // ACTION_OUTSIDE events whose coordinates fall inside mView's bounds.
                if (mIsActivityStarting) {
                    // Activityがすでに呼ばれていた場合はイベントを無視
                    return false;
                }

                final int action = e.getAction();
                if (action != MotionEvent.ACTION_OUTSIDE) {
                    return false;
                }
                if (!isPointInView(mView, x, y)) {
                    return false;
                }
                mIsActivityStarting = true;

                // Activityを再開
                startProgressAnimation();
                resumeActivity();
                return true;
            }

            // for ICS or newer
            final int action = e.getAction();
            // From ICS on, the first ACTION_DOWN starts the progress animation and the resume.
            // mIsActivityStarting drops repeats until resumeActivity clears it.
            if (action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            if (mIsActivityStarting) {
                // Activityがすでに呼ばれていた場合はイベントを無視
                return false;
            }
            mIsActivityStarting = true;

            // Activityを再開
            startProgressAnimation();
            resumeActivity();
            return true;
        }
    };
    

    /**
     * Posted by show(), so the spinner is hidden on mHandler's thread.
     */
    private final Runnable mHideProgressImageViewTask = new Runnable() {
        @Override
        public void run() {
        	mProgressImageView.setVisibility(View.GONE);
        }
    };
    
	/**
	 * Created together with the service, so it uses the looper of the thread that constructs the
	 * service.
	 */
	private final Handler mHandler = new Handler();
	
	public ReceiptNumberViewService() {
		super();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	/**
	 * Enters the foreground before inflating the view. The notification text is a platform string
	 * looked up by name in the "android" package and formatted with the app label.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		
		final Resources res = Resources.getSystem();
		final int titleId = res.getIdentifier("app_running_notification_title", "string", "android");

		Notification.Builder builder = new Notification.Builder(this, getString(R.string.notify_channel_id));
		builder.setContentText(getString(titleId, getString(R.string.app_label)));
		builder.setSmallIcon(R.drawable.statusicon);
		Notification notification = builder.build();

		// API34以上はサービスタイプを指定する
		int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
		// The notification id R.string.app_name is the same one RemoteSupportNotification uses to
		// post and cancel, so its posts replace this notification.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(R.string.app_name, notification, serviceType);
		} else {
			// 後方互換のためタイプ指定のないメソッドも用意(Deprecated)
			startForeground(R.string.app_name, notification);
		}
		
		// Checked only here, so a permission granted or revoked later is not picked up.
		mDrawableOverlay = FloatingViewManager.canDrawOverlaysCompat(this);
		setupView();
	}
	
	/**
	 * Aborts any running resolve and removes the overlay. When the view is not attached, the
	 * exception is logged.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// A resolve task still running would report to a destroyed service.
		if (mTask != null) {
			mTask.abort();
		}

		try {
        	if (mDrawableOverlay == true) {
				final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				
				wm.removeView(mView);
        	}
        	
		} catch (Exception e) {
            Log.e(TAG, e.toString());
		}
	}

    /**
     * Inflates the view with no parent. The progress image's background must be an
     * AnimationDrawable for the cast to succeed.
     */
    private void setupView() {
        final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.receipt_number, null);
        mView.findViewById(R.id.icon).setOnTouchListener(mTouchListener);
        mView.findViewById(R.id.receipt_number_label).setOnTouchListener(mTouchListener);
        mView.setOnTouchListener(mTouchListener);

        mProgressImageView = (ImageView)mView.findViewById(R.id.processImageView);
        mProgressAnimation = (AnimationDrawable)mProgressImageView.getBackground();
    }

    /**
     * Viewの表示処理 
     */
    private void setupReceiptNumberTextView() {
    	// receiptNum gets the touch listener here instead of in setupView.
    	final TextView receiptNumView = (TextView)mView.findViewById(R.id.receiptNum);
    	
    	receiptNumView.setText(getReceiptNumberLabel());
    	receiptNumView.setOnTouchListener(mTouchListener);
    }

    /**
     * For receipt number "123" with mFailedStatus false, the text is the left-brace string, then
     * 123, then the right-brace string. When failed, the timeout string replaces 123.
     */
    private String getReceiptNumberLabel() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.resolve_receipt_number_left_brace));
        
        if (mFailedStatus) {
        	// 失敗状態の場合
			Log.i(TAG, "getReceiptNumberLabel() mFailedStatus = true");
			
			sb.append(getString(R.string.resolve_receipt_number_label_timeout)); 
        } else {
			Log.i(TAG, "getReceiptNumberLabel() mFailedStatus = false");
			sb.append(mReserveResult.ReceiptNumber);
        }
        
        sb.append(getString(R.string.resolve_receipt_number_right_brace));
        return sb.toString();
    }

    /**
     * NEW_TASK is required because the activity is started from a Service context. The tap guard
     * is cleared once startActivity returns.
     */
    private void resumeActivity() {
        final Intent intent = IntentFactory.createResumeIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED 
        				| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        mIsActivityStarting = false;
    }

    private void startProgressAnimation() {
        mProgressImageView.setVisibility(View.VISIBLE);
        mProgressAnimation.start();
    }

    /**
     * Bounds are inclusive, and a null view never contains the point.
     */
    private boolean isPointInView(View view, int x, int y) {
        return ((view != null) && (view.getLeft() <= x) && (x <= view.getRight())
                && (view.getTop() <= y) && (y <= view.getBottom()));
    }

    /**
     * Callers hold mStatusLock. show() logs "status changed: 2 -> 4."
     */
    private void setStatus(int status) {
        Log.i(TAG, String.format("status changed: %d -> %d.", mStatus, status));
        mStatus = status;
    }

	/**
	 * Wraps the content, anchors the view at the top-left at offset 0,0, and uses a translucent
	 * format with full alpha.
	 */
	private WindowManager.LayoutParams generateLayoutParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        	WindowManager.LayoutParams.WRAP_CONTENT,
        	WindowManager.LayoutParams.WRAP_CONTENT,
        	getLayoutType(),
        	getLayoutFlags(),
        	PixelFormat.TRANSLUCENT
        );

        params.gravity = DEFAULT_GRAVITY;
        params.alpha   = DEFAULT_ALPHA;

		params.x = 0;
		params.y = 0;
		return params;
	}
	
	/**
	 * From ICS on, NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the view and key events
	 * go to the windows behind it. Before ICS, the flags ask for outside touches instead.
	 */
	private int getLayoutFlags() {
		int result = 0;
        if (mInScreen) {
            result |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                   | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        if (Os.isIcsOrNewer()) {
            result |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                   | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            result |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
		return result;
	}
	/**
	 * The same overlay type is used on every OS version.
	 */
	private int getLayoutType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	}
}

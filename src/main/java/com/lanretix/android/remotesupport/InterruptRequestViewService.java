/*
 * Runs a foreground service that floats a draggable button, plus a separate message balloon
 * window, at the top-right edge of the screen while a client session runs. A client binds and
 * drives it through the binder stub: start shows the button, interrupt switches between the paused
 * and quit icon sets and the foreground notification, and stop hides it again. mStatus moves
 * between IDLE and STARTED under mStatusLock, which also guards mInterrupt. A self-re-posting
 * timer hides the overlay while FloatingViewManager.CheckPermissionActivity reports true and
 * redraws it afterwards. Dragging moves both windows vertically together, and a single tap
 * launches the resume intent.
 */
package com.lanretix.android.remotesupport;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.android.remotesupport.util.FloatingViewManager;
import com.lanretix.android.remotesupport.util.Os;

public class InterruptRequestViewService extends Service
{
	private static final String TAG = "InterruptRequestViewService";

	/**
	 * Extra read in onBind; when present, its boolean presets mInterrupt before the client calls
	 * any binder method.
	 */
	public static final String EXTRA_INTERRUPT = "Interrupted";

	//------------------------------------------------------------------
	// Handlers of requests from client.
	//------------------------------------------------------------------
    private final IInterruptRequestViewService.Stub mBinder = new IInterruptRequestViewService.Stub()
    {
		// Acts only as an IDLE to STARTED transition under the lock: a second start returns false
		// with no effect. mStartHandler is run directly, not posted, so the view is shown before
		// this returns.
		@Override
        public boolean start() throws RemoteException
        {
            Log.i(TAG, "start..");
            synchronized (mStatusLock) {
                if (!setStatusIfExpected(STATE_STARTED, STATE_IDLE))
                    return false;
    			Log.i(TAG, "starting..");
                mStartHandler.run();
                return true;
            }
        }
		// Foreground state changes only when the flag actually changes: true drops foreground and
		// removes the notification, false rebuilds it and re-enters foreground. The flag is stored
		// even while idle, but the view is redrawn with the fading popup and true returned only
		// when started.
		@Override
        public boolean interrupt(boolean interrupted) throws RemoteException
        {
            Log.i(TAG, "interrupt.. "+interrupted);
            synchronized (mStatusLock) {
    			if (mInterrupt != interrupted) {
    				if (interrupted) {
    					Log.i(TAG, "interrupted. stopForeground()");
    					stopForeground(true);
    				} else {
    					Log.i(TAG, "interrupt. startForeground()");
    					// The title is the platform's own string resource, looked up by name in
    					// the android package, then formatted with the app label.
    					int titleId = Resources.getSystem().getIdentifier("app_running_notification_title",
    					                                                  "string",
    					                                                  "android");
    					Notification notify = new Notification.Builder(InterruptRequestViewService.this,
    							getString(R.string.notify_channel_id))
    							.setContentText(getString(titleId, getString(R.string.app_label)))
    							.setSmallIcon(R.drawable.statusicon)
    							.build();

    	                // From API 34 on, startForeground takes an explicit service type, here
    	                // media projection.
    	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    	                    startForeground(R.string.app_name, notify);
    	                } else {
    	                    startForeground(R.string.app_name, notify,
    	                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    	                }
                    }
                }
                mInterrupt = interrupted;
                if (mStatus == STATE_STARTED) {
                    updateView(true);
                    return true;
                } else {
                    return false;
                }
            }
        }
		// Mirror of start: only a STARTED to IDLE transition succeeds, and a repeated stop returns
		// false.
		@Override
        public boolean stop() throws RemoteException
        {
            Log.i(TAG, "stop..");
            synchronized (mStatusLock) {
                if (!setStatusIfExpected(STATE_IDLE, STATE_STARTED))
                    return false;
    			Log.i(TAG, "stopping..");
                mStopHandler.run();
                return true;
            }
        }
    };

	//------------------------------------------------------------------
	// Life cycle callbacks.
	//------------------------------------------------------------------
    @Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		// Windows are added only if overlay drawing is allowed at creation; the same flag later
		// decides whether destroyView removes them.
		mDrawableOverlay = FloatingViewManager.canDrawOverlaysCompat(this);
		createView();

		mPauseText = getString(R.string.interrupt_request_pause_popup_text);
		mQuitText = getString(R.string.interrupt_request_quit_popup_text);

		// With long press disabled, holding a finger still produces no long-press callback, while
		// a drag still arrives through onScroll.
		m_gd = new GestureDetector(InterruptRequestViewService.this, m_gListener);
		m_gd.setIsLongpressEnabled(false);

		mOffsetY = 0;
		// Fires once: on the first layout with a non-zero height, the button is moved down by its
		// own height, placed and drawn, and then the listener removes itself.
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (mView.getHeight() != 0)
                {
                    mOffsetY = mView.getHeight();
                    movePosition();
                    updateView(false);
                    mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
		});

	      // Check screen size.
        Display dp  = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Only the display height is kept; it bounds how far the windows can be dragged down.
        Point  point = new Point(0,0);
        dp.getSize(point);
        mDispSizeY = point.y;
        Log.i(TAG,  String.format("getSize(y:%d)", point.y));
    }

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		// Removing the timer first stops it re-posting itself after the service is gone.
		mHandler.removeCallbacks(mOnPermissionCheckTimerHandler);
		destroyView();
	}

	/**
	 * Each start command puts the service in the foreground. From API 34 the type is special use
	 * for a stop intent or while interrupted, and media projection otherwise.
	 */
	@Override
    public void onStart(Intent intent, int startId)
    {
        Log.i(TAG, "onStart");
        super.onStart(intent, startId);

        Log.i(TAG, "onStart. startForeground()");
        int titleId = Resources.getSystem().getIdentifier("app_running_notification_title",
                                          "string",
                                          "android");
        Notification notify = new Notification.Builder(this, getString(R.string.notify_channel_id))
                       .setContentText(getString(titleId, getString(R.string.app_label)))
                       .setSmallIcon(R.drawable.statusicon)
                       .build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(R.string.app_name, notify);
        } else {
            int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            if (IntentFactory.isStopInterupptedViewIntent(intent) || mInterrupt)
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;

            startForeground(R.string.app_name, notify, serviceType);
        }

        if (IntentFactory.isStopInterupptedViewIntent(intent)) {
            // A stop intent closes only this service.
            stopSelf();
        }

        // The timer runnable re-posts itself every interval, so once posted here it keeps running
        // until onDestroy removes it.
        mHandler.post(mOnPermissionCheckTimerHandler);
    }

	/**
	 * A bind intent carrying EXTRA_INTERRUPT only sets the flag; unlike interrupt(), it does not
	 * touch the foreground notification. Every bind returns the same stub.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		if (intent.hasExtra(EXTRA_INTERRUPT)) {
			synchronized (mStatusLock) {
				boolean interrupted = intent.getBooleanExtra(EXTRA_INTERRUPT, false);
				Log.i(TAG, "extraIntent \""+EXTRA_INTERRUPT+"\": "+interrupted);
				mInterrupt = interrupted;
			}
		}
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "onUnbind");

		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind");

		super.onRebind(intent);
	}

	/**
	 * Rereads the display height, for example after rotation, and clamps the offset with the same
	 * bound used for dragging. With height 1920, view 200, balloon 100 and top margin 50, the
	 * limit is 1920-200-100+50=1670, so an offset of 1800 becomes 1670.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Check screen size.
		Display dp  = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Point  point = new Point(0,0);
		dp.getSize(point);
		mDispSizeY = point.y;
		Log.i(TAG,  String.format("getSize(y:%d)", point.y));

		if (mOffsetY >= mDispSizeY - mView.getHeight() - mBalloonView.getHeight() + mTopMargin) {
			mOffsetY = mDispSizeY - mView.getHeight() - mBalloonView.getHeight() + mTopMargin;
		}
		movePosition();
		if (mStatus == STATE_STARTED) {
			updateView(false);
		}
	}

	//------------------------------------------------------------------
	// Elements.
	//------------------------------------------------------------------
	private static final int INTERRUPT_REQUEST_VIEW_SERVICE_ID = 2;

	// States.
    private static final int STATE_IDLE = 0;
    /**
     * Only these two states are used, and the binder methods change them only through
     * setStatusIfExpected.
     */
    private static final int STATE_STARTED = 2;

    /**
     * Shared by binder calls, the main-thread timer and the start/stop runnables.
     */
    private final Object mStatusLock = new Object();


	// View.
	private boolean mDrawableOverlay = false;

	/**
	 * True while the permission activity check hides the overlay; updateView returns early until
	 * it is cleared.
	 */
	private boolean mTemporaryHideView;
	/**
	 * Shared y of both windows from the top; 0 means docked at the top, which also selects the
	 * non-move icon set.
	 */
	private int mOffsetY;
	private View mView;
	private TextView mPopupView;
	private ImageView mIcon;
	private ImageView mIconMove;
	private ImageView mIconBack;
	private ImageView mIconBackMove;
	private ImageView mInterruptIcon;
	private ImageView mInterruptIconMove;
	private View mBalloonView;
	private GestureDetector m_gd;
	/**
	 * Screen y of the button, recorded whenever it is drawn at offset 0; used in the drag and
	 * clamp math.
	 */
	private int mTopMargin;
	private int mDispSizeY;
	/**
	 * Milliseconds between permission checks.
	 */
	private int mCheckPermissionSettingIntervalMs = 1000;

	// State.
	private int mStatus = STATE_IDLE;

    // Interval timer handler for checking activity overlay state.
    private Runnable mOnPermissionCheckTimerHandler = new Runnable() {
        // Acts only while started: it hides the overlay while the check reports true, and redraws
        // it without animation once the check turns false. It re-posts even when idle, so checks
        // resume after the next start.
        @Override
        public void run() {
            synchronized (mStatusLock) {
                if (mStatus == STATE_STARTED) {
                    if (FloatingViewManager.CheckPermissionActivity(getApplicationContext())) {
                        invisibleView();
                        mTemporaryHideView = true;
                    }
                    else if (mTemporaryHideView) {
                        mTemporaryHideView = false;
                        updateView(false);
                    }
                }
                mHandler.postDelayed(this, mCheckPermissionSettingIntervalMs);
            }
        }
    };

	/**
	 * Fade-in takes 500 ms; the fade-out waits 3000 ms and then fades over 1500 ms. createView
	 * chains the two.
	 */
	private AlphaAnimation mAlpha = new AlphaAnimation(0,1);
	private AlphaAnimation mAlpha_fadeout = new AlphaAnimation(1,0);

	/**
	 * Created during service construction, so it posts to that thread's looper.
	 */
	private final Handler mHandler = new Handler();

	//------------------------------------------------------------------
	// Start/Stop.
	//------------------------------------------------------------------
    private boolean mIsActivityStarting = false;
    /**
     * True means paused: it selects the interrupt icon and the pause text instead of the quit icon
     * and the quit text.
     */
    private boolean mInterrupt = false;

    /**
     * Shows the button with the fading popup and clears the tap block, but only if the status is
     * still STARTED when it runs.
     */
    private final Runnable mStartHandler = new Runnable()
    {
        public void run()
        {
            synchronized (mStatusLock) {
                if (mStatus == STATE_STARTED) {
                    updateView(true);
                    mIsActivityStarting = false;
                    Log.i(TAG, "started.");
                } else {
                    Log.w(TAG, "start() is interrupted by stop().");
                }
            }
        }
    };

    /**
     * Runs only if the status is still IDLE; it cancels the popup animations and hides the button.
     */
    private final Runnable mStopHandler = new Runnable()
    {
        public void run()
        {
            synchronized (mStatusLock) {
                if (mStatus == STATE_IDLE) {
                    setStatus(STATE_IDLE);
                    hideView();
                    Log.i(TAG, "stopped.");
                } else {
                    Log.w(TAG, "stop() is interrupted by start().");
                }
            }
        }
    };

	//------------------------------------------------------------------
	// Input handler.
	//------------------------------------------------------------------
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener()
    {

		// Shared by the root and all six icons, so the coordinates are relative to whichever view
		// was touched and are compared with the popup's bounds in its parent. While a resume
		// launch is in progress, every touch is ignored.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int xx = (int)event.getX();
			int yy = (int)event.getY();

			// ignore any event, until completion of resume activity.
            if (mIsActivityStarting) {
                return false;
            }

            if (isPointInView(mPopupView, xx, yy)) {
            	mAlpha_fadeout.start();
            	return true;
            }
            else {
                return m_gd.onTouchEvent(event);
            }
    	}
    };

	private final GestureDetector.SimpleOnGestureListener m_gListener =
			new GestureDetector.SimpleOnGestureListener()
	{

		// Blocks further touches, stops the popup animations and launches the resume activity.
		@Override
		public boolean onSingleTapUp (MotionEvent e)
		{
            mIsActivityStarting = true;
            cancelAnimation();
            resumeActivity();

            return true;
		}

		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			mOffsetY = (int)e2.getRawY() - (mView.getHeight() / 2) - mTopMargin;
			Log.i(TAG, String.format("getRawY(%d)", (int)e2.getRawY()));
			if (mOffsetY >= mDispSizeY - mView.getHeight() - mBalloonView.getHeight() + mTopMargin) {
				mOffsetY = mDispSizeY - mView.getHeight() - mBalloonView.getHeight() + mTopMargin;
			}
	        if (mOffsetY < mView.getHeight() / 2) {
	            mOffsetY = 0;
	        }

			Log.i(TAG, String.format(
					"setPosition(x: %d, y: %d)", 0, mOffsetY));

			movePosition();
			updateView(false);
			return true;
		}
	};

	//------------------------------------------------------------------
	// View
	//------------------------------------------------------------------
	private void invisibleView()
	{
		// Hides the root, every icon, the balloon and the popup; updateView restores them from the
		// current state once the temporary hide ends.
		mView.setVisibility(View.GONE);
        mIcon.setVisibility(View.GONE);
        mIconMove.setVisibility(View.GONE);
        mIconBack.setVisibility(View.GONE);
        mIconBackMove.setVisibility(View.GONE);
        mInterruptIcon.setVisibility(View.GONE);
        mInterruptIconMove.setVisibility(View.GONE);
        mBalloonView.setVisibility(View.GONE);
        mPopupView.setVisibility(View.GONE);
	}

	private void movePosition()
	{
		// Both windows get the same y. They are updated only when attached, because they are added
		// only if overlay drawing was allowed.
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (mView.isAttachedToWindow()) {
			manager.updateViewLayout(mView, generateLayoutParamsTouchable());
			manager.updateViewLayout(mBalloonView, generateLayoutParams());
		}
	}

	private void createView() {
		// Fade-in ending starts the fade-out on the popup, and fade-out ending removes the popup,
		// so each start of mAlpha shows the message once and then clears it.
		mAlpha.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				mPopupView.startAnimation(mAlpha_fadeout);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		mAlpha_fadeout.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				mPopupView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		mAlpha.setDuration(500);
		mAlpha_fadeout.setStartOffset(3000);
		mAlpha_fadeout.setDuration(1500);

		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The root starts out gone and becomes visible only in updateView.
		mView = inflater.inflate(R.layout.interrupt_request_ics, null);
		mView.setOnTouchListener(mTouchListener);
		mView.setVisibility(mView.GONE);

        mIcon = (ImageView)mView.findViewById(R.id.icon_quit);
        mIcon.setOnTouchListener(mTouchListener);

        mIconMove = (ImageView)mView.findViewById(R.id.icon_quit_move);
        mIconMove.setOnTouchListener(mTouchListener);

        mIconBack = (ImageView)mView.findViewById(R.id.icon_back);
        mIconBack.setOnTouchListener(mTouchListener);

        mIconBackMove = (ImageView)mView.findViewById(R.id.icon_back_move);
        mIconBackMove.setOnTouchListener(mTouchListener);

        mInterruptIcon = (ImageView)mView.findViewById(R.id.icon_interrupt);
        mInterruptIcon.setOnTouchListener(mTouchListener);

        mInterruptIconMove = (ImageView)mView.findViewById(R.id.icon_interrupt_move);
        mInterruptIconMove.setOnTouchListener(mTouchListener);

        // The balloon lives in its own window, positioned with the button but made non-touchable
        // by generateLayoutParams.
        mBalloonView = inflater.inflate(R.layout.interrupt_request_ics_balloon, null);
		mPopupView = (TextView)mBalloonView.findViewById(R.id.ballon);
		if (mDrawableOverlay) {
		    manager.addView(mView, generateLayoutParamsTouchable());
		    manager.addView(mBalloonView, generateLayoutParams());
		}
	}

	private void destroyView() {
		if (mDrawableOverlay) {
			WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
			// The balloon window is removed only when Os.isIcsOrNewer holds.
			manager.removeView(mView);
			// NOTE for ICS
			if (Os.isIcsOrNewer())
			    manager.removeView(mBalloonView);
		}
	}

	/**
	 * Picks the static icon set at offset 0 and the move set otherwise. The back icon is always
	 * shown, and mInterrupt chooses between the interrupt and quit icons. With animation, the
	 * offset is clamped and the popup fades in.
	 */
	private void updateView(boolean animation) {

	    if (mTemporaryHideView)
	        return;

		if (mOffsetY == 0) {
			mIconBackMove.setVisibility(View.INVISIBLE);
			mInterruptIconMove.setVisibility(View.INVISIBLE);
			mIconMove.setVisibility(View.INVISIBLE);
			mIconBack.setVisibility(View.VISIBLE);
			mInterruptIcon.setVisibility(getIconVisibility(mInterrupt));
			mIcon.setVisibility(getIconVisibility(!mInterrupt));
		}
		else {
			mIconBack.setVisibility(View.INVISIBLE);
			mInterruptIcon.setVisibility(View.INVISIBLE);
			mIcon.setVisibility(View.INVISIBLE);
			mIconBackMove.setVisibility(View.VISIBLE);
			mInterruptIconMove.setVisibility(getIconVisibility(mInterrupt));
			mIconMove.setVisibility(getIconVisibility(!mInterrupt));
		}

		mPopupView.setText(getPopupMessage(mInterrupt));

		if (animation) {
			if (mOffsetY >= mDispSizeY - mView.getHeight() - mBalloonView.getHeight() + mTopMargin) {
				mOffsetY = mDispSizeY - mView.getHeight() - mBalloonView.getHeight() + mTopMargin;
				movePosition();
			}
			mPopupView.setVisibility(View.VISIBLE);
			mPopupView.startAnimation(mAlpha);
		}
		mView.setVisibility(View.VISIBLE);

		// The top margin is recorded only when the button is docked at the top, so the drag math
		// uses the screen y of offset 0.
		if (mOffsetY == 0) {
			int[] location = new int[2];
			mView.getLocationOnScreen(location);
			mTopMargin = location[1];
			Log.i(TAG, String.format("getLocationOnScreen(%d)", mTopMargin));
		}
	}

	private int getIconVisibility(boolean visible) {
		return visible ? View.VISIBLE : View.INVISIBLE;
	}

    private void hideView() {
		cancelAnimation();
        mView.setVisibility(View.GONE);
    }

    private void resumeActivity() {
        Intent intent = IntentFactory.createResumeIntent(this);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);

        // Cleared as soon as startActivity returns, so touches are blocked only during the launch
        // call itself.
        mIsActivityStarting = false;
    }

    /**
     * The bounds are inclusive and in the view's parent coordinates; a null view gives false.
     */
    private boolean isPointInView(View view, int x, int y) {
    	return (view != null && x >= view.getLeft() && x <= view.getRight() &&
    							y >= view.getTop() && y <= view.getBottom());
    }

    private void setStatus(int status)
    {
        mStatus = status;
    }

    /**
     * Compare-and-set on mStatus; callers hold mStatusLock, which makes the check and the write
     * one step. A mismatch is logged and leaves the status unchanged.
     */
    private boolean setStatusIfExpected(int status, int expectedStatus)
    {
        if (mStatus == expectedStatus) {
            setStatus(status);
            return true;
        }
        Log.w(TAG, String.format("expected status is %d, but actual is %d.", expectedStatus, mStatus));
        return false;
    }

    private WindowManager.LayoutParams generateLayoutParamsTouchable()
    {
        // Application overlay that never takes focus, so key input stays with the app below. It is
        // pinned at the top-right with x 0 and y taken from mOffsetY.
        WindowManager.LayoutParams params =
            new WindowManager.LayoutParams(
    				WindowManager.LayoutParams.WRAP_CONTENT,
    				WindowManager.LayoutParams.WRAP_CONTENT,
    				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    				(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE),
    				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = 0;
		params.y = mOffsetY;
		return params;
    }

    private WindowManager.LayoutParams generateLayoutParams()
    {
        WindowManager.LayoutParams params = generateLayoutParamsTouchable();
        // Same placement as the button, but touches pass through the balloon to whatever lies
        // beneath.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        return params;
    }

    private void cancelAnimation()
    {
        // Stops both popup animations and detaches them, so an in-progress fade cannot later hide
        // or restart the popup.
        mAlpha.cancel();
        mAlpha_fadeout.cancel();
        mPopupView.clearAnimation();
    }

    private String getPopupMessage(boolean interrupted)
    {
        // Paused shows the pause text; otherwise the quit text is shown.
        if (interrupted) {
            return mPauseText;
        } else {
            return mQuitText;
        }
    }

    /**
     * Both strings are loaded in onCreate, before any view update.
     */
    private String mPauseText = null;
    private String mQuitText = null;

}

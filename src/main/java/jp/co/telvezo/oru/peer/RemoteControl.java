/*
 * Turns remote mouse, wheel and key events into local input and draws a floating cursor that
 * tracks the remote pointer. Mouse coordinates arrive on a 0..65536 scale and are mapped onto the
 * real display size, then injected through IUserInput as MotionEvents built by Mouse; keys go
 * through Keyboard. Mouse and wheel events are dropped while cursor sync is off, and pressing
 * keycode 0 toggles it. Session requests, cancels and finishes are forwarded to an ICallback, and
 * finishing also removes the cursor overlay.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.content.Context;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.util.FloatingViewManager;
import com.lanretix.android.remotesupport.util.Os;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.android.userinput.Keyboard;
import jp.co.telvezo.android.userinput.Mouse;

public class RemoteControl {

	private static final String TAG = "RemoteControl";

	public interface ICallback {
		void onRemoteControlRequested(boolean exclusively, boolean accepts_permanently);
		void onRemoteControlCanceled();
		void onRemoteControlFinished();
		void permitRemoteControl();
	}

	private final WindowManager mWindowManager;

	private final ICallback mCallback;
	private final IUserInput mUserInput;
	private final Mouse mMouse;
	private final Keyboard mKeyboard;
	private final InputManager mInputManager;
	private final Method mGetRawWidth;
	private final Method mGetRawHeight;

	private final FloatingViewManager mFloatingViewManager;
	private final View mViewRoot;
	private final View mCursor;

	private final Handler mHandler;
	private boolean mAcceptsPermanently = false;
	private boolean mCursorSyncEnabled = false;
	/**
	 * Last hover position; starting at -1 means a first move to any coordinate in the 0..65536
	 * range is not filtered.
	 */
	private int mOldMouseX = -1;
	private int mOldMouseY = -1;
	/**
	 * Wheel notches accumulated per axis until they cross the scroll threshold.
	 */
	private float mWheelX = 0;
	private float mWheelY = 0;

	/**
	 * Fades the cursor from opaque to invisible over three seconds and keeps it invisible
	 * afterwards through setFillAfter.
	 */
	private final AlphaAnimation mFadeoutAnimation = new AlphaAnimation(1.0f, 0.0f);
	private final Runnable mFadeoutAnimationTask = new Runnable() {

		@Override
		public void run() {
			mCursor.startAnimation(mFadeoutAnimation);
		}
	};

	public RemoteControl(Service service, Handler handler, ICallback callback, IUserInput userInput) {
		if (service == null) {
			throw new IllegalArgumentException("service must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		if (userInput == null) {
			throw new IllegalArgumentException("userInput must be not null.");
		}
		mHandler = handler;
		mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		mCallback = callback;
		mUserInput = userInput;
		mMouse = new Mouse();
		mKeyboard = new Keyboard(mUserInput);
		mInputManager = (InputManager) service.getSystemService(Context.INPUT_SERVICE);
		// Overlay alpha comes from getAdjustObscuringOpacityForTouch, with an update interval of
		// 20.
		mFloatingViewManager = new FloatingViewManager(service, handler, getAdjustObscuringOpacityForTouch(), 20);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mFloatingViewManager.setTransParams(FloatingViewManager.generateTransParams());
		}
		mFadeoutAnimation.setDuration(3000);
		mFadeoutAnimation.setFillAfter(true);

		LayoutInflater layoutInflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewRoot = layoutInflater.inflate(R.layout.remote_control_cursor, null);
		mCursor = mViewRoot.findViewById(R.id.cursor);

		Method getRawWidth = null;
		Method getRawHeight = null;
		// Reflection lookups run only when the first Os check is false and the second true;
		// otherwise both stay null and getDisplayRealSize uses getRealSize or the plain display
		// size.
		if (Os.isJb42OrNewer()) {
			Log.i(TAG, "JB42 or newer");
		}
		else if (Os.isIcsOrNewer()) {
			Log.i(TAG, "ics or newer");

			try {
				getRawWidth = Display.class.getMethod("getRawWidth");
				getRawHeight = Display.class.getMethod("getRawHeight");
			} catch (SecurityException e) {
				Log.e(TAG, e.toString());
			} catch (NoSuchMethodException e) {
				Log.e(TAG, e.toString());
			}
		}
		mGetRawWidth = getRawWidth;
		mGetRawHeight = getRawHeight;
	}

	void onInitialized(int keyboardId, int mouseId) {
		// NOP.
	}

	public boolean getAcceptsPermanently() {
		return mAcceptsPermanently;
	}

	public void setAcceptsPermanently(boolean acceptsPermanently) {
		Log.i(TAG, String.format("setAcceptsPermanently: %s -> %s",
				mAcceptsPermanently,
				acceptsPermanently));
		mAcceptsPermanently = acceptsPermanently;
	}

	/**
	 * Returns false and leaves the view unset when the manager fails to start.
	 */
	public boolean startCursor() {
		if (mFloatingViewManager.start()) {
			mFloatingViewManager.set(mViewRoot);
		} else {
			return false;
		}

		return true;
	}

	public void stopCursor() {
		mFloatingViewManager.stop();
	}

	public void setCursorSyncEnabled(boolean enabled) {
		Log.i(TAG, String.format("setCursorSyncEnabled: %s -> %s",
				mCursorSyncEnabled, enabled));
		mCursorSyncEnabled = enabled;
	}

	void onRequested(boolean exclusively, boolean acceptPermanently) {
		mCallback.onRemoteControlRequested(exclusively, acceptPermanently);
	}

	void onCanceled() {
		mCallback.onRemoteControlCanceled();
	}

	void onFinished() {
		mCallback.onRemoteControlFinished();
		// The callback is notified before the overlay is stopped.
		stopCursor();
	}

	private Point getDisplayRealSize(Display display) {

		// Plain width and height are the result when neither real-size route applies or reflection
		// throws.
		Point displaySize = new Point(display.getWidth(), display.getHeight());
		Point realDisplaySize = displaySize;

		if (Os.isJb42OrNewer()) {
			Point p = new Point(0, 0);
			display.getRealSize(p);
			realDisplaySize = p;
		} else if (mGetRawWidth != null && mGetRawHeight != null) {
				try {
					int rawWidth = (Integer) mGetRawWidth.invoke(display);
					int rawHeight = (Integer) mGetRawHeight.invoke(display);
					Log.i(TAG, String.format("getDisplayRealSize: %d, %d", rawWidth, rawHeight));
					realDisplaySize = new Point(rawWidth, rawHeight);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.toString());
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.toString());
				} catch (InvocationTargetException e) {
					Log.e(TAG, e.toString());
				}
		}
		return realDisplaySize;
	}

	void onMouseEvent(int downed, int button, int x, int y) {
		if (!mCursorSyncEnabled)
			return;

		// Button 2 is never sent as a pointer event: a press (downed 1) and release (downed 2)
		// become key 18 down and up, and other states are ignored.
		if (button == 2) {
			switch (downed) {
			case 1:
				onKeyboardEvent(true, 18);
				return;
			case 2:
				onKeyboardEvent(false, 18);
				return;
			default:
				return;
			}
		}

		// A move (downed 0) to the same point as the last move is skipped; press and release
		// events are never filtered and do not update the stored point.
		if (downed == 0) {
			if (mOldMouseX == x && mOldMouseY == y) {
				return;
			} else {
				mOldMouseX = x;
				mOldMouseY = y;
			}
		}

		Point p = getScreenPoint(x, y);
		MotionEvent event = mMouse.getEvent(downed, button, p.x, p.y);
		mUserInput.injectPointerEvent(event);

		Point d = getDisplayRealSize(mWindowManager.getDefaultDisplay());
		// Same scaling as getScreenPoint: x 32768 on a 1080-wide display gives 540.
		final int rx = (int) (d.x * (x / 65536.0));
		final int ry = (int) (d.y * (y / 65536.0));

		if (!mFloatingViewManager.move(rx, ry)) {
			mFloatingViewManager.show(mViewRoot, rx, ry);
		}

		// Reposting the fade on each event restarts it, so the cursor fades three seconds after
		// the last mouse event.
		mHandler.post(mFadeoutAnimationTask);
	}

	private Point getScreenPoint(int screenX, int screenY) {

		Display defaultDisplay = mWindowManager.getDefaultDisplay();
		Point p = getDisplayRealSize(defaultDisplay);

		return new Point(relativeToScreen(screenX, p.x), relativeToScreen(screenY, p.y));
	}

	private int relativeToScreen(int axis, int length) {
		// Maps a 0..65536 coordinate to pixels with truncation; axis 16384 on a length of 1920
		// gives 480.
		return (int) (length * (axis / 65536.0));
	}

	void onKeyboardEvent(boolean downed, int keycode) {
		Log.i(TAG, String.format(
						"onKeyboardEvent(downed: %s, keycode: %d(0x%02x))",
						downed, keycode, keycode));
		// Toggle cursor sync with a special keycode.
		if (keycode == 0 && downed) {
			// Only the press of keycode 0 toggles; its release falls to the else branch and is
			// injected like any other key.
			toggleCursorSyncEnabled();
		} else {
			mKeyboard.inject(downed, keycode);
		}
	}

	void onMouseWheelEvent(int delta_axis, short notch_count, int varX, int varY) {
		if (!mCursorSyncEnabled)
			return;

		// mouse wheel click of windows is represented as 120.
		float scroll_threshold_val = 3;
		// delta_axis 4 accumulates into mWheelX, any other value into mWheelY; a notch_count of
		// 120 adds 1.0.
		if (delta_axis == 4) {
			mWheelX += (notch_count / 120.0f);
		} else {
			mWheelY +=  (notch_count / 120.0f);
		}

		Log.i(TAG, String.format(
				"invokeMouseWheelEvent(%d, %d, %d, %d)",
				delta_axis, notch_count, varX, varY));

		// The threshold is strict: three full notches give 3.0 and send nothing, a fourth gives
		// 4.0 and sends one press and release, then the sum resets to 0 and any remainder is
		// discarded.
		if (Math.abs(mWheelX) > scroll_threshold_val) {
			if (mWheelX > 0) {
				onKeyboardEvent(true, 37);  // left
				onKeyboardEvent(false, 37); // left
			} else {
				onKeyboardEvent(true, 39); // right
				onKeyboardEvent(false, 39); // right
			}
			mWheelX = 0;
		}
		if (Math.abs(mWheelY) > scroll_threshold_val) {
			if (mWheelY > 0) {
				onKeyboardEvent(true, 38);  // up
				onKeyboardEvent(false, 38); // up
			} else {
				onKeyboardEvent(true, 40);  // down
				onKeyboardEvent(false, 40); // down
			}
			mWheelY = 0;
		}
	}

	void onPermissionEvent(boolean addition) {
		mCallback.permitRemoteControl();
	}

	private void toggleCursorSyncEnabled() {
		setCursorSyncEnabled(!mCursorSyncEnabled);
	}

	private float getAdjustObscuringOpacityForTouch() {
		// Used as is before Android 12, or when the platform value cannot be read.
		float alpha = 0.8f;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Method m = null;
			try {
				m = InputManager.class.getMethod("getMaximumObscuringOpacityForTouch");
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			if (m != null) {
				try {
					alpha = (float) m.invoke(mInputManager);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		// Keeps the cursor 0.3 below the platform's maximum obscuring opacity for touch; with the
		// 0.8 default the result is 0.5.
		alpha -= 0.3f;

		return alpha;
	}

}

// Stand-in for the user input SDK's Mouse: turns the operator's mouse events into touch screen
// MotionEvents.
package jp.co.telvezo.android.userinput;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

public class Mouse {

	private long mDownTime = -1;

	/**
	 * downed 1 presses, 2 releases and anything else moves, to the screen position x, y. A move
	 * while pressed drags; otherwise it hovers. button is not told apart: any button touches.
	 */
	public MotionEvent getEvent(int downed, int button, int x, int y) {
		final long now = SystemClock.uptimeMillis();
		final int action;
		long downTime = mDownTime;
		if (downed == 1) {
			action = MotionEvent.ACTION_DOWN;
			downTime = now;
			mDownTime = now;
		} else if (downed == 2) {
			action = MotionEvent.ACTION_UP;
			if (downTime < 0) {
				downTime = now;
			}
			mDownTime = -1;
		} else if (mDownTime >= 0) {
			action = MotionEvent.ACTION_MOVE;
		} else {
			action = MotionEvent.ACTION_HOVER_MOVE;
			downTime = now;
		}
		final MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		return event;
	}
}

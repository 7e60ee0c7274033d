// Stand-in for the user input SDK's IUserInput: hands pointer and key events to the system.
// Each method returns whether the event was injected.
package jp.co.telvezo.android.userinput;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface IUserInput {
	boolean injectPointerEvent(MotionEvent event);
	boolean injectKeyEvent(KeyEvent event);
}

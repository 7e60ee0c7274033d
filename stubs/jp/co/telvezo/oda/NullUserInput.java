// Stand-in for the ODA SDK's NullUserInput: user input that injects nothing, for sessions whose
// input is disabled. Every event is dropped and reported as not injected.
package jp.co.telvezo.oda;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.telvezo.android.userinput.IUserInput;

public class NullUserInput implements IUserInput {

	@Override
	public boolean injectPointerEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean injectKeyEvent(KeyEvent event) {
		return false;
	}
}

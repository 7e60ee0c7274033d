// Stand-in for the user input SDK's Keyboard: turns the Windows virtual-key codes the operator
// sends into Android key events and hands them to an IUserInput.
package jp.co.telvezo.android.userinput;

import android.os.SystemClock;
import android.view.KeyEvent;

public class Keyboard {

	private final IUserInput mUserInput;

	public Keyboard(IUserInput userInput) {
		if (userInput == null) {
			throw new IllegalArgumentException("userInput must be not null.");
		}
		mUserInput = userInput;
	}

	/**
	 * Injects a key down (downed) or up for the virtual-key code. A code with no Android key is
	 * dropped and false returned.
	 */
	public boolean inject(boolean downed, int keycode) {
		final int androidKeyCode = toAndroidKeyCode(keycode);
		if (androidKeyCode == KeyEvent.KEYCODE_UNKNOWN) {
			return false;
		}
		final long now = SystemClock.uptimeMillis();
		final KeyEvent event = new KeyEvent(now, now,
				downed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, androidKeyCode, 0);
		return mUserInput.injectKeyEvent(event);
	}

	private static int toAndroidKeyCode(int vk) {
		if (vk >= 0x30 && vk <= 0x39) {  // '0'..'9'
			return KeyEvent.KEYCODE_0 + (vk - 0x30);
		}
		if (vk >= 0x41 && vk <= 0x5A) {  // 'A'..'Z'
			return KeyEvent.KEYCODE_A + (vk - 0x41);
		}
		switch (vk) {
		case 8:  return KeyEvent.KEYCODE_DEL;        // VK_BACK
		case 9:  return KeyEvent.KEYCODE_TAB;        // VK_TAB
		case 13: return KeyEvent.KEYCODE_ENTER;      // VK_RETURN
		case 18: return KeyEvent.KEYCODE_ALT_LEFT;   // VK_MENU
		case 27: return KeyEvent.KEYCODE_ESCAPE;     // VK_ESCAPE
		case 32: return KeyEvent.KEYCODE_SPACE;      // VK_SPACE
		case 37: return KeyEvent.KEYCODE_DPAD_LEFT;  // VK_LEFT
		case 38: return KeyEvent.KEYCODE_DPAD_UP;    // VK_UP
		case 39: return KeyEvent.KEYCODE_DPAD_RIGHT; // VK_RIGHT
		case 40: return KeyEvent.KEYCODE_DPAD_DOWN;  // VK_DOWN
		default: return KeyEvent.KEYCODE_UNKNOWN;
		}
	}
}

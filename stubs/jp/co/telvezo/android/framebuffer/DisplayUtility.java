// Stand-in for the framebuffer SDK's DisplayUtility: the real size of a display in pixels,
// system decorations included.
package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.Display;

public class DisplayUtility {

	public Point getRealSize(Display display) {
		Point size = new Point();
		display.getRealSize(size);
		return size;
	}
}

// Stand-in for the framebuffer SDK's FrameBufferScaler: picks the scale, in percent of the real
// display size, at which the screen is shared.
package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.WindowManager;

public class FrameBufferScaler {

	/** The longest side, in pixels, that a shared frame should not exceed. */
	private static final int MAX_LONG_SIDE = 1280;
	/** The smallest scale handed out, in percent. */
	private static final double MIN_SCALE = 25;

	private FrameBufferScaler() {
	}

	/**
	 * Halves the scale from 100 percent until the display's longer side fits MAX_LONG_SIDE or
	 * MIN_SCALE is reached. For example, 1080x2400 gives 50 (1200 pixels) and 720x1280 gives 100.
	 */
	public static double getScaledReasonableScale(WindowManager windowManager) {
		Point size = new DisplayUtility().getRealSize(windowManager.getDefaultDisplay());
		int longSide = Math.max(size.x, size.y);
		double scale = 100;
		while (scale > MIN_SCALE && longSide * scale / 100 > MAX_LONG_SIDE) {
			scale /= 2;
		}
		return scale;
	}
}

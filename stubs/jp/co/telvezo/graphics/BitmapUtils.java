// Stand-in for the graphics SDK's BitmapUtils: copies a captured frame into a Bitmap.
package jp.co.telvezo.graphics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Copies the 4-byte pixels of buffer, read from its start, into bitmap. Each of the bitmap's
	 * rows starts rowStride bytes after the previous one, so any padding beyond width * 4 bytes is
	 * skipped. The buffer's own position is left as it is.
	 */
	public static void copyPixelsToBitmap(Bitmap bitmap, ByteBuffer buffer, int rowStride) {
		final int height = bitmap.getHeight();
		final int rowBytes = bitmap.getWidth() * 4;
		final ByteBuffer src = buffer.duplicate();
		src.rewind();
		if (rowStride == rowBytes) {
			bitmap.copyPixelsFromBuffer(src);
			return;
		}
		final ByteBuffer packed = ByteBuffer.allocate(rowBytes * height);
		final byte[] row = new byte[rowBytes];
		for (int y = 0; y < height; y++) {
			src.position(y * rowStride);
			src.get(row);
			packed.put(row);
		}
		packed.rewind();
		bitmap.copyPixelsFromBuffer(packed);
	}
}

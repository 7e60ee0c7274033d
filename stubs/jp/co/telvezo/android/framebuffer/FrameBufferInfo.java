// Stand-in for the framebuffer SDK's FrameBufferInfo: the size and pixel layout of a frame
// buffer.
package jp.co.telvezo.android.framebuffer;

import java.io.FileDescriptor;

public class FrameBufferInfo {
	public int width;
	public int height;
	public int bpp;
	public int pixelFormat;
	public int orientation;
	public int stride;
	public int size;
	public FileDescriptor fd;
	public boolean bufferIsScaled;
	public boolean bufferIsRotated;

	/**
	 * Copies every field of other into this one.
	 */
	public void copy(FrameBufferInfo other) {
		width = other.width;
		height = other.height;
		bpp = other.bpp;
		pixelFormat = other.pixelFormat;
		orientation = other.orientation;
		stride = other.stride;
		size = other.size;
		fd = other.fd;
		bufferIsScaled = other.bufferIsScaled;
		bufferIsRotated = other.bufferIsRotated;
	}
}

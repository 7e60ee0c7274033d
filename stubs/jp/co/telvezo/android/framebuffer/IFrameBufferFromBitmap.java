// Stand-in for the framebuffer SDK's IFrameBufferFromBitmap: a frame buffer whose frames are
// read from a Bitmap, with a flag telling whether it holds a frame not yet sent.
package jp.co.telvezo.android.framebuffer;

import android.graphics.Bitmap;

public interface IFrameBufferFromBitmap extends IFrameBuffer {
	Bitmap getBitmap();
	boolean isDirty();
}

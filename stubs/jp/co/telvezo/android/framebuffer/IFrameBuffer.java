// Stand-in for the framebuffer SDK's IFrameBuffer: a screen source the remote engine captures
// from. Methods return 0 on success; update() returns 0 when a new frame is ready.
package jp.co.telvezo.android.framebuffer;

public interface IFrameBuffer {
	int connect();
	int shutdown();
	int setScale(double scale);
	int getMonitorInfo(int id, FrameBufferInfo info);
	int start(int id, FrameBufferInfo info);
	int stop();
	int update();
}

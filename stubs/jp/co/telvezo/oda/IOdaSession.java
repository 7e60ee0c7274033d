// Stand-in for the ODA SDK's IOdaSession: the frame buffer, user input and power manager of one
// remote support session.
package jp.co.telvezo.oda;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;

public interface IOdaSession {
	IFrameBuffer getFrameBuffer();
	IUserInput getUserInput();
	IPowerManager getPowerManager();
	void close();
}

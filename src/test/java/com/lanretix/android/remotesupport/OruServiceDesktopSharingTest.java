/*
 * Tests screen sharing through the media projection that the capture consent hands over. setUp
 * opens a session with the service's auto-reconnect intent and answers the consent screen with an
 * intent whose token is a local IMediaProjection stub. Each start on that token records its
 * callback in projections, so a test can count the captures begun and end one. The tests cover the
 * sharing parameters and frame buffer sizes, asking again for capture after a projection stops, a
 * consent result given before any session, rotation values, and the wallpaper left in place.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.DesktopSharing;

@RunWith(RobolectricTestRunner.class)
public class OruServiceDesktopSharingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One callback per start call on a granted token, in order, so its size counts the captures
	 * the app has begun.
	 */
	private final List<IMediaProjectionCallback> projections = new ArrayList<>();
	private Host host;
	private Operator op;
	private NativeRemoteTask.Session s;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		op = new Operator();
		s = OperatorSession.open(host, op, capture());
	}

	@After
	public void tearDown() throws Exception {
		// Stopping leads to the thank-you screen; waiting for it lets the session end before the
		// console closes.
		OperatorSession.stopToThankyou(host);
		op.close();
	}

	/** The system's capture consent: its result carries the projection token. */
	private Intent capture() {
		IMediaProjection token = new IMediaProjection.Stub() {
			public void start(IMediaProjectionCallback callback) { projections.add(callback); }
			public void stop() {}
			public boolean canProjectAudio() { return false; }
			public boolean canProjectVideo() { return true; }
			public boolean canProjectSecureVideo() { return false; }
			public int applyVirtualDisplayFlags(int flags) { return flags; }
			public void registerCallback(IMediaProjectionCallback callback) {}
			public void unregisterCallback(IMediaProjectionCallback callback) {}
			public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
			public int getTaskId() { return -1; }
			public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
			public void setTaskId(int id) {}
			public boolean isValid() { return true; }
			public void notifyVirtualDisplayCreated(int displayId) {}
		};
		// The token goes in as a binder under the media projection extra key, the way the system's
		// consent result carries it.
		return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
	}

	@Test
	public void screenIsSharedAndAStoppedCaptureIsAskedAgain() throws Exception {
		assertEquals("{1=0, 2=60, 4=100, 8=50}", s.getDesktopSharingParams().toString());
		IFrameBufferFromBitmap frameBuffer = (IFrameBufferFromBitmap) s.getFrameBuffer();
		FrameBufferInfo info = new FrameBufferInfo();
		frameBuffer.getMonitorInfo(0, info);
		assertEquals("320x470", info.width + "x" + info.height);
		// At scale 0.5 the 320x470 monitor gives a 160x235 bitmap, each side halved: 320/2 = 160
		// and 470/2 = 235.
		frameBuffer.setScale(0.5);
		assertEquals(0, frameBuffer.start(0, info));
		assertEquals("160x235", frameBuffer.getBitmap().getWidth() + "x" + frameBuffer.getBitmap().getHeight());
		assertEquals(6, frameBuffer.update());
		assertEquals(1, projections.size());
		// Calling onStop on the first callback ends that capture as the system would. The app
		// answers with a dialog, its positive button sends the user back to the consent screen,
		// and that screen is answered here with a fresh token.
		projections.get(0).onStop();
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Screen sharing stopped", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.answerOutside(Activity.RESULT_OK, capture());
		// A second start call shows that a new projection began, and update returns 6 on the same
		// frame buffer as it did before the stop.
		assertEquals(2, projections.size());
		assertEquals(6, frameBuffer.update());
	}

	@Test
	public void aCaptureGrantedBeforeAnySessionIsKept() {
		// Built with no session around it, the context still takes a consent result; the test
		// expects 7 back.
		OdaContextMediaProjection context = new OdaContextMediaProjection(app, null, new Handler(Looper.getMainLooper()), null);
		assertEquals(7, context.updateMediaProjectionIntent(capture()));
	}

	@Test
	@Config(qualifiers = "w720dp-h1600dp")
	public void largeDisplayAndRotationsMapToProtocolValues() throws Exception {
		assertEquals("{1=0, 2=60, 4=50, 8=50}", s.getDesktopSharingParams().toString());
		DesktopSharing sharing = s.getPeer(DesktopSharing.class);
		// Indexed by the Surface rotation constant, 0 to 3: ROTATION_0 gives 0, ROTATION_90 gives
		// 3, ROTATION_180 gives 2 and ROTATION_270 gives 1.
		int[] expected = {0, 3, 2, 1};
		// ROTATION_0 comes last, so the default display ends the loop in its usual rotation.
		for (int rotation : new int[] {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270, Surface.ROTATION_0}) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			assertEquals(expected[rotation], s.call(sharing, "OnRequestOrientation"));
		}
		WallpaperManager wallpaper = WallpaperManager.getInstance(app);
		Bitmap mine = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		wallpaper.setBitmap(mine);
		s.call(sharing, "onWallpaperClear", false);
		// assertSame shows that onWallpaperClear with false leaves the very bitmap set above as
		// the system wallpaper.
		assertSame(mine, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}
}

/*
 * Tests the REMOTE SUPPORT screen during a live session with the Operator. It covers stopping with
 * confirmation, declining via the dialog or Back, and the floating icon and balloon shown while
 * the app is in the background. It also covers the capture-stopped notice, a remote-control
 * request dialog that hides and returns with the app, and stopping while a dropped session is
 * being retried. connect seeds log lines and returns the top screen. floatingView finds overlay
 * views among the windows held by the shadow WindowManager, and tapTheFloatingIcon sends a tap to
 * the quit icon.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.askToStop;
import static com.lanretix.android.remotesupport.OperatorSession.stopByUser;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.InterruptRequestViewService;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.OperatorSession;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.LinkedList;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.RemoteControl;

@RunWith(RobolectricTestRunner.class)
public class RemoteSupportScreenTest {
	private Application mApp;
	private Host mHost;
	private Operator mOperator;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Overlay drawing is allowed before anything connects, since the floating windows checked
		// below are overlays.
		ShadowSettings.setCanDrawOverlays(true);
		mOperator = new Operator();
		mHost = new Host();
	}

	@After
	public void tearDown() throws Exception {
		OperatorSession.stop(mHost);
		mOperator.close();
	}

	/** A saved session makes the launcher reconnect to it; the user grants screen capture. */
	private Activity connect(String... log) {
		OperatorSession.connect(mHost, new SessionState(mOperator.endPoint(), null, 0, false, new LinkedList<>(Arrays.asList(log))));
		return mHost.top();
	}

	/**
	 * Searches every view added to the WindowManager and returns the first match for the id, or
	 * null. A missing overlay therefore fails the calling assertion with a NullPointerException.
	 */
	private View floatingView(int id) {
		WindowManager windowManager = mApp.getSystemService(WindowManager.class);
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (window.findViewById(id) != null) {
				return window.findViewById(id);
			}
		}
		return null;
	}

	@Test
	public void stopSupportConfirmsThenEndsAtThankYouWithTheLogNewestFirst() throws Exception {
		Activity screen = connect("Connecting", "Connected");
		assertEquals("REMOTE SUPPORT", text(screen, R.id.screenIdTextView));
		// The session the connect above created, used to read its port and later its status.
		NativeRemoteTask.Session session = NativeRemoteTask.lastSession();
		assertEquals(mOperator.port(), session.getPort());

		String log = stopByUser(mHost);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& "Ending remote support…".equals(((ShadowProgressDialog) Shadow.extract(dialog)).getMessage().toString())));

		assertEquals(811, session.getStatus());
		Activity thankYou = mHost.top();
		assertEquals("THANKYOU", text(thankYou, R.id.screenIdTextView));
		// The seeded Connecting and Connected sit below a Reconnected entry that was not seeded;
		// the newest entry comes first.
		assertEquals("Remote support has ended.\nReconnected\nConnected\nConnecting\n", log);
		// Both services must have stopped themselves, not just lost their screen.
		assertTrue(shadowOf(mHost.service(OruService.class)).isStoppedBySelf());
		assertTrue(shadowOf(mHost.service(InterruptRequestViewService.class)).isStoppedBySelf());
		assertNull(Preferences.pop(mApp));

		thankYou.findViewById(R.id.bt_quit).performClick();
		mHost.settle();
		assertNull(mHost.top());
	}

	@Test
	public void declinedStopOrBackKeepsTheSession() throws Exception {
		Activity screen = connect();
		AlertDialog first = askToStop(mHost, screen);
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();

		// Only a key-down is sent, yet the confirmation appears, so this screen reacts to Back on
		// the down event.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog, not the first one shown again.
		assertNotSame(first, confirm);
		assertEquals("Do you want to end remote support?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();

		assertSame(screen, mHost.top());
		assertEquals(810, NativeRemoteTask.lastSession().getStatus());
		// The connection count holds at one, so declining never dropped and re-established the
		// session.
		mHost.settleUntil(() -> mOperator.connections() == 1, Host.WAIT_MS);
	}

	@Test
	public void inTheBackgroundTheFloatingIconShowsAndATapBringsTheAppBack() throws Exception {
		Activity screen = connect();
		// The balloon is invisible while the app is in front.
		assertEquals(View.INVISIBLE, floatingView(R.id.ballon).getVisibility());

		mHost.home();
		View icon = floatingView(R.id.icon_quit_move);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// In the background only the quit icon shows; the interrupt icon stays invisible.
		assertEquals(View.INVISIBLE, floatingView(R.id.icon_interrupt_move).getVisibility());
		assertEquals(View.VISIBLE, floatingView(R.id.ballon).getVisibility());
		assertEquals("Remote support is running. Tap to return.", ((TextView) floatingView(R.id.ballon)).getText().toString());

		tapTheFloatingIcon();

		assertSame(screen, mHost.top());
		// After the tap the whole floating window, reached through the icon's root view, is GONE.
		assertEquals(View.GONE, icon.getRootView().getVisibility());
		assertEquals(810, NativeRemoteTask.lastSession().getStatus());
	}

	/** The user taps the floating icon of the app in the background. */
	private void tapTheFloatingIcon() {
		View icon = floatingView(R.id.icon_quit_move);
		// Down and up at the same point (10, 10), 50 ms apart, so the icon sees a tap with no
		// movement.
		long now = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		mHost.settle();
	}

	@Test
	public void captureStoppedWhileTheScreenIsInFrontIsToldAtOnce() throws Exception {
		RemoteSupportActivity screen = (RemoteSupportActivity) connect();
		// Calls the screen's callback directly, as the platform would when screen capture stops.
		screen.mCallback.onMediaProjectionStopped();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals("Screen sharing stopped", shadowOf(notice).getTitle().toString());
		// The user lets the app capture the screen again.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		// Answers the outside request with RESULT_OK, as the user granting capture again.
		mHost.answerOutside(Activity.RESULT_OK, new android.content.Intent());
		assertSame(screen, mHost.top());
	}

	@Test
	public void aRequestAskedInFrontHidesWhileTheUserIsAwayAndShowsOnReturn() throws Exception {
		Activity screen = connect();
		NativeRemoteTask.Session session = NativeRemoteTask.lastSession();
		session.call(session.getPeer(RemoteControl.class), "onRequested", true, false);
		mHost.settle();
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(request.isShowing());

		mHost.home();
		// While the app is away the request is only hidden, not dismissed, so the same dialog
		// shows again on return.
		assertFalse(request.isShowing());
		tapTheFloatingIcon();
		assertSame(screen, mHost.top());
		assertTrue(request.isShowing());
		request.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button sends permitRemoteControl(false) to the peer, and the dialog closes
		// after that answer arrives.
		mHost.settleUntil(() -> session.getAnswers().contains("permitRemoteControl(false)"), Host.WAIT_MS);
		assertFalse(request.isShowing());
	}

	@Test
	public void stopWhileReconnectingAbortsTheRetryAndShowsTheDisconnection() throws Exception {
		connect();
		// hangUp drops the connection, then the test waits for the OruService log line ending in
		// "-> 9." before stopping.
		NativeRemoteTask.lastSession().hangUp();
		mHost.settleUntil(() -> ShadowLog.getLogsForTag("OruService").stream()
				.anyMatch(item -> item.msg.endsWith("-> 9.")), Host.WAIT_MS);

		// Disconnected now heads the log. The count staying at one shows the retry never reached
		// the operator again.
		assertEquals("Remote support has ended.\nDisconnected\nConnected\n", stopByUser(mHost));
		assertEquals(1, mOperator.connections());
	}
}

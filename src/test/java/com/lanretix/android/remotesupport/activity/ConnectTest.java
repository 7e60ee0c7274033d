/*
 * Exercises the connect screen that the launcher shows when a session to an operator is saved. The
 * screen asks to capture the screen; the tests answer for the system through Host and check
 * whether a native session starts and the operator receives a connection. Further cases cover
 * aborting right after capture, a start held back while the previous session is still stopping,
 * and releasing the service binding after the service has gone.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.finishAll;
import static com.lanretix.android.remotesupport.OperatorSession.grantCapture;
import static com.lanretix.android.remotesupport.OperatorSession.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemClock;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.OperatorSession;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.task.RemoteSupportTask;
import com.lanretix.android.remotesupport.util.Preferences;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import jp.co.telvezo.oru.NativeRemoteTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private Operator mOperator;
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		mOperator = new Operator();
		mHost = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// Activities finish before the service is destroyed, and the operator closes last.
		finishAll(mHost);
		mHost.service(OruService.class).onDestroy();
		mOperator.close();
	}

	/** The app starts with a session to the operator saved: the connect screen, asking to capture the screen. */
	private Activity startConnect() {
		// With a saved session to this operator, the launcher opens the connect screen.
		Preferences.put(mApp, new SessionState(mOperator.endPoint()));
		Activity connect = mHost.launch(launcher());
		assertTrue(connect instanceof ConnectActivity);
		// Waits for the capture request to leave the app.
		mHost.settleUntil(() -> !mHost.outside().isEmpty(), Host.WAIT_MS);
		return connect;
	}

	@Test
	public void connectStartsServiceAndFinishesOnConnected() throws Exception {
		Activity connect = startConnect();
		// The user lets the app capture the screen.
		NativeRemoteTask.Session session = grantCapture(mHost);
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		// The session takes its address and port from the operator's end point, and its id is
		// "session-" followed by the port.
		assertEquals("localhost", session.getAddress());
		assertEquals(mOperator.port(), session.getPort());
		assertEquals("session-" + mOperator.port(), session.getSessionId());
		// Waits for status 810 before counting the operator's connections.
		assertTrue(session.awaitStatus(810, Host.WAIT_MS));
		mHost.settleUntil(() -> mOperator.connections() == 1, Host.WAIT_MS);
	}

	@Test
	public void captureAnsweredWithoutDataStartsNothing() {
		NativeRemoteTask.Session before = NativeRemoteTask.lastSession();
		Activity connect = startConnect();
		// An OK answer with null data starts nothing.
		mHost.answerOutside(Activity.RESULT_OK, null);
		// Lets enough time pass that a delayed start would already have happened.
		aSecondPasses();
		assertSame(connect, mHost.top());
		assertSame(before, NativeRemoteTask.lastSession());
		assertEquals(0, mOperator.connections());

		// The user gives up: the support ends at the thank-you screen.
		abort(connect);
		mHost.settle();
		assertTrue(mHost.top() instanceof ThankyouActivity);
	}

	private static void abort(Activity connect) {
		connect.findViewById(R.id.bt_suspend).performClick();
		// The suspend button asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Lets a second pass, long enough for the start that follows capture. */
	private void aSecondPasses() {
		// 1500 ms of uptime, which settling advances, is more than the second the start waits
		// after capture.
		long until = SystemClock.uptimeMillis() + 1500;
		mHost.settleUntil(() -> SystemClock.uptimeMillis() > until, Host.WAIT_MS);
	}

	@Test
	public void abortRightAfterCaptureStartsNoSession() {
		NativeRemoteTask.Session before = NativeRemoteTask.lastSession();
		Activity connect = startConnect();
		// Aborting right after a valid answer must cancel the start that would follow it.
		mHost.answerOutside(Activity.RESULT_OK, new Intent());
		abort(connect);
		aSecondPasses();
		assertTrue(mHost.top() instanceof ThankyouActivity);
		assertSame(before, NativeRemoteTask.lastSession());
		assertEquals(0, mOperator.connections());
	}

	@Test
	public void aStartHeldWhileTheLastSessionStopsRunsOnce() throws Exception {
		// The last session is stopping: the user stopped it, and its task has not closed it yet.
		OperatorSession.connect(mHost, new SessionState(mOperator.endPoint()));
		// Pausing the service's task keeps the stop below from completing.
		RemoteSupportTask last = ReflectionHelpers.getField(mHost.service(OruService.class), "mRemoteSupportTask");
		last.pause();
		OperatorSession.service(mHost).stop();
		NativeRemoteTask.Session stopping = NativeRemoteTask.lastSession();
		// A new session, to an operator not reachable yet, waits for that stop to start.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket closes at once, so nothing listens on this port.
			closedPort = socket.getLocalPort();
		}
		mHost.launch(IntentFactory.createAutoReconnectIntent(mApp,
				new SessionState(new OperatorEndPoint("localhost", closedPort, false, "s")), true));
		mHost.answerOutside(Activity.RESULT_OK, new Intent());
		// After a second, the held start has still not replaced the stopping session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		mHost.settle();
		assertSame(stopping, NativeRemoteTask.lastSession());
		last.resume();
		// Resuming the task lets the stop complete, and the held start then runs against the
		// closed port.
		mHost.settleUntil(() -> NativeRemoteTask.lastSession() != stopping, Host.WAIT_MS);
		NativeRemoteTask.Session next = NativeRemoteTask.lastSession();
		assertEquals(closedPort, next.getPort());

		// The new session is stopped in turn: nothing starts again, and the service still answers.
		OperatorSession.service(mHost).stop();
		aSecondPasses();
		// A second passes with no new session, so the held start ran only once.
		assertSame(next, NativeRemoteTask.lastSession());
		// The service still answers a further stop, which ends at the thank-you screen.
		OperatorSession.service(mHost).stop();
		mHost.settleUntil(() -> mHost.top() instanceof ThankyouActivity, Host.WAIT_MS);
	}

	@Test
	public void theBindingIsReleasedAfterTheServiceWentAway() {
		Activity connect = startConnect();
		// Taken by reflection so the test can play the service's process dying.
		ServiceConnection connection = ReflectionHelpers.getField(connect, "mServiceConnection");
		// The service's process dies; then the screen closes.
		connection.onServiceDisconnected(new ComponentName(mApp, OruService.class));
		connect.finish();
		mHost.settle();
		// The connection is unbound on finish even though the service disconnected first.
		assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(connection));
	}
}

/*
 * Tests the RECONNECT screen. When the Operator disappears mid-session, the service's
 * RemoteSupportTask retries until RECONNECT appears, and Retry connects again to whatever listens
 * on the old port with the saved endpoint. The Finish path launches RECONNECT directly from the
 * service's intent. There, declining the stop keeps the screen; confirming shows THANKYOU with the
 * given log reversed under the ending line, and Quit closes the app. mConsoleBack is a plain
 * ServerSocket bound to the operator's former port, closed in tearDown only if a test opened it.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.askToStop;
import static com.lanretix.android.remotesupport.OperatorSession.connect;
import static com.lanretix.android.remotesupport.OperatorSession.grantCapture;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.OperatorSession;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.task.RemoteSupportTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedList;

import jp.co.telvezo.oru.NativeRemoteTask;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
	private Application mApp;
	private Host mHost;
	private Operator mOperator;
	private ServerSocket mConsoleBack;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mOperator = new Operator();
		mHost = new Host();
	}

	@After
	public void tearDown() throws Exception {
		OperatorSession.stop(mHost);
		mOperator.close();
		if (mConsoleBack != null) {
			mConsoleBack.close();
		}
	}

	/** The engine retries 15 times, 10 s apart; waking the task's wait stands for those 10 s passing. */
	private void letTheRetriesRunOut(OruService service) throws Exception {
		// Reads the service's private mRemoteSupportTask by reflection. Each poll of settleUntil
		// pauses and resumes that task when it exists, then reports whether RECONNECT is on top.
		Field field = OruService.class.getDeclaredField("mRemoteSupportTask");
		field.setAccessible(true);
		mHost.settleUntil(() -> {
			try {
				RemoteSupportTask task = (RemoteSupportTask) field.get(service);
				if (task != null) {
					task.pause();
					task.resume();
				}
			} catch (IllegalAccessException e) {
				// After setAccessible this is not expected; wrapping it as AssertionError fails
				// the test instead of hiding it in the lambda.
				throw new AssertionError(e);
			}
			return mHost.top() instanceof ReconnectActivity;
		}, Host.WAIT_MS);
	}

	@Test
	public void whenTheSessionCannotBeReestablishedRetryConnectsAgainWithTheSavedState() throws Exception {
		connect(mHost, new SessionState(mOperator.endPoint(), null, 0, false, new LinkedList<>(Arrays.asList("Connected"))));
		// The port is noted before close so the same address can be listened on again later.
		int port = mOperator.port();
		mOperator.close();

		letTheRetriesRunOut(mHost.service(OruService.class));
		Activity reconnect = mHost.top();
		assertEquals("RECONNECT", text(reconnect, R.id.screenIdTextView));
		// The test expects RECONNECT at index 1 of the host's activity list, so it was added over
		// exactly one screen.
		assertEquals(1, mHost.activities().indexOf(reconnect));

		mConsoleBack = new ServerSocket();
		// setReuseAddress must come before bind so the freshly closed port can be bound again
		// while old sockets linger.
		mConsoleBack.setReuseAddress(true);
		mConsoleBack.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		reconnect.findViewById(R.id.bt_resume).performClick();
		mHost.settle();
		assertEquals("CONNECT", text(mHost.top(), R.id.screenIdTextView));
		NativeRemoteTask.Session session = grantCapture(mHost);
		assertEquals(810, session.getStatus());
		// The new session uses the saved endpoint: localhost, the same port, and the session id
		// "session-" plus that port.
		assertEquals("localhost", session.getAddress());
		assertEquals(port, session.getPort());
		assertEquals("session-" + port, session.getSessionId());
		assertEquals("REMOTE SUPPORT", text(mHost.top(), R.id.screenIdTextView));
	}

	/** The service's reconnect intent, then Finish: declined first, then confirmed. */
	private void finish(String[] log, String expectedLog) {
		OruService service = mHost.service(OruService.class);
		Activity reconnect = mHost.launch(IntentFactory.createReconnectIntent(service, new SessionState(mOperator.endPoint()), log));
		assertEquals("RECONNECT", text(reconnect, R.id.screenIdTextView));
		askToStop(mHost, reconnect).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		assertSame(reconnect, mHost.top());

		// After the declined stop, bt_suspend raises the question again, and this time its
		// positive button confirms.
		reconnect.findViewById(R.id.bt_suspend).performClick();
		mHost.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		Activity thankYou = mHost.top();
		assertEquals("THANKYOU", text(thankYou, R.id.screenIdTextView));
		assertEquals(expectedLog, text(thankYou, R.id.Log));
		thankYou.findViewById(R.id.bt_quit).performClick();
		mHost.settle();
		assertNull(mHost.top());
	}

	@Test
	public void finishEndsAtThankYouWithTheLogNewestFirstAndDecliningStays() {
		// Three entries come back newest first, each on its own line: Reconnecting, Disconnected,
		// Connected.
		finish(new String[] { "Connected", "Disconnected", "Reconnecting" }, "Remote support has ended.\nReconnecting\nDisconnected\nConnected\n");
		// An empty log leaves only the ending line.
		finish(new String[0], "Remote support has ended.\n");
		// Zero connections: a RECONNECT screen launched straight from its intent never contacted
		// the operator.
		assertEquals(0, mOperator.connections());
	}
}

/*
 * Checks opening, dropping and stopping an operator session through the service's auto-reconnect
 * entry point. It also checks how the service binder copes with a stop and a connection at the
 * same time, and with a second start. connect launches the reconnect intent with a given endpoint
 * and log and approves the outside request. It then waits until the newest native session is on
 * that port with a non-zero status and, at status 810, until the remote support screen is on top.
 * The tests read statuses 810, 811, 812, 312 and 102 as the session moves.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.lanretix.android.remotesupport.activity.ConnectActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportActivity;
import com.lanretix.android.remotesupport.activity.ThankyouActivity;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.oru.NativeRemoteTask;

@RunWith(RobolectricTestRunner.class)
public class OruServiceSessionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private Operator op;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		op = new Operator();
	}

	@After
	public void tearDown() throws Exception {
		OperatorSession.stopToThankyou(host);
		op.close();
	}

	private NativeRemoteTask.Session connect(OperatorEndPoint endPoint, String... log) {
		// The log is copied into an ArrayList because Arrays.asList has a fixed size and entries
		// are added to the log.
		SessionState state = new SessionState(endPoint, null, 0, false, new ArrayList<>(Arrays.asList(log)));
		host.launch(IntentFactory.createAutoReconnectIntent(app, state, true));
		// Answers the outside request made by the launch with RESULT_OK.
		host.answerOutside(Activity.RESULT_OK, new Intent());
		// Lets a second of delayed main-thread work run before polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.settleUntil(() -> {
			NativeRemoteTask.Session last = NativeRemoteTask.lastSession();
			return last != null && last.getPort() == endPoint.getPortNumber() && last.getStatus() != 0
					&& (last.getStatus() != 810 || host.top() instanceof RemoteSupportActivity);
		}, Host.WAIT_MS);
		return NativeRemoteTask.lastSession();
	}

	@Test
	public void sessionOpensAndUserStopsIt() {
		NativeRemoteTask.Session s = connect(op.endPoint());
		assertEquals(810, s.getStatus());
		assertEquals("localhost:" + op.port() + " session-" + op.port(),
				s.getAddress() + ":" + s.getPort() + " " + s.getSessionId());
		assertEquals("Remote support has ended.\nConnected\n", OperatorSession.stopByUser(host));
		// A stop by the user moves the session to 811 and destroys it.
		assertTrue(s.getStatus() == 811 && s.isDestructed());
	}

	@Test
	public void operatorHangUpWaitsForRetryUntilUserStops() throws Exception {
		NativeRemoteTask.Session s = connect(op.endPoint());
		// After the operator hangs up, the session reaches 812 and is destroyed while the service
		// waits to retry.
		op.hangUp();
		assertTrue(s.awaitStatus(812, Host.WAIT_MS));
		host.settleUntil(s::isDestructed, Host.WAIT_MS);
		assertEquals("Remote support has ended.\nDisconnected\nConnected\n", OperatorSession.stopByUser(host));
		// No further session has been opened by the time the user stops.
		assertEquals(s, NativeRemoteTask.lastSession());
	}

	@Test
	public void unreachableOperatorKeepsConnectingWording() throws Exception {
		int closedPort;
		// Binding to port 0 takes a free port; closing the socket leaves a port with nothing
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// With "Connected" already in the log, the wording is Reconnecting. 312 is a retried
		// status, so the connect screen stays on top.
		NativeRemoteTask.Session s = connect(new OperatorEndPoint("localhost", closedPort, false, "s"), "Connected");
		assertEquals(312, s.getStatus());
		assertTrue(host.top() instanceof ConnectActivity);
		assertEquals("Remote support has ended.\nReconnecting\nConnected\n", OperatorSession.stopByUser(host));
		// A host under .invalid never resolves, which gives status 102 and the Connecting wording
		// for a first attempt.
		NativeRemoteTask.Session unknown = connect(new OperatorEndPoint("no-such-host.invalid", 1, false, "s"));
		assertEquals(102, unknown.getStatus());
		assertEquals("Remote support has ended.\nConnecting\n", OperatorSession.stopByUser(host));
	}

	@Test
	public void clientsHearOfAStopAndAConnectionOneAfterTheOther() throws Exception {
		connect(op.endPoint());
		OruService service = host.service(OruService.class);
		IOruService binder = OperatorSession.service(host);
		CountDownLatch told = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		IBinder client = new Binder();
		// This callback's onStopRequested holds the stopping thread until release is counted down,
		// which keeps the stop broadcast open.
		binder.registerCallback(new IOruServiceCallback.Default() {
			@Override
			public IBinder asBinder() {
				return client;
			}

			@Override
			public void onStopRequested() {
				told.countDown();
				try {
					release.await(Host.WAIT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		// The user's stop is being told to the clients when the task thread tells of a connection.
		Thread stop = new Thread(() -> {
			try {
				binder.stop();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		stop.start();
		assertTrue(told.await(Host.WAIT_MS, TimeUnit.MILLISECONDS));
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// notifyConnected runs on another thread while the stop broadcast is held, and any
		// exception it throws is collected.
		Thread connected = new Thread(service::notifyConnected);
		connected.setUncaughtExceptionHandler((thread, e) -> errors.add(e));
		connected.start();
		// The 500 ms join gives it time to meet the held broadcast before the stop is released.
		connected.join(500);
		release.countDown();
		stop.join(Host.WAIT_MS);
		connected.join(Host.WAIT_MS);
		assertEquals(List.of(), errors);
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, Host.WAIT_MS);
	}

	@Test
	public void secondStartIsRefusedWhileStartedOrStopping() throws Exception {
		connect(op.endPoint());
		IOruService service = OperatorSession.service(host);
		// A start while a session runs is refused with START_ERROR_ALREADY_STARTED, and after stop
		// with START_ERROR_STOPPING until the session has ended.
		assertEquals(OruService.START_ERROR_ALREADY_STARTED, service.start("localhost", op.port(), false, "2", 0, false,
				new ArrayList<>(), "u"));
		service.stop();
		assertEquals(OruService.START_ERROR_STOPPING, service.start("localhost", op.port(), false, "2", 0, false,
				new ArrayList<>(), "u"));
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, Host.WAIT_MS);
	}
}

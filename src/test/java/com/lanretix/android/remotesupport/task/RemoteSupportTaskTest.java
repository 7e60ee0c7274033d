/*
 * Runs RemoteSupportTask on its own thread, either against an Operator or against a port with
 * nothing listening. The callback order is recorded through a dynamic proxy and compared as one
 * space-separated string. The tests cover reopening a session after the operator hangs up, closing
 * from an idle callback, giving up once the attempts allowed by Config run out, and aborting
 * during a wait or before the task has started.
 */
package com.lanretix.android.remotesupport.task;

import static org.junit.Assert.*;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import jp.co.telvezo.oru.NativeRemoteTask;

@RunWith(RobolectricTestRunner.class)
public class RemoteSupportTaskTest {
	/**
	 * Callbacks arrive on the task thread while the test thread reads, so a copy-on-write list
	 * avoids concurrent modification.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * A one-shot switch: the next onIdle callback closes the task, and getAndSet(false) ensures it
	 * does so only once.
	 */
	private final AtomicBoolean closeOnIdle = new AtomicBoolean();

	private Thread run(RemoteSupportTask task) {
		Thread thread = new Thread(task);
		thread.start();
		return thread;
	}

	private RemoteSupportTask task(Config config, OperatorEndPoint endPoint) {
		// Every callback except onIdle is recorded by name, with args[1] appended when it is an
		// Integer. That is how "onConnecting2" records the second attempt. onIdle is recorded only
		// when it closes, as "close true" or "close false".
		RemoteSupportTask.ICallback callback = (RemoteSupportTask.ICallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {RemoteSupportTask.ICallback.class}, (proxy, method, args) -> {
					if (method.getName().equals("onIdle")) {
						if (closeOnIdle.getAndSet(false)) {
							calls.add("close " + ((RemoteSupportTask) args[0]).close());
						}
					} else {
						calls.add(method.getName() + (args.length > 1 && args[1] instanceof Integer ? args[1] : ""));
					}
					return null;
				});
		return new RemoteSupportTask(config, endPoint, "pem", callback);
	}

	private static OperatorEndPoint closedPort() throws Exception {
		// Binds a free ephemeral port and closes it again by try-with-resources, so the returned
		// endpoint points at a port with no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return new OperatorEndPoint("localhost", socket.getLocalPort(), false, "s");
		}
	}

	private void await(String call) throws InterruptedException {
		await(() -> calls.contains(call));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms until the condition holds or WAIT_MS passes. A timeout returns quietly
		// and is left to the caller's later assertions.
		for (long end = System.currentTimeMillis() + Host.WAIT_MS; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
	}

	@Test
	public void reopensAfterHangUpAndEndsOnClose() throws Exception {
		try (Operator op = new Operator()) {
			RemoteSupportTask task = task(new Config(3, 50, 0), op.endPoint());
			Thread thread = run(task);
			await("onSessionOpened");
			NativeRemoteTask.Session first = NativeRemoteTask.lastSession();
			// Hanging up the first session makes the task report the loss and start attempt 2, as
			// the expected trace shows.
			first.hangUp();
			await("onConnecting2");
			// The task tells of the attempt before it constructs the attempt's session.
			await(() -> NativeRemoteTask.lastSession() != first);
			// Only once the replacement session has reached status 810 is the close armed, so
			// close hits the second session.
			assertTrue(NativeRemoteTask.lastSession() != first && NativeRemoteTask.lastSession().awaitStatus(810, Host.WAIT_MS));
			closeOnIdle.set(true);
			// The task thread should end on its own after the close; the join is bounded so a hang
			// fails the test instead of blocking it.
			thread.join(Host.WAIT_MS);
			assertEquals("onStarted onConnecting1 onPeerSetup onSessionOpened onSessionClosed onDisconnected1 onConnecting2"
					+ " onPeerSetup onSessionOpened close true onSessionClosed onSessionClosedSuccessfully onStopped",
					String.join(" ", calls));
			// The first session's native object was destructed, and the task reports that it
			// closed.
			assertTrue(first.isDestructed() && task.hasClosed());
		}
	}

	@Test
	public void givesUpAfterRetryCountOnRetryableFailures() throws Exception {
		// Config(3, 20, 0) against a closed port gives three attempts, each ending with
		// onDisconnectedN, then onFailed.
		run(task(new Config(3, 20, 0), closedPort())).join(Host.WAIT_MS);
		assertEquals("onStarted onConnecting1 onPeerSetup onDisconnected1 onConnecting2 onPeerSetup onDisconnected2"
				+ " onConnecting3 onPeerSetup onDisconnected3 onFailed onStopped", String.join(" ", calls));
		assertEquals(312, NativeRemoteTask.lastSession().getStatus());
		calls.clear();
		// A host under the reserved .invalid domain never resolves; it ends after one attempt with
		// a different status than the refused connection.
		run(task(new Config(1, 20, 0), new OperatorEndPoint("no-such-host.invalid", 1, false, "s"))).join(Host.WAIT_MS);
		assertEquals("onStarted onConnecting1 onPeerSetup onDisconnected1 onFailed onStopped", String.join(" ", calls));
		assertEquals(102, NativeRemoteTask.lastSession().getStatus());
	}

	@Test
	public void abortEndsWaitsAndUnlimitedRetries() throws Exception {
		// After the first failure the task waits before the next attempt, which is where abort
		// must cut in.
		RemoteSupportTask task = task(new Config(0, 60000, 0), closedPort());
		Thread thread = run(task);
		await("onDisconnected1");
		// Between attempts there is no engine object left to close.
		assertFalse(task.close());
		long start = System.currentTimeMillis();
		assertTrue(task.abort());
		thread.join(Host.WAIT_MS);
		// Abort must end the wait long before it would expire, well inside WAIT_MS.
		assertTrue(System.currentTimeMillis() - start < Host.WAIT_MS);
		assertEquals("onStarted onConnecting1 onPeerSetup onDisconnected1 onAborted onStopped", String.join(" ", calls));
		calls.clear();
		// Here abort arrives before the first attempt, so the trace has no onConnecting at all.
		task = task(new Config(1, 0, 60000), closedPort());
		thread = run(task);
		await("onStarted");
		task.abort();
		thread.join(Host.WAIT_MS);
		assertEquals("onStarted onAborted onStopped", String.join(" ", calls));
		// Paused, then aborted before the task first waits.
		calls.clear();
		task = task(new Config(1, 0, 60000), closedPort());
		// Pause and abort both come before the thread runs, and the task still reports only start,
		// abort and stop.
		task.pause();
		task.abort();
		run(task).join(Host.WAIT_MS);
		assertEquals("onStarted onAborted onStopped", String.join(" ", calls));
	}
}

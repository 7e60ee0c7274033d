/*
 * Exercises the Command peer through an OperatorSession. Each command is started with
 * onExecuteStart, and its Command.Result is collected by polling onCheckExecuted until that gives
 * non-null. The tests check the error code, the process exit code and the result text, the session
 * status while a command runs and after it, and the message log that end() returns. Refusals keep
 * error code 0 and exit code -1. A start made while another command runs is the one case that
 * gives error code -1.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import jp.co.telvezo.oru.peer.Command;

/** Runs net-tools' route and netstat, as the device's allowlisted commands. */
@RunWith(RobolectricTestRunner.class)
public class CommandJobTest {
	/**
	 * Result text of a refused command, which comes with error code 0 and exit code -1.
	 */
	private static final String NOT_PERMITTED = "This command is not permitted.";
	private OperatorSession mSession;
	private Command mCommand;

	@Before
	public void setUp() throws Exception {
		mSession = new OperatorSession();
		mCommand = mSession.peer(Command.class);
	}

	@After
	public void tearDown() throws Exception {
		mSession.close();
	}

	@Test
	public void allowlistedCommandRunsAndItsOutputAndExitCodeComeBackByPolling() throws Exception {
		mSession.call(mCommand, "onExecuteStart", "route -n", true);
		// The status changes as soon as onExecuteStart returns, before any polling.
		assertEquals("Running a command", mSession.statusNow());
		Command.Result result = poll();

		assertEquals(0, result.getErrorCode());
		assertEquals(0, result.getProcessExitCode());
		assertTrue(result.getResult(), result.getResult().startsWith("Kernel IP routing table\n"));
		// Once the result has been polled, the status is back to the in-progress text.
		assertEquals("Remote support in progress", mSession.statusNow());

		mSession.call(mCommand, "onExecuteStart", "netstat --no-such-option", true);
		result = poll();
		assertEquals(0, result.getErrorCode());
		// Error code 0 with a non-zero exit code means the process ran and failed.
		assertNotEquals(0, result.getProcessExitCode());
		// What the command writes to standard error comes back too.
		assertTrue(result.getResult(), result.getResult().startsWith("netstat: ") && result.getResult().contains("--no-such-option"));
		// Each command that runs logs one start entry and one finish entry after the connection
		// entry.
		assertEquals(Arrays.asList("Connected", "Command started", "Command finished", "Command started",
				"Command finished"), mSession.end());
	}

	@Test
	public void commandsOffTheListAreRefusedWithoutRunning() throws Exception {
		// The refused cases are another program, route by its full path, a change of case, and the
		// empty command.
		for (String command : new String[] {"ls -l /", "/sbin/route -n", "Route", ""}) {
			mSession.call(mCommand, "onExecuteStart", command, true);
			Command.Result result = poll();
			assertEquals(command, 0, result.getErrorCode());
			assertEquals(command, -1, result.getProcessExitCode());
			assertEquals(command, NOT_PERMITTED, result.getResult());
		}
		assertEquals("Remote support in progress", mSession.statusNow());
		// Refused commands add nothing to the log.
		assertEquals(Collections.singletonList("Connected"), mSession.end());
	}

	@Test
	public void secondCommandIsRefusedWhileOneRunsWhichTimesOutAfterAMinute() throws Exception {
		// With -c, netstat keeps printing and never ends by itself, so it is still running when
		// the second start comes.
		mSession.call(mCommand, "onExecuteStart", "netstat -c -n", true);
		mSession.call(mCommand, "onExecuteStart", "route -n", true);
		// The first poll gives the refusal of the second start. The running command has no result
		// yet, so the next poll gives null.
		Command.Result refused = poll();
		assertEquals(-1, refused.getErrorCode());
		assertEquals(-1, refused.getProcessExitCode());
		assertNull(mSession.call(mCommand, "onCheckExecuted"));
		assertEquals("Running a command", mSession.statusNow());

		// Moving the main looper's clock 61 s on passes the one-minute limit, and the running
		// command ends as timed out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Command.Result timedOut = poll();
		assertEquals(0, timedOut.getErrorCode());
		assertEquals(-1, timedOut.getProcessExitCode());
		assertEquals("The command timed out.", timedOut.getResult());
		assertEquals("Remote support in progress", mSession.statusNow());

		mSession.call(mCommand, "onExecuteStart", "route -n", true);
		assertEquals(0, poll().getProcessExitCode());
		// Three starts are logged, the refused one included, but only two finishes: the timed-out
		// netstat and the last route.
		assertEquals(Arrays.asList("Connected", "Command started", "Command started", "Command finished",
				"Command started", "Command finished"), mSession.end());
	}

	@Test
	public void settingsShortcutsOpenTheirScreensAndAnUnknownOneOpensNothing() throws Exception {
		// A command prefixed [ANDROID] opens a settings screen instead of running a process. It
		// still gives a result with codes 0 and 0.
		mSession.call(mCommand, "onExecuteStart", "[ANDROID]WirelessSettings", false);
		Command.Result result = poll();
		mSession.call(mCommand, "onExecuteStart", "[ANDROID]CallFeaturesSetting", false);
		// The unknown shortcut sends no intent, so only two reach outside(), yet it still logs
		// "Shortcut executed".
		mSession.call(mCommand, "onExecuteStart", "[ANDROID]NoSuchSettings", false);

		assertEquals(0, result.getErrorCode());
		assertEquals(0, result.getProcessExitCode());
		assertEquals(2, mSession.host.outside().size());
		Intent wireless = mSession.host.outside().get(0);
		assertEquals("android.settings.WIRELESS_SETTINGS", wireless.getAction());
		// Settings screens open in a new task and are kept out of the history.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY, wireless.getFlags());
		assertEquals("com.android.phone.CallFeaturesSetting", mSession.host.outside().get(1).getComponent().getClassName());
		assertEquals(Arrays.asList("Connected", "Shortcut executed", "Shortcut executed", "Shortcut executed"),
				mSession.end());
	}

	private Command.Result poll() {
		Object[] result = new Object[1];
		// Settles the host between tries until onCheckExecuted gives a result, or fails after
		// WAIT_MS. The one-element array lets the lambda hand the value out.
		mSession.host.settleUntil(() -> (result[0] = mSession.call(mCommand, "onCheckExecuted")) != null, Host.WAIT_MS);
		return (Command.Result) result[0];
	}
}

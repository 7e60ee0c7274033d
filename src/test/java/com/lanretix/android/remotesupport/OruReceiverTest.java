/*
 * Tests how a saved session crosses a device reboot. A boot-completed broadcast with a
 * SessionState saved in Preferences should open the connect screen and resume that session. The
 * operator's reboot request should save the session and ask PowerManager to reboot. A boot with
 * nothing saved, or with a saved endpoint on port 0, should start nothing. Each test gets its own
 * Operator console and Host, and tearDown stops whatever session the test left before it closes
 * the console.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.lanretix.android.remotesupport.util.Preferences;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Reboot;

@RunWith(RobolectricTestRunner.class)
public class OruReceiverTest {
	private Application mApp;
	private Host mHost;
	private Operator mOperator;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mOperator = new Operator();
		mHost = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// Stopping first waits out any task thread still connecting, so none of them reaches into
		// the next test before the console closes.
		OperatorSession.stop(mHost);
		mOperator.close();
	}

	private void boot() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		mHost.settle();
	}

	@Test
	public void afterARebootTheAppReconnectsToTheSavedSession() {
		Preferences.put(mApp, new SessionState(mOperator.endPoint(), "uid-42", 1, true, new LinkedList<>(Arrays.asList("Connected"))));
		boot();
		assertEquals("CONNECT", OperatorSession.text(mHost.top(), R.id.screenIdTextView));

		NativeRemoteTask.Session session = OperatorSession.grantCapture(mHost);
		assertEquals(810, session.getStatus());
		assertEquals(mOperator.port(), session.getPort());
		assertEquals("session-" + mOperator.port(), session.getSessionId());
		mHost.settleUntil(() -> session.getAnswers().contains("resumeRemoteControl()"), Host.WAIT_MS);
		// Exactly one connection shows that the resumed session reached this console once and did
		// not connect again.
		mHost.settleUntil(() -> mOperator.connections() == 1, Host.WAIT_MS);
		// A null pop shows that resuming has used up the saved state, so a later boot finds
		// nothing to resume.
		assertNull(Preferences.pop(mApp));
	}

	@Test
	public void theOperatorsRebootSavesTheSessionForTheBoot() {
		NativeRemoteTask.Session session = OperatorSession.connect(mHost, new SessionState(mOperator.endPoint()));

		// The engine's Reboot peer reports that the device may reboot; the app then asks
		// PowerManager to reboot with the reason "rebooting" and saves the session along with its
		// operation log.
		session.call(session.getPeer(Reboot.class), "onReadyToReboot");
		assertEquals(Collections.singletonList("rebooting"), shadowOf(mApp.getSystemService(PowerManager.class)).getRebootReasons());
		SessionState saved = Preferences.pop(mApp);
		OperatorEndPoint endPoint = saved.getEndPoint();
		assertEquals("localhost", endPoint.getAddress());
		assertEquals(mOperator.port(), endPoint.getPortNumber());
		assertEquals("session-" + mOperator.port(), endPoint.getSessionId());
		assertEquals(Collections.singletonList("Connected"), saved.getOperationLog());
	}

	@Test
	public void aBootWithoutAUsableSavedSessionStartsNothing() {
		boot();
		assertNull(mHost.top());

		// With port 0 the saved endpoint is not used: the boot opens no screen and makes no
		// connection, yet the saved state is still cleared.
		Preferences.put(mApp, new SessionState(new OperatorEndPoint("localhost", 0, false, "session-0")));
		boot();
		assertNull(mHost.top());
		assertNull(Preferences.pop(mApp));
		assertEquals(0, mOperator.connections());
	}
}

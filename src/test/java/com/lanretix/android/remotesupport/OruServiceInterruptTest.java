/*
 * Checks how the service reacts when the operator side interrupts a session, and when an
 * escalation is started and then aborted. setUp opens a session on a test host against a local
 * operator. Each test calls peer methods by name and reads the screen on top, the latest dialog,
 * the session status and the ordered answers the session recorded. tearDown stops at the thank-you
 * screen and closes the operator.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lanretix.android.remotesupport.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.Vaccine;
import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class OruServiceInterruptTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private Operator op;
	private NativeRemoteTask.Session s;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		op = new Operator();
		s = OperatorSession.open(host, op, new Intent());
	}

	@After
	public void tearDown() throws Exception {
		OperatorSession.stopToThankyou(host);
		op.close();
	}

	@Test
	public void interruptSavesSessionAndShowsInterruptedScreen() {
		s.call(s.getPeer(Vaccine.class), "onInterrupted");
		// The interrupt screen comes up asynchronously, so the test waits until an activity
		// holding the interrupt view is on top.
		host.settleUntil(() -> host.top() != null && host.top().findViewById(R.id.interrupt) != null, Host.WAIT_MS);
		assertEquals("INTERRUPT", ((TextView) host.top().findViewById(R.id.screenIdTextView)).getText().toString());
		assertEquals("Pausing remote support…",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(811, s.getStatus());
		// The interrupt adds one more reportEscalationEnabled answer after the two sent on
		// opening.
		assertEquals(List.of("pushDesktopSharingParams()", "reportEscalationEnabled()", "reportEscalationEnabled()"),
				s.getAnswers());
		// A second interrupt leaves the interrupt screen in place.
		s.call(s.getPeer(Vaccine.class), "onInterrupted");
		host.settle();
		assertTrue(host.top().findViewById(R.id.interrupt) != null);
		// pop reads the state saved on interrupt, which must point back at the same operator port
		// and keep the pause in its log.
		SessionState saved = Preferences.pop(app);
		assertEquals(op.port(), saved.getEndPoint().getPortNumber());
		assertEquals(List.of("Connected", "Remote support paused"), saved.getOperationLog());
	}

	@Test
	public void requestWhileEscalatingReportsEscalationAgain() throws Exception {
		SupportCenterServer center = new SupportCenterServer();
		center.start();
		// The finally block stops the support center server even when an assertion fails.
		try {
			s.call(s.getPeer(Vaccine.class), "onRequested");
			s.call(s.getPeer(Escalation.class), "onStartRequested", "Network team");
			host.settleUntil(() -> s.getAnswers().contains("reportEscalationReceiptNumber(1001)"), Host.WAIT_MS);
			// A second request while the escalation is open reports escalation again, before the
			// abort clears the receipt numbers on the center.
			s.call(s.getPeer(Vaccine.class), "onRequested");
			s.call(s.getPeer(Escalation.class), "onAbortRequested");
			host.settleUntil(() -> center.getReceiptNumbers().isEmpty(), Host.WAIT_MS);
			assertEquals(List.of("pushDesktopSharingParams()", "reportEscalationEnabled()",
					"reportEscalationReceiptNumber(1001)", "reportEscalationEnabled()", "reportEscalationEnabled()"), s.getAnswers());
		} finally {
			center.stop();
		}
	}
}

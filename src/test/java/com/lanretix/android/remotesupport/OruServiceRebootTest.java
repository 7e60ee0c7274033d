/*
 * Checks the restart request from the operator: the confirmation dialog, the reboot and the
 * session state carried across it, and the refusal path while remote control is active. Each test
 * opens a session in setUp, sends Reboot peer calls through it and compares the session's recorded
 * answers in order. tearDown stops at the thank-you screen and closes the operator.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Reboot;
import jp.co.telvezo.oru.peer.RemoteControl;

@RunWith(RobolectricTestRunner.class)
public class OruServiceRebootTest {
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

	/**
	 * Sends a restart request and asserts that a Restart dialog with the allow question is
	 * showing. The flag tells whether the operator is remote controlling at that time.
	 */
	private AlertDialog request(boolean remoteControlling) {
		s.call(s.getPeer(Reboot.class), "onRequested", remoteControlling);
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Restart", shadowOf(dialog).getTitle().toString());
		assertEquals("The operator asks to restart this device. Allow?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void acceptedRestartSavesSessionAndReboots() {
		request(false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settleUntil(() -> s.getAnswers().contains("permitReboot(true)"), Host.WAIT_MS);
		s.call(s.getPeer(Reboot.class), "onReadyToReboot");
		// onReadyToReboot reboots through PowerManager with the reason "rebooting".
		assertEquals(List.of("rebooting"), shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
		// Simulates the boot finishing. The receiver starts an activity whose intent carries the
		// saved session state, including the restart entries in its log.
		new OruReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		SessionState resumed = IntentFactory.getSessionState(shadowOf(app).getNextStartedActivity());
		assertEquals(op.port(), resumed.getEndPoint().getPortNumber());
		assertEquals(List.of("Connected", "Restart requested", "Restart allowed"), resumed.getOperationLog());
		host.settle();
		assertEquals(List.of("pushDesktopSharingParams()", "reportEscalationEnabled()", "permitReboot(true)"),
				s.getAnswers());
	}

	@Test
	public void declinedRestartHandsRemoteControlBack() {
		s.call(s.getPeer(RemoteControl.class), "onRequested", false, false);
		host.settleUntil(() -> s.getAnswers().contains("permitRemoteControl(true)"), Host.WAIT_MS);
		// A request made while remote controlling withdraws remote control at once, before the
		// user answers.
		AlertDialog dialog = request(true);
		host.settleUntil(() -> s.getAnswers().contains("permitRemoteControl(false)"), Host.WAIT_MS);
		// Declining resumes remote control and grants it again before the restart refusal is sent,
		// as the expected answer order shows.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settleUntil(() -> s.getAnswers().contains("permitReboot(false)"), Host.WAIT_MS);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("pushDesktopSharingParams()", "reportEscalationEnabled()", "permitRemoteControl(true)",
				"permitRemoteControl(false)", "resumeRemoteControl()", "permitRemoteControl(true)", "permitReboot(false)"),
				s.getAnswers());
	}
}

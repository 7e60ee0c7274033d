/*
 * Checks the remote control permission flow and the injection of operator input. setUp opens a
 * session. request sends a RemoteControl request and returns the newest dialog. answer clicks a
 * button, then waits for the given answer string so that later checks see the reply. stopByUser
 * returns the ended message and the operation log, newest first. The last test builds its own
 * RemoteControl with a recording input sink, to see exactly which pointer and key events reach the
 * device.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.lanretix.android.remotesupport.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Reboot;
import jp.co.telvezo.oru.peer.RemoteControl;
import jp.co.telvezo.oru.peer.Vaccine;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

@RunWith(RobolectricTestRunner.class)
public class OruServiceRemoteControlTest {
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

	private AlertDialog request(boolean exclusively, boolean acceptPermanently) {
		s.call(s.getPeer(RemoteControl.class), "onRequested", exclusively, acceptPermanently);
		host.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(AlertDialog dialog, int button, String expected) {
		dialog.getButton(button).performClick();
		host.settleUntil(() -> s.getAnswers().contains(expected), Host.WAIT_MS);
	}

	@Test
	public void exclusiveRequestIsAskedAndAnswered() {
		AlertDialog dialog = request(true, false);
		assertTrue(dialog.isShowing());
		assertEquals("Remote control", shadowOf(dialog).getTitle().toString());
		answer(dialog, BUTTON_POSITIVE, "permitRemoteControl(true)");
		assertFalse(dialog.isShowing());
		s.call(s.getPeer(RemoteControl.class), "onFinished");
		// The ended message is followed by the log, newest entry first.
		assertEquals("Remote support has ended.\nRemote control finished\nRemote control in progress\n"
				+ "Remote control allowed\nRemote control requested\nConnected\n", OperatorSession.stopByUser(host));
	}

	@Test
	public void declinedCanceledAndUnaskedRequests() throws Exception {
		// Declines a request that asked to be accepted permanently.
		answer(request(true, true), BUTTON_NEGATIVE, "permitRemoteControl(false)");
		AlertDialog dialog = request(true, false);
		// Cancelling from the operator side closes the dialog that is still open.
		s.call(s.getPeer(RemoteControl.class), "onCanceled");
		host.settle();
		assertFalse(dialog.isShowing());
		s.call(s.getPeer(RemoteControl.class), "onPermissionEvent", true);
		// Waits for four answers: the two sent on opening plus the two refusals.
		host.settleUntil(() -> s.getAnswers().size() == 4, Host.WAIT_MS);
		// A non-exclusive request shows no new dialog, so the latest dialog is still the cancelled
		// one, and the request is granted without asking.
		assertEquals(dialog, request(false, false));
		host.settleUntil(() -> s.getAnswers().contains("permitRemoteControl(true)"), Host.WAIT_MS);
		s.call(s.getPeer(Reboot.class), "onReadyToReboot");
		// onReadyToReboot saves the state. The only permanent request was declined, so no
		// permanent acceptance is stored.
		assertFalse(Preferences.pop(app).getAcceptesRemoteControlPermanently());
		assertEquals(List.of("pushDesktopSharingParams()", "reportEscalationEnabled()", "permitRemoteControl(false)",
				"permitRemoteControl(false)", "permitRemoteControl(true)"), s.getAnswers());
		assertTrue(OperatorSession.stopByUser(host).endsWith("Remote control declined\nRemote control request cancelled\n"
				+ "Remote control requested\nRemote control declined\nRemote control requested\nConnected\n"));
	}

	@Test
	public void permanentChoiceCarriesIntoNextSession() {
		AlertDialog dialog = request(true, false);
		// The box starts unchecked; accepting with it left that way makes the acceptance
		// permanent, as the saved state shows later.
		CheckBox askAgain = dialog.findViewById(R.id.confirmNextTimeCheckBox);
		assertEquals("Ask again next time", askAgain.getText().toString());
		assertFalse(askAgain.isChecked());
		answer(dialog, BUTTON_POSITIVE, "permitRemoteControl(true)");
		s.call(s.getPeer(Vaccine.class), "onInterrupted");
		host.settleUntil(() -> host.top() != null && host.top().findViewById(R.id.interrupt) != null, Host.WAIT_MS);
		host.top().findViewById(R.id.bt_resume).performClick();
		host.settle();
		// grantCapture yields a new session, distinct from the first.
		NativeRemoteTask.Session next = OperatorSession.grantCapture(host);
		assertTrue(next != s);
		// The new session resumes remote control without a dialog, because the permanent
		// acceptance carries over.
		host.settleUntil(() -> next.getAnswers().contains("resumeRemoteControl()"), Host.WAIT_MS);
		next.call(next.getPeer(Reboot.class), "onReadyToReboot");
		SessionState saved = Preferences.pop(app);
		assertTrue(saved.getAcceptesRemoteControlPermanently());
		assertEquals(1, saved.getActiveFunction());
	}

	@Test
	public void operatorInputIsScaledWhileCursorSyncIsOn() {
		List<String> injected = new ArrayList<>();
		OruService service = host.service(OruService.class);
		// Built directly with a list-recording IUserInput, so the injected events can be read back
		// as text.
		RemoteControl rc = new RemoteControl(service, new Handler(Looper.getMainLooper()), service, new IUserInput() {
			public boolean injectPointerEvent(MotionEvent e) {
				return injected.add("pointer " + e.getAction() + " " + (int) e.getX() + "," + (int) e.getY());
			}
			public boolean injectKeyEvent(KeyEvent e) {
				return injected.add("key " + e.getAction() + " " + e.getKeyCode());
			}
		});
		// Sent before onKeyboardEvent(true, 0), so nothing is injected for it; a second such call
		// before the last mouse event stops injection again.
		s.call(rc, "onMouseEvent", 1, 1, 32768, 16384);
		s.call(rc, "onKeyboardEvent", true, 0);
		// 32768 and 16384 out of 65536 become 160,117: half of 320, and a quarter of 470 truncated
		// from 117.5.
		s.call(rc, "onMouseEvent", 1, 1, 32768, 16384);
		s.call(rc, "onMouseEvent", 0, 1, 65536, 65536);
		// Only one move to 320,470 is expected for these two identical events, and none for the
		// event at 0,0 after them.
		s.call(rc, "onMouseEvent", 0, 1, 65536, 65536);
		s.call(rc, "onMouseEvent", 1, 2, 0, 0);
		s.call(rc, "onKeyboardEvent", false, 0x41);
		s.call(rc, "onMouseWheelEvent", 2, (short) 360, 0, 0);
		s.call(rc, "onMouseWheelEvent", 2, (short) 120, 0, 0);
		s.call(rc, "onMouseWheelEvent", 4, (short) -480, 0, 0);
		s.call(rc, "onKeyboardEvent", true, 0);
		s.call(rc, "onMouseEvent", 2, 1, 32768, 16384);
		// Each key event is expected as action 0 followed by action 1, in call order.
		assertEquals(List.of("pointer 0 160,117", "pointer 2 320,470", "key 0 57", "key 1 29", "key 0 19", "key 1 19",
				"key 0 22", "key 1 22"), injected);
	}
}

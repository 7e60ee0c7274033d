package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanretix.android.remotesupport.activity.RemoteSupportActivity;
import com.lanretix.android.remotesupport.activity.ThankyouActivity;
import com.lanretix.android.remotesupport.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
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
		host.launch(IntentFactory.createAutoReconnectIntent(app, new SessionState(op.endPoint()), true));
		s = open();
	}

	@After
	public void tearDown() throws Exception {
		IOruService.Stub.asInterface(host.service(OruService.class).onBind(null)).stop();
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, 5000);
		op.close();
	}

	private NativeRemoteTask.Session open() {
		host.answerOutside(Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.settleUntil(() -> host.top() instanceof RemoteSupportActivity
				&& host.top().findViewById(R.id.remote_support) != null, 5000);
		return NativeRemoteTask.lastSession();
	}

	private AlertDialog request(boolean exclusively, boolean acceptPermanently) {
		s.call(s.getPeer(RemoteControl.class), "onRequested", exclusively, acceptPermanently);
		host.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(AlertDialog dialog, int button, String expected) {
		dialog.getButton(button).performClick();
		host.settleUntil(() -> s.getAnswers().contains(expected), 3000);
	}

	private String stopByUser() {
		host.top().findViewById(R.id.bt_suspend).performClick();
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, 5000);
		return ((TextView) host.top().findViewById(R.id.Log)).getText().toString();
	}

	@Test
	public void exclusiveRequestIsAskedAndAnswered() {
		AlertDialog dialog = request(true, false);
		assertTrue(dialog.isShowing());
		assertEquals("Remote control", shadowOf(dialog).getTitle().toString());
		answer(dialog, BUTTON_POSITIVE, "permitRemoteControl(true)");
		assertFalse(dialog.isShowing());
		s.call(s.getPeer(RemoteControl.class), "onFinished");
		assertEquals("Remote support has ended.\nRemote control finished\nRemote control in progress\n"
				+ "Remote control allowed\nRemote control requested\nConnected\n", stopByUser());
	}

	@Test
	public void declinedCanceledAndUnaskedRequests() throws Exception {
		answer(request(true, true), BUTTON_NEGATIVE, "permitRemoteControl(false)");
		AlertDialog dialog = request(true, false);
		s.call(s.getPeer(RemoteControl.class), "onCanceled");
		host.settle();
		assertFalse(dialog.isShowing());
		s.call(s.getPeer(RemoteControl.class), "onPermissionEvent", true);
		host.settleUntil(() -> s.getAnswers().size() == 4, 3000);
		assertEquals(dialog, request(false, false));
		host.settleUntil(() -> s.getAnswers().contains("permitRemoteControl(true)"), 3000);
		s.call(s.getPeer(Reboot.class), "onReadyToReboot");
		assertFalse(Preferences.pop(app).getAcceptesRemoteControlPermanently());
		assertEquals(List.of("pushDesktopSharingParams()", "reportEscalationEnabled()", "permitRemoteControl(false)",
				"permitRemoteControl(false)", "permitRemoteControl(true)"), s.getAnswers());
		assertTrue(stopByUser().endsWith("Remote control declined\nRemote control request cancelled\n"
				+ "Remote control requested\nRemote control declined\nRemote control requested\nConnected\n"));
	}

	@Test
	public void permanentChoiceCarriesIntoNextSession() {
		AlertDialog dialog = request(true, false);
		CheckBox askAgain = dialog.findViewById(R.id.confirmNextTimeCheckBox);
		assertEquals("Ask again next time", askAgain.getText().toString());
		assertFalse(askAgain.isChecked());
		answer(dialog, BUTTON_POSITIVE, "permitRemoteControl(true)");
		s.call(s.getPeer(Vaccine.class), "onInterrupted");
		host.settleUntil(() -> host.top() != null && host.top().findViewById(R.id.interrupt) != null, 5000);
		host.top().findViewById(R.id.bt_resume).performClick();
		host.settle();
		NativeRemoteTask.Session next = open();
		assertTrue(next != s && next.getAnswers().contains("resumeRemoteControl()"));
		next.call(next.getPeer(Reboot.class), "onReadyToReboot");
		SessionState saved = Preferences.pop(app);
		assertTrue(saved.getAcceptesRemoteControlPermanently());
		assertEquals(1, saved.getActiveFunction());
	}

	@Test
	public void operatorInputIsScaledWhileCursorSyncIsOn() {
		List<String> injected = new ArrayList<>();
		OruService service = host.service(OruService.class);
		RemoteControl rc = new RemoteControl(service, new Handler(Looper.getMainLooper()), service, new IUserInput() {
			public boolean injectPointerEvent(MotionEvent e) {
				return injected.add("pointer " + e.getAction() + " " + (int) e.getX() + "," + (int) e.getY());
			}
			public boolean injectKeyEvent(KeyEvent e) {
				return injected.add("key " + e.getAction() + " " + e.getKeyCode());
			}
		});
		s.call(rc, "onMouseEvent", 1, 1, 32768, 16384);
		s.call(rc, "onKeyboardEvent", true, 0);
		s.call(rc, "onMouseEvent", 1, 1, 32768, 16384);
		s.call(rc, "onMouseEvent", 0, 1, 65536, 65536);
		s.call(rc, "onMouseEvent", 0, 1, 65536, 65536);
		s.call(rc, "onMouseEvent", 1, 2, 0, 0);
		s.call(rc, "onKeyboardEvent", false, 0x41);
		s.call(rc, "onMouseWheelEvent", 2, (short) 360, 0, 0);
		s.call(rc, "onMouseWheelEvent", 2, (short) 120, 0, 0);
		s.call(rc, "onMouseWheelEvent", 4, (short) -480, 0, 0);
		s.call(rc, "onKeyboardEvent", true, 0);
		s.call(rc, "onMouseEvent", 2, 1, 32768, 16384);
		assertEquals(List.of("pointer 0 160,117", "pointer 2 320,470", "key 0 57", "key 1 29", "key 0 19", "key 1 19",
				"key 0 22", "key 1 22"), injected);
	}
}

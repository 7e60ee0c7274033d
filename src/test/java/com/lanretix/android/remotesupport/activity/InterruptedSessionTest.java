package com.lanretix.android.remotesupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IOruService;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.Arrays;
import java.util.LinkedList;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Vaccine;

@RunWith(RobolectricTestRunner.class)
public class InterruptedSessionTest {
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
		IOruService.Stub.asInterface(mHost.service(OruService.class).onBind(null)).stop();
		mHost.settleUntil(() -> statusChanges("-> 0.") >= statusChanges("0 -> 1."), 5000);
		mOperator.close();
	}

	private static long statusChanges(String change) {
		return ShadowLog.getLogsForTag("OruService").stream().filter(item -> item.msg.startsWith("status changed") && item.msg.endsWith(change)).count();
	}

	private NativeRemoteTask.Session grantCaptureUntilConnected() {
		mHost.settleUntil(() -> !mHost.outside().isEmpty(), 5000);
		mHost.answerOutside(Activity.RESULT_OK, new Intent());
		mHost.settleUntil(() -> mHost.top() instanceof RemoteSupportActivity, 10000);
		return NativeRemoteTask.lastSession();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The interrupted screen as the service opens it, over a saved session. */
	private Activity interrupted(SessionState saved) {
		if (saved != null) {
			Preferences.put(mApp, saved);
		}
		Activity screen = mHost.launch(IntentFactory.createRemoteControlInterruptIntent(mHost.service(OruService.class), false));
		assertEquals("INTERRUPT", text(screen, R.id.screenIdTextView));
		return screen;
	}

	@Test
	public void afterTheOperatorsInterruptResumeReconnectsWithTheSavedState() throws Exception {
		Preferences.put(mApp, new SessionState(mOperator.endPoint(), null, 0, false, new LinkedList<>(Arrays.asList("Connected"))));
		mHost.launch(new Intent(mApp, LauncherActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		NativeRemoteTask.Session session = grantCaptureUntilConnected();

		session.call(session.getPeer(Vaccine.class), "onInterrupted");
		mHost.settleUntil(() -> mHost.top() instanceof RemoteSupportActivity
				&& "INTERRUPT".equals(text(mHost.top(), R.id.screenIdTextView)), 10000);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& "Pausing remote support…".equals(((ShadowProgressDialog) Shadow.extract(dialog)).getMessage().toString())));
		assertEquals(811, session.getStatus());
		assertTrue(session.getAnswers().contains("reportEscalationEnabled()"));

		mHost.top().findViewById(R.id.bt_resume).performClick();
		mHost.settle();
		assertEquals("CONNECT", text(mHost.top(), R.id.screenIdTextView));
		NativeRemoteTask.Session resumed = grantCaptureUntilConnected();
		assertEquals("REMOTE SUPPORT", text(mHost.top(), R.id.screenIdTextView));
		assertEquals(810, resumed.getStatus());
		assertEquals(mOperator.port(), resumed.getPort());
		assertEquals("session-" + mOperator.port(), resumed.getSessionId());
		assertEquals(2, mOperator.connections());
		assertNull(Preferences.pop(mApp));
	}

	@Test
	public void finishDropsTheSavedSession() {
		Activity screen = interrupted(new SessionState(mOperator.endPoint(), "uid-7", 1, true, new LinkedList<>(Arrays.asList("Remote support paused"))));
		screen.findViewById(R.id.bt_suspend).performClick();
		mHost.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to end remote support?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();

		assertNull(mHost.top());
		assertNull(Preferences.pop(mApp));
		assertEquals(0, mOperator.connections());
	}

	@Test
	public void resumeWithoutASavedSessionEndsTheApp() {
		interrupted(null).findViewById(R.id.bt_resume).performClick();
		mHost.settle();
		assertNull(mHost.top());
		assertEquals(0, mOperator.connections());
	}

	@Test
	public void anInterruptAfterTheSessionEndedIsIgnored() throws Exception {
		Preferences.put(mApp, new SessionState(mOperator.endPoint()));
		mHost.launch(new Intent(mApp, LauncherActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		NativeRemoteTask.Session session = grantCaptureUntilConnected();
		mHost.top().findViewById(R.id.bt_suspend).performClick();
		mHost.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settleUntil(() -> mHost.top() instanceof ThankyouActivity, 10000);
		Activity thankYou = mHost.top();

		session.call(session.getPeer(Vaccine.class), "onInterrupted");
		mHost.settle();
		assertEquals(thankYou, mHost.top());
		assertNull(Preferences.pop(mApp));
	}
}

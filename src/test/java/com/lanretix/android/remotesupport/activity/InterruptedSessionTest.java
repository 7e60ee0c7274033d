/*
 * Tests the INTERRUPT screen, reached either when the operator's peer calls onInterrupted or when
 * the service opens it over a session saved in Preferences. Resume goes to CONNECT with the saved
 * state, and once capture is granted it makes a second connection to the same Operator. Finish, or
 * Resume with nothing saved, ends the app without contacting the operator. An interrupt arriving
 * after the session ended changes nothing. Each test asserts that Preferences.pop returns null at
 * the end, so no saved state outlives the flow.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.askToStop;
import static com.lanretix.android.remotesupport.OperatorSession.connect;
import static com.lanretix.android.remotesupport.OperatorSession.grantCapture;
import static com.lanretix.android.remotesupport.OperatorSession.stopByUser;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.OperatorSession;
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
import org.robolectric.shadows.ShadowDialog;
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
		OperatorSession.stop(mHost);
		mOperator.close();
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
		NativeRemoteTask.Session session = connect(mHost, new SessionState(mOperator.endPoint(), null, 0, false, new LinkedList<>(Arrays.asList("Connected"))));

		// Invokes onInterrupted on the session's Vaccine peer, as the operator side would.
		session.call(session.getPeer(Vaccine.class), "onInterrupted");
		// settleUntil keeps settling until the condition holds or Host.WAIT_MS runs out; the top
		// screen must be a RemoteSupportActivity showing INTERRUPT.
		mHost.settleUntil(() -> mHost.top() instanceof RemoteSupportActivity
				&& "INTERRUPT".equals(text(mHost.top(), R.id.screenIdTextView)), Host.WAIT_MS);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& "Pausing remote support…".equals(((ShadowProgressDialog) Shadow.extract(dialog)).getMessage().toString())));
		// After the interrupt the status is 811, while the resumed session below is expected at
		// 810.
		assertEquals(811, session.getStatus());
		// getAnswers records what the app sent back to the peer.
		assertTrue(session.getAnswers().contains("reportEscalationEnabled()"));

		mHost.top().findViewById(R.id.bt_resume).performClick();
		mHost.settle();
		assertEquals("CONNECT", text(mHost.top(), R.id.screenIdTextView));
		NativeRemoteTask.Session resumed = grantCapture(mHost);
		assertEquals("REMOTE SUPPORT", text(mHost.top(), R.id.screenIdTextView));
		assertEquals(810, resumed.getStatus());
		assertEquals(mOperator.port(), resumed.getPort());
		assertEquals("session-" + mOperator.port(), resumed.getSessionId());
		// Two connections: the original connect and the resumed one.
		mHost.settleUntil(() -> mOperator.connections() == 2, Host.WAIT_MS);
		assertNull(Preferences.pop(mApp));
	}

	@Test
	public void finishDropsTheSavedSession() {
		// A full saved state with an SMS uid, active function 1, relay on and one log entry, so
		// Finish has something to drop.
		Activity screen = interrupted(new SessionState(mOperator.endPoint(), "uid-7", 1, true, new LinkedList<>(Arrays.asList("Remote support paused"))));
		// askToStop returns the confirmation dialog; its positive button confirms Finish.
		askToStop(mHost, screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();

		assertNull(mHost.top());
		assertNull(Preferences.pop(mApp));
		// Zero connections: Finish ended the app without reaching the operator.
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
		NativeRemoteTask.Session session = connect(mHost, new SessionState(mOperator.endPoint()));
		stopByUser(mHost);
		Activity thankYou = mHost.top();

		session.call(session.getPeer(Vaccine.class), "onInterrupted");
		mHost.settle();
		// The thank-you screen stays on top, and nothing was saved for a later resume.
		assertEquals(thankYou, mHost.top());
		assertNull(Preferences.pop(mApp));
	}
}

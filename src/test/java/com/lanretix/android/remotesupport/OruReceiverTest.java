package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.lanretix.android.remotesupport.activity.LauncherActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportActivity;
import com.lanretix.android.remotesupport.util.Preferences;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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

	private void boot() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		mHost.settle();
	}

	@Test
	public void afterARebootTheAppReconnectsToTheSavedSession() {
		Preferences.put(mApp, new SessionState(mOperator.endPoint(), "uid-42", 1, true, new LinkedList<>(Arrays.asList("Connected"))));
		boot();
		assertEquals("CONNECT", ((TextView) mHost.top().findViewById(R.id.screenIdTextView)).getText().toString());

		NativeRemoteTask.Session session = grantCaptureUntilConnected();
		assertEquals(810, session.getStatus());
		assertEquals(mOperator.port(), session.getPort());
		assertEquals("session-" + mOperator.port(), session.getSessionId());
		assertTrue(session.getAnswers().contains("resumeRemoteControl()"));
		assertEquals(1, mOperator.connections());
		assertNull(Preferences.pop(mApp));
	}

	@Test
	public void theOperatorsRebootSavesTheSessionForTheBoot() {
		Preferences.put(mApp, new SessionState(mOperator.endPoint()));
		mHost.launch(new Intent(mApp, LauncherActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		NativeRemoteTask.Session session = grantCaptureUntilConnected();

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

		Preferences.put(mApp, new SessionState(new OperatorEndPoint("localhost", 0, false, "session-0")));
		boot();
		assertNull(mHost.top());
		assertNull(Preferences.pop(mApp));
		assertEquals(0, mOperator.connections());
	}
}

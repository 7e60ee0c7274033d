/*
 * Robolectric tests for remote support started by an SMS link, whose uid reaches the app as a
 * launcher extra. A per-test SupportCenterServer knows selected uids and the endpoints they map
 * to. A known uid leads the reserve screen straight to ConnectActivity without a reservation. An
 * unknown uid ends with an error dialog, and afterwards the app has cleared both of its stored
 * uids and no screen remains.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.finishAll;
import static com.lanretix.android.remotesupport.OperatorSession.launcher;
import static com.lanretix.android.remotesupport.OperatorSession.pastEula;
import static com.lanretix.android.remotesupport.OperatorSession.startSupportCenter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class SmsSupportTest {
	/**
	 * Cast to OruApplication so the tests can read the intent uid and the connected uid it keeps.
	 */
	private final OruApplication mApp = (OruApplication) RuntimeEnvironment.getApplication();
	private SupportCenterServer mServer;
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		mServer = startSupportCenter();
		mHost = new Host();
	}

	@After
	public void tearDown() {
		finishAll(mHost);
		mServer.stop();
	}

	/** The SMS link opens the app with its uid; the user accepts the EULA. Returns the reserve screen. */
	private Activity startWithSms(String uid) {
		// The uid travels as the "SMSSupportUID" extra on the launcher intent, and pastEula
		// returns the screen after the EULA.
		return pastEula(mHost, launcher().putExtra("SMSSupportUID", uid));
	}

	@Test
	public void smsUidStartsSupportAndConnects() {
		// Registers the uid with its endpoint: address, port, relay flag and session id.
		mServer.addSmsUid("sms-4711", "localhost", 40222, true, "relay-4711");
		Activity reserve = startWithSms("sms-4711");
		assertTrue(reserve instanceof ReserveActivity);
		// The reserve screen finishes itself once the server has answered for the uid.
		mHost.settleUntil(reserve::isDestroyed, Host.WAIT_MS);

		assertEquals(Activity.RESULT_OK, shadowOf(reserve).getResultCode());
		Activity connect = mHost.top();
		assertTrue(connect instanceof ConnectActivity);
		SessionState state = IntentFactory.getSessionState(connect.getIntent());
		assertEquals("sms-4711", state.getSmsUid());
		assertEquals("localhost", state.getEndPoint().getAddress());
		assertEquals(40222, state.getEndPoint().getPortNumber());
		assertTrue(state.getEndPoint().getUsesRelay());
		assertEquals("relay-4711", state.getEndPoint().getSessionId());
		// The application remembers which uid got connected.
		assertEquals("sms-4711", mApp.getConnectedSmsUid());
		// No reservation is made for SMS support.
		assertTrue(mServer.getReceiptNumbers().isEmpty());
	}

	@Test
	public void unknownSmsUidShowsSmsDialogAndClearsUids() {
		// The server knows only sms-4711, so starting with sms-0815 fails.
		mServer.addSmsUid("sms-4711", "localhost", 40222, false, null);
		Activity reserve = startWithSms("sms-0815");
		// Waits for this title specifically, because other dialogs could be the latest one before
		// it.
		mHost.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Error 01-030-04".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), Host.WAIT_MS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The remote support requested by SMS could not be started. This screen will close.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog clears the uid that came with the intent; the wait ends once it is
		// null.
		mHost.settleUntil(() -> mApp.getIntentSmsUid() == null, Host.WAIT_MS);

		assertTrue(reserve.isDestroyed());
		assertTrue(mHost.activities().isEmpty());
		assertNull(mApp.getConnectedSmsUid());
		assertTrue(mServer.getReceiptNumbers().isEmpty());
	}
}

/*
 * Tests the RESERVE screen against a local SupportCenterServer. With the server up, the screen
 * finishes with RESULT_OK and a ReserveResult holding a SUPPORTSESSION cookie, receipt number 1001
 * and HTML that includes options set on the server, and Resolve opens. With the server down, a
 * retry dialog appears: No ends the app, and Yes, once the server is back, reaches Resolve showing
 * the receipt. pastEula gets each first launch through the EULA.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.finishAll;
import static com.lanretix.android.remotesupport.OperatorSession.launcher;
import static com.lanretix.android.remotesupport.OperatorSession.pastEula;
import static com.lanretix.android.remotesupport.OperatorSession.startSupportCenter;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.ReserveResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class ReserveTest {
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

	/**
	 * Waits for the retry dialog. The window's focus goes away and comes back meanwhile (as when
	 * the notification shade is pulled down), which the task takes as a pause and a resume and so
	 * cuts short its waits between the ten attempts.
	 */
	private AlertDialog retryDialog(Activity reserve) {
		mHost.settleUntil(() -> {
			reserve.onWindowFocusChanged(false);
			reserve.onWindowFocusChanged(true);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && "Error 01-030-02".equals(shadowOf(dialog).getTitle().toString());
		}, Host.WAIT_MS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The support center could not be reached. Try again?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void reserveReturnsCookieReceiptNumberAndHtml() {
		// The option should come back in the HTML as a line of the form key=value.
		mServer.setAndroidOption("display_business_hours", "Sat 8:00-12:00");
		Activity reserve = pastEula(mHost, launcher());
		assertTrue(reserve instanceof ReserveActivity);
		assertEquals("RESERVE", text(reserve, R.id.screenIdTextView));
		// Waiting until the screen is destroyed means its result is set and can be read.
		mHost.settleUntil(reserve::isDestroyed, Host.WAIT_MS);

		assertEquals(Activity.RESULT_OK, shadowOf(reserve).getResultCode());
		ReserveResult result = IntentFactory.getReserveResult(shadowOf(reserve).getResultIntent());
		assertTrue(result.getCookie(), result.getCookie().startsWith("SUPPORTSESSION="));
		assertEquals("1001", result.getReceiptNumber());
		assertTrue(result.getHtmlContent().contains("\ndisplay_business_hours=Sat 8:00-12:00\n"));
		// The server handed out exactly one receipt, so the request was sent once.
		assertEquals(Collections.singletonList("1001"), mServer.getReceiptNumbers());
		assertTrue(mHost.top() instanceof ResolveActivity);
	}

	@Test
	public void serverDownShowsRetryDialogNoEndsYesRetries() throws Exception {
		// The server is stopped before launch so every attempt fails.
		mServer.stop();
		retryDialog(pastEula(mHost, launcher())).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		// No leaves no screens open.
		assertTrue(mHost.activities().isEmpty());

		// This launch skips pastEula and relies on the EULA acceptance from the first launch being
		// remembered.
		AlertDialog dialog = retryDialog(mHost.launch(launcher()));
		// The server is restarted before Yes so that the retry reaches it.
		mServer.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settleUntil(() -> mHost.top() instanceof ResolveActivity, Host.WAIT_MS);
		assertEquals("1001", text(mHost.top(), R.id.receiptNum));
	}
}

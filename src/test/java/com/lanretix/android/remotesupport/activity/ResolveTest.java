/*
 * Robolectric tests that drive the app from the launcher, past the EULA and the reservation, to
 * the screen that waits for an operator. A local SupportCenterServer supplies the receipt number,
 * the Android options and the operator assignment. Each test gets a fresh server and Host in
 * setUp, and tearDown ends every activity before it stops the server. The tests check what the
 * screen shows, the floating receipt overlay, the call confirmation, the fatal and poll-error
 * dialogs, and aborting, including an endpoint that arrives while the abort question is still
 * open.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.askToStop;
import static com.lanretix.android.remotesupport.OperatorSession.finishAll;
import static com.lanretix.android.remotesupport.OperatorSession.launcher;
import static com.lanretix.android.remotesupport.OperatorSession.pastEula;
import static com.lanretix.android.remotesupport.OperatorSession.startSupportCenter;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IReceiptNumberViewService;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.ReceiptNumberViewService;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class ResolveTest {
	/**
	 * Used only to reach the window, audio and telephony services whose Robolectric shadows the
	 * tests inspect.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Not final, because failedPollShowsErrorDialogAndCancels replaces it with a restarted server,
	 * so tearDown stops whichever server is current.
	 */
	private SupportCenterServer mServer;
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		mServer = startSupportCenter();
		mHost = new Host();
	}

	@After
	public void tearDown() {
		// Activities are finished before the server stops, so no screen or listening server
		// carries over into the next test.
		finishAll(mHost);
		mServer.stop();
	}

	/** From the launcher through the EULA and the reservation; returns the screen that follows. */
	private Activity startResolve() {
		Activity reserve = pastEula(mHost, launcher());
		// Bounded by WAIT_MS. Once the reserve screen is destroyed, top() is what it launched: a
		// ResolveActivity normally, or something else when the phone number is empty.
		mHost.settleUntil(reserve::isDestroyed, Host.WAIT_MS);
		return mHost.top();
	}

	private java.util.List<View> overlays() {
		// Views added straight to the window manager, not owned by an activity, such as the
		// floating receipt number.
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void resolveShowsReceiptAndReturnsSessionOnceOperatorTakesIt() {
		// Without overlay permission the receipt could not float above the home screen later in
		// this test.
		ShadowSettings.setCanDrawOverlays(true);
		mServer.setAndroidOption("phone_number", "0312345678");
		mServer.setAndroidOption("display_business_hours", "Mon-Fri 10:00-18:00");
		Activity resolve = startResolve();
		assertTrue(resolve instanceof ResolveActivity);
		// 1001 is the number a fresh server hands out for its first reservation, as ClientTest
		// also shows.
		assertEquals("1001", text(resolve, R.id.receiptNum));
		assertTrue(text(resolve, R.id.phone_number_text_view).startsWith("Phone: "));
		// Non-digits are stripped, so the check holds whatever separators or prefix the screen
		// puts around the number.
		assertEquals("0312345678", text(resolve, R.id.phone_number_text_view).replaceAll("\\D", ""));
		assertEquals("Business hours: Mon-Fri 10:00-18:00", text(resolve, R.id.business_hours_text_view));

		// The user leaves for the home screen: the receipt number floats above it; a tap on it comes back.
		mHost.home();
		View overlay = null;
		// The loop keeps the last view that has the receipt label, which identifies the overlay
		// among any other windows.
		for (View view : overlays()) {
			if (view.findViewById(R.id.receipt_number_label) != null) {
				overlay = view;
			}
		}
		// The overlay shows the number in brackets, unlike the activity's plain "1001".
		assertEquals("[1001]", ((TextView) overlay.findViewById(R.id.receiptNum)).getText().toString());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) is enough to bring the screen back and remove the
		// overlay.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		mHost.settle();
		// Identity comparison: the tap must return to the same activity instance, not a new one.
		assertTrue(mHost.top() == resolve);
		assertFalse(overlays().contains(overlay));

		// The arguments are the receipt number, address, port, relay flag and session id, which
		// the endpoint getters below read back.
		mServer.assign("1001", "localhost", 40111, false, "sess-1001");
		mHost.settleUntil(resolve::isDestroyed, Host.WAIT_MS);
		// The resolve screen reports success through its result code, and ConnectActivity receives
		// the endpoint inside the intent's session state.
		assertEquals(Activity.RESULT_OK, shadowOf(resolve).getResultCode());
		Activity connect = mHost.top();
		assertTrue(connect instanceof ConnectActivity);
		OperatorEndPoint endPoint = IntentFactory.getSessionState(connect.getIntent()).getEndPoint();
		assertEquals("localhost", endPoint.getAddress());
		assertEquals(40111, endPoint.getPortNumber());
		assertFalse(endPoint.getUsesRelay());
		assertEquals("sess-1001", endPoint.getSessionId());
		// The reservation is still the only one on the server; the tap and the handover created no
		// second receipt.
		assertEquals(Collections.singletonList("1001"), mServer.getReceiptNumbers());
	}

	@Test
	public void aNewReceiptShowsItsNumberAfterAnEarlierOneTimedOut() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// Binds the service through the host and wraps the returned binder with the AIDL stub, as
		// a client in another component would.
		IReceiptNumberViewService receipt = IReceiptNumberViewService.Stub.asInterface(
				mHost.service(ReceiptNumberViewService.class).onBind(null));
		// The first receipt floats when its poll fails, and is stopped; the second starts afresh.
		assertTrue(receipt.start("no-such-cookie", "1001", "", "user-1", null));
		mHost.settle();
		assertTrue(receipt.show());
		assertTrue(receipt.resume());
		mHost.settle();
		assertTrue(receipt.stop());
		// Retries start until it returns true or WAIT_MS passes. The lambda turns the checked
		// exception from the AIDL call into an AssertionError, because BooleanSupplier cannot
		// throw one.
		mHost.settleUntil(() -> {
			try {
				return receipt.start("no-such-cookie", "1002", "", "user-1", null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, Host.WAIT_MS);
		mHost.settle();
		assertTrue(receipt.show());
		String label = null;
		// The last view carrying a receipt number wins. It must read [1002], so the second start
		// replaced the first number.
		for (View view : overlays()) {
			if (view.findViewById(R.id.receiptNum) != null) {
				label = ((TextView) view.findViewById(R.id.receiptNum)).getText().toString();
			}
		}
		assertEquals("[1002]", label);
		// Hiding and stopping leave no overlay or polling behind for later tests.
		receipt.hide();
		receipt.stop();
	}

	@Test
	public void defaultsShowAndCallAsksToConfirmUnlessACallIsGoingOn() {
		// The phone number and business hours are left unset here, so the screen must show the
		// defaults checked below.
		mServer.setAndroidOption("speakerphone_default_checked", "false");
		mServer.setAndroidOption("fax_number", "0399999999");
		Activity resolve = startResolve();
		assertEquals("2025550100", text(resolve, R.id.phone_number_text_view).replaceAll("\\D", ""));
		assertEquals("Business hours: Weekdays 9:00 to 17:00", text(resolve, R.id.business_hours_text_view));

		resolve.findViewById(R.id.bt_call).performClick();
		// The call button does not dial at once; it opens a confirmation showing the number and a
		// speakerphone checkbox.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call the support center now?", shadowOf(confirm).getMessage().toString());
		assertEquals("2025550100", ((TextView) confirm.findViewById(R.id.display_phone_number_text_view)).getText()
				.toString().replaceAll("\\D", ""));
		CheckBox speakerphone = confirm.findViewById(R.id.uses_speakerphone);
		// Unchecked because speakerphone_default_checked was set to "false".
		assertFalse(speakerphone.isChecked());
		speakerphone.setChecked(true);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		// The newest intent the app sent outside itself, which here is the call.
		Intent call = mHost.outside().get(mHost.outside().size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2025550100", call.getDataString());
		// Ticking the checkbox before confirming turns the speakerphone on.
		assertTrue(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// With the phone off the hook, the same button shows a refusal instead of the
		// confirmation.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		resolve.findViewById(R.id.bt_call).performClick();
		assertEquals("A call is in progress. Try again after it ends.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void emptyPhoneNumberEndsScreenWithErrorResult() {
		// An empty phone_number option stops the resolve screen from appearing at all.
		mServer.setAndroidOption("phone_number", "");
		Activity resolve = startResolve();
		assertFalse(resolve instanceof ResolveActivity);
		AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An unexpected error occurred. The app will close.", shadowOf(fatal).getMessage().toString());
		// Confirming the fatal dialog closes every activity of the app.
		fatal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertTrue(mHost.activities().isEmpty());
	}

	@Test
	public void abortCancelsReservationOnServer() {
		// askToStop opens the abort question; the positive button confirms it.
		askToStop(mHost, startResolve()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the cancellation has reached the server and removed the receipt.
		mHost.settleUntil(() -> mServer.getReceiptNumbers().isEmpty(), Host.WAIT_MS);
		assertTrue(mHost.activities().isEmpty());
	}

	@Test
	public void endpointArrivingWhileAbortIsAskedWaitsForNo() {
		Activity resolve = startResolve();
		AlertDialog abort = askToStop(mHost, resolve);
		// The operator takes the receipt while the abort question is still open.
		mServer.assign("1001", "localhost", 40112, true, "sess-held");
		// The endpoint arrives with the receipt's next poll, while the question is open.
		mHost.settleUntil(() -> ShadowLog.getLogsForTag("ResolveActivity").stream().anyMatch(item -> item.msg.equals("onSucceeded")), Host.WAIT_MS);
		// Lets 2500 ms of uptime pass after that, to show the screen does not move on while the
		// question is open.
		long until = SystemClock.uptimeMillis() + 2500;
		mHost.settleUntil(() -> SystemClock.uptimeMillis() > until, Host.WAIT_MS);
		assertTrue(mHost.top() instanceof ResolveActivity);

		// Answering no lets the held endpoint through to ConnectActivity.
		abort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		assertTrue(mHost.top() instanceof ConnectActivity);
		assertEquals("sess-held", IntentFactory.getSessionState(mHost.top().getIntent()).getEndPoint().getSessionId());
	}

	@Test
	public void failedPollShowsErrorDialogAndCancels() throws Exception {
		startResolve();
		// The support center restarts and has lost the reservation.
		mServer.stop();
		// A new server has none of the old server's reservations, so the next poll of receipt 1001
		// fails.
		mServer = new SupportCenterServer();
		mServer.start();
		// Polls until a dialog with this exact title appears, since earlier dialogs may still be
		// the latest.
		mHost.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Error 01-030-03".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), Host.WAIT_MS);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The operator did not answer in time. The reservation will be cancelled.",
				shadowOf(error).getMessage().toString());
		// The negative button dismisses the error, and afterwards no activity is left.
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		assertTrue(mHost.activities().isEmpty());
	}
}

package com.lanretix.android.remotesupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.ReserveResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class ReserveTest {
	private SupportCenterServer mServer;
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		mServer = new SupportCenterServer();
		mServer.start();
		mHost = new Host();
	}

	@After
	public void tearDown() {
		for (Activity activity : mHost.activities()) {
			activity.finish();
		}
		mHost.settle();
		mServer.stop();
	}

	private Activity launch() {
		return mHost.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Starts the app from the launcher and accepts the EULA and the permissions: the reserve screen. */
	private Activity startReserve() {
		Activity eula = launch();
		shadowOf((WebView) eula.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
		eula.findViewById(R.id.bt_yes).performClick();
		mHost.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		return mHost.top();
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
		}, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The support center could not be reached. Try again?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void reserveReturnsCookieReceiptNumberAndHtml() {
		mServer.setAndroidOption("display_business_hours", "Sat 8:00-12:00");
		Activity reserve = startReserve();
		assertTrue(reserve instanceof ReserveActivity);
		assertEquals("RESERVE", ((TextView) reserve.findViewById(R.id.screenIdTextView)).getText().toString());
		mHost.settleUntil(reserve::isDestroyed, 10000);

		assertEquals(Activity.RESULT_OK, shadowOf(reserve).getResultCode());
		ReserveResult result = IntentFactory.getReserveResult(shadowOf(reserve).getResultIntent());
		assertTrue(result.getCookie(), result.getCookie().startsWith("SUPPORTSESSION="));
		assertEquals("1001", result.getReceiptNumber());
		assertTrue(result.getHtmlContent().contains("\ndisplay_business_hours=Sat 8:00-12:00\n"));
		assertEquals(Collections.singletonList("1001"), mServer.getReceiptNumbers());
		assertTrue(mHost.top() instanceof ResolveActivity);
	}

	@Test
	public void serverDownShowsRetryDialogNoEndsYesRetries() throws Exception {
		mServer.stop();
		retryDialog(startReserve()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		assertTrue(mHost.activities().isEmpty());

		AlertDialog dialog = retryDialog(launch());
		mServer.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settleUntil(() -> mHost.top() instanceof ResolveActivity, 10000);
		assertEquals("1001", ((TextView) mHost.top().findViewById(R.id.receiptNum)).getText().toString());
	}
}

/*
 * Tests what the launcher opens. The first time it opens the EULA, whose acceptance shows a
 * permissions dialog built from the permissions the package manager knows, then Reserve;
 * acceptance is remembered across launches. A declined EULA ends the app and is asked again on the
 * next launch. A complete saved session skips the EULA and opens Connect carrying that state,
 * while an incomplete one is discarded and the EULA shows. A local SupportCenterServer runs for
 * each test; it is started before the Host and stopped only after every screen is finished.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.acceptEula;
import static com.lanretix.android.remotesupport.OperatorSession.finishAll;
import static com.lanretix.android.remotesupport.OperatorSession.launcher;
import static com.lanretix.android.remotesupport.OperatorSession.startSupportCenter;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.util.Preferences;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.LinkedList;

import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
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

	private Activity launch() {
		return mHost.launch(launcher());
	}

	/**
	 * Registers a PermissionInfo with the shadow package manager so the permissions dialog has a
	 * label and description to list. The package "android" is the one platform permissions belong
	 * to.
	 */
	private void permission(String name, String label, String description) {
		PermissionInfo info = new PermissionInfo();
		info.name = name;
		info.packageName = "android";
		info.nonLocalizedLabel = label;
		info.nonLocalizedDescription = description;
		shadowOf(mApp.getPackageManager()).addPermissionInfo(info);
	}

	@Test
	public void acceptingEulaGoesOnToReserveAndIsRemembered() {
		permission("android.permission.INTERNET", "have full network access", "Allows the app to create network sockets.");
		permission("android.permission.CALL_PHONE", "directly call phone numbers", "Allows the app to call phone numbers.");
		Activity eula = launch();
		assertTrue(eula instanceof EulaActivity);
		assertEquals("EULA", text(eula, R.id.screenIdTextView));
		// Yes starts disabled; the decline test checks it is disabled again after a relaunch.
		assertFalse(eula.findViewById(R.id.bt_yes).isEnabled());
		assertEquals("file:///android_asset/eula.html",
				shadowOf((WebView) eula.findViewById(R.id.webview)).getLastLoadedUrl());

		AlertDialog permissions = acceptEula(mHost, eula);
		assertEquals("Permissions", ((TextView) shadowOf(permissions).getCustomTitleView().findViewById(R.id.title)).getText().toString());
		ListView list = permissions.findViewById(R.id.permissionListView);
		// Both registered permissions are listed, and row 1 is expected to show the second one,
		// CALL_PHONE.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("directly call phone numbers", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Allows the app to call phone numbers.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		// In this dialog the negative button carries on to Reserve, while the positive one, used
		// in the next test, leaves the EULA showing.
		permissions.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		Activity reserve = mHost.top();
		assertTrue(reserve instanceof ReserveActivity);

		// The user cancels the reservation and starts the app again: the EULA is not asked again.
		reserve.findViewById(R.id.bt_suspend).performClick();
		// Confirms the suspend question raised by bt_suspend.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertTrue(mHost.activities().isEmpty());
		// With every screen gone, a fresh launch goes straight to Reserve, so the acceptance was
		// stored.
		assertTrue(launch() instanceof ReserveActivity);
		assertFalse(mHost.activities().stream().anyMatch(a -> a instanceof EulaActivity));
	}

	@Test
	public void decliningEulaEndsAppAndIsNotRemembered() {
		Activity eula = launch();
		// Cancelling the permissions dialog keeps the EULA on screen.
		acceptEula(mHost, eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertTrue(mHost.top() instanceof EulaActivity);

		eula.findViewById(R.id.bt_no).performClick();
		mHost.settle();
		assertTrue(mHost.activities().isEmpty());
		// A fresh launch shows the EULA again with Yes disabled, so the decline was not stored.
		assertTrue(launch() instanceof EulaActivity);
		assertFalse(mHost.top().findViewById(R.id.bt_yes).isEnabled());
	}

	@Test
	public void savedSessionSkipsEulaAndReconnects() {
		// A complete state: relay on, session id "relay-7", SMS uid "sms-5", active function 1 and
		// one log entry.
		Preferences.put(mApp, new SessionState(new OperatorEndPoint("localhost", 40123, true, "relay-7"), "sms-5", 1, true,
				new LinkedList<>(Arrays.asList("opened https://example.com/help"))));
		Activity connect = launch();
		assertTrue(connect instanceof ConnectActivity);
		assertFalse(mHost.activities().stream().anyMatch(a -> a instanceof EulaActivity));
		// The state is read back from the Connect intent and compared field by field with what was
		// saved.
		SessionState state = IntentFactory.getSessionState(connect.getIntent());
		assertEquals(40123, state.getEndPoint().getPortNumber());
		assertEquals("relay-7", state.getEndPoint().getSessionId());
		assertTrue(state.getEndPoint().getUsesRelay());
		assertEquals(1, state.getActiveFunction());
		assertEquals(Arrays.asList("opened https://example.com/help"), state.getOperationLog());
		assertEquals("sms-5", state.getSmsUid());
		// The saved session is used once.
		assertNull(Preferences.pop(mApp));
	}

	@Test
	public void incompleteSavedSessionIsDroppedAndEulaShows() {
		// The launcher is expected to refuse this state, open the EULA and discard it, leaving
		// nothing to pop.
		Preferences.put(mApp, new SessionState(new OperatorEndPoint("localhost", 40123, false, "")));
		assertTrue(launch() instanceof EulaActivity);
		assertNull(Preferences.pop(mApp));
	}
}

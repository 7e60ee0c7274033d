/*
 * Robolectric tests that the Information screen opens from the options menu of every screen that
 * has one, and that Back returns to the same screen instance. The Information list's rows open
 * privacy and license pages loaded from app assets. Each test drives a Host and identifies screens
 * by the text of their screenIdTextView. openInformation, tapRow and back each settle the host
 * before reading its top activity. The last test opens the list over a live remote-support screen
 * and checks that the session status and its log survive.
 */
package com.lanretix.android.remotesupport.activity;

import static com.lanretix.android.remotesupport.OperatorSession.connect;
import static com.lanretix.android.remotesupport.OperatorSession.finishAll;
import static com.lanretix.android.remotesupport.OperatorSession.launcher;
import static com.lanretix.android.remotesupport.OperatorSession.stopByUser;
import static com.lanretix.android.remotesupport.OperatorSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanretix.android.remotesupport.Host;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.Operator;
import com.lanretix.android.remotesupport.OperatorSession;
import com.lanretix.android.remotesupport.OruService;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import jp.co.telvezo.oru.NativeRemoteTask;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {
	private Application mApp;
	private Host mHost;

	/**
	 * Only the session test uses the operator, but it is created for every test so tearDown can
	 * close it unconditionally.
	 */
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
		// Closing the screens left open stops the reserve screen's task, which would retry into the next test.
		finishAll(mHost);
		mOperator.close();
	}

	/**
	 * Hands the screen a Robolectric RoboMenu so its own onCreateOptionsMenu fills in the items.
	 * It then selects the Information item as an options-panel pick and returns the new top screen
	 * once it shows INFORMATION.
	 */
	private Activity openInformation(Activity screen) {
		Menu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));
		MenuItem item = menu.findItem(R.id.menuitem_info_details);
		assertEquals("Information", item.getTitle().toString());
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		mHost.settle();
		assertEquals("INFORMATION", text(mHost.top(), R.id.screenIdTextView));
		return mHost.top();
	}

	/**
	 * Sends both key-down and key-up because a standard Activity runs its Back handling on the up
	 * event of a tracked Back press.
	 */
	private void back() {
		mHost.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mHost.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		mHost.settle();
	}

	private Activity tapRow(Activity information, int position) {
		ListView list = information.findViewById(R.id.informationListView);
		// performItemClick needs a row view, so the adapter builds a fresh one for the position,
		// which is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		mHost.settle();
		return mHost.top();
	}

	private void assertPageFromAssets(Activity screen, int webViewId, String asset) throws Exception {
		WebView web = screen.findViewById(webViewId);
		assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
		try (InputStream page = mApp.getAssets().open(asset)) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html"));
		}
	}

	@Test
	public void fromTheMenuTheInformationOpensThePrivacyPolicyAndTheLicenses() throws Exception {
		Activity eula = mHost.launch(launcher());
		assertEquals("EULA", text(eula, R.id.screenIdTextView));
		Activity information = openInformation(eula);
		ListAdapter rows = ((ListView) information.findViewById(R.id.informationListView)).getAdapter();
		// Three rows: privacy policy, open source licenses, and a version row whose "comment"
		// entry holds "1.0".
		assertEquals(3, rows.getCount());
		assertEquals("Privacy Policy", ((Map<?, ?>) rows.getItem(0)).get("title"));
		assertEquals("Open Source Licenses", ((Map<?, ?>) rows.getItem(1)).get("title"));
		assertEquals("1.0", ((Map<?, ?>) rows.getItem(2)).get("comment"));

		Activity privacy = tapRow(information, 0);
		assertEquals("PRIVACY", text(privacy, R.id.screenIdTextView));
		assertPageFromAssets(privacy, R.id.privacy_web, "privacy.html");
		back();
		assertSame(information, mHost.top());

		Activity licenses = tapRow(information, 1);
		assertEquals("LICENSES", text(licenses, R.id.screenIdTextView));
		assertPageFromAssets(licenses, R.id.licenses_web, "license.html");
		back();

		// The version row opens nothing, so the same Information instance stays on top.
		assertSame(information, tapRow(information, 2));
		back();
		assertSame(eula, mHost.top());
	}

	@Test
	public void everyScreenWithTheMenuOpensTheInformation() {
		OruService service = mHost.service(OruService.class);
		// The state only feeds the intents the four screens are launched with; this test never
		// calls connect.
		SessionState state = new SessionState(new OperatorEndPoint("localhost", 1, false, "session-1"));
		Intent[] starts = {
				new Intent(mApp, ReserveActivity.class),
				IntentFactory.createAutoReconnectIntent(mApp, state, true),
				IntentFactory.createReconnectIntent(service, state, new String[0]),
				IntentFactory.createThankyouIntent(service, new String[] { "Connected" }),
		};
		String[] screens = { "RESERVE", "CONNECT", "RECONNECT", "THANKYOU" };
		// starts[i] is paired with screens[i], so both arrays must keep the same length and order.
		for (int i = 0; i < starts.length; i++) {
			Activity screen = mHost.launch(starts[i]);
			assertEquals(screens[i], text(screen, R.id.screenIdTextView));
			openInformation(screen);
			back();
			// assertSame proves Back left the original screen in place rather than a recreated
			// one.
			assertSame(screen, mHost.top());
		}
	}

	@Test
	public void visitingTheInformationDuringASessionKeepsTheSessionAndItsLog() throws Exception {
		connect(mHost, new SessionState(mOperator.endPoint(), null, 0, false, new LinkedList<>(Arrays.asList("Connecting"))));
		Activity screen = mHost.top();

		assertEquals("LICENSES", text(tapRow(openInformation(screen), 1), R.id.screenIdTextView));
		back();
		back();
		assertSame(screen, mHost.top());
		// The status is still 810, as right after connect, so two Back presses did not end the
		// session.
		assertEquals(810, NativeRemoteTask.lastSession().getStatus());

		// The log is newest first: "Connected" was added after the seeded "Connecting", below the
		// ending line.
		assertEquals("Remote support has ended.\nConnected\nConnecting\n", stopByUser(mHost));
	}
}

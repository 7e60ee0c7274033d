/*
 * Robolectric tests for saving a SessionState through Preferences and for carrying one through the
 * intents IntentFactory builds. put stores one state and pop hands it back once, with the
 * operation log split on newlines and empty entries dropped. A state with an empty address, an
 * empty session id, or a port outside 1 to 65535 pops as null. The round trip writes the
 * auto-reconnect intent to a Parcel and reads it back, as when crossing processes, and checks that
 * the connect intent built from it keeps the state.
 */
package com.lanretix.android.remotesupport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private static SessionState state(String address, int port, String sessionId, String smsUid, int function, boolean permanently, String... log) {
		// The relay flag is always true here; the log arguments are copied into a LinkedList.
		return new SessionState(new OperatorEndPoint(address, port, true, sessionId), smsUid, function, permanently,
				new LinkedList<>(Arrays.asList(log)));
	}

	/**
	 * Fields are compared one by one, and the log is checked against a separate list because it
	 * may come back split differently from what was saved.
	 */
	private static void assertSameState(SessionState expected, List<String> expectedLog, SessionState actual) {
		assertEquals(expected.getEndPoint().getAddress(), actual.getEndPoint().getAddress());
		assertEquals(expected.getEndPoint().getPortNumber(), actual.getEndPoint().getPortNumber());
		assertEquals(expected.getEndPoint().getUsesRelay(), actual.getEndPoint().getUsesRelay());
		assertEquals(expected.getEndPoint().getSessionId(), actual.getEndPoint().getSessionId());
		assertEquals(expected.getSmsUid(), actual.getSmsUid());
		assertEquals(expected.getActiveFunction(), actual.getActiveFunction());
		assertEquals(expected.getAcceptesRemoteControlPermanently(), actual.getAcceptesRemoteControlPermanently());
		assertEquals(expectedLog, actual.getOperationLog());
	}

	@Test
	public void aSavedSessionPopsOnceWithItsLogLineByLine() {
		SessionState saved = state("relay.localhost", 65535, "relay-9", "uid-1", 3, false,
				"Connecting", "Connected", "Remote control: on");
		assertTrue(Preferences.put(mApp, saved));
		assertSameState(saved, Arrays.asList("Connecting", "Connected", "Remote control: on"), Preferences.pop(mApp));
		// A state pops only once: the second pop finds nothing.
		assertNull(Preferences.pop(mApp));

		// The log "Disconnected\nReconnecting", "", "Reconnected" comes back as three lines: the
		// newline splits the first entry and the empty entry disappears.
		SessionState split = state("localhost", 1, "s", null, 0, true, "Disconnected\nReconnecting", "", "Reconnected");
		Preferences.put(mApp, split);
		assertSameState(split, Arrays.asList("Disconnected", "Reconnecting", "Reconnected"), Preferences.pop(mApp));

		// A state with no log pops with an empty list, not null.
		SessionState bare = state("localhost", 443, "s", null, 2, true);
		Preferences.put(mApp, bare);
		assertSameState(bare, Collections.emptyList(), Preferences.pop(mApp));
	}

	@Test
	public void anUnusableSavedSessionPopsAsNothing() {
		// Empty address, port 0, port 65536 and an empty session id each pop as nothing, while
		// port 65535 survives in the first test.
		for (SessionState bad : new SessionState[] {
				state("", 443, "s", null, 0, false), state("localhost", 0, "s", null, 0, false),
				state("localhost", 65536, "s", null, 0, false), state("localhost", 443, "", null, 0, false) }) {
			Preferences.put(mApp, bad);
			assertNull(Preferences.pop(mApp));
		}
		// Unlike a bad state, a null one is refused outright at put.
		assertThrows(IllegalArgumentException.class, () -> Preferences.put(mApp, null));
	}

	@Test
	public void theSessionStateCrossesTheIntentsIntact() {
		SessionState saved = state("localhost", 8443, "session-8443", "uid-5", 1, true, "Connected", "Remote support paused");
		Intent reconnect = IntentFactory.createAutoReconnectIntent(mApp, saved, true);
		Parcel parcel = Parcel.obtain();
		// Writing the intent to a Parcel and reading it back shows its extras survive the trip.
		reconnect.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(IntentFactory.MODE_AUTO_RECONNECT, IntentFactory.getMode(received));
		Intent connect = IntentFactory.createConnectIntent(mApp, received);
		assertSameState(saved, Arrays.asList("Connected", "Remote support paused"), IntentFactory.getSessionState(connect));
		// The connect intent carries the state but no mode of its own.
		assertEquals(IntentFactory.MODE_UNKNOWN, IntentFactory.getMode(connect));
		// An intent with no saved state yields a connect intent whose state is null.
		assertNull(IntentFactory.getSessionState(IntentFactory.createConnectIntent(mApp, new Intent())));
	}
}

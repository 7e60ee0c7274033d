/*
 * Checks which status codes count as retryable, and which state steps ConnectionStatus reports;
 * the listener appends each change as "from>to" to a shared list.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OruStatusTest {
	private final List<String> changes = new ArrayList<>();

	@Test
	public void onlyListedFailuresAreRetried() {
		for (int status : new int[] {102, 312, 402, 412, 422, 502, 512, 612, 622, 712, 722, 812}) {
			assertTrue(String.valueOf(status), OruStatus.shouldRetry(status));
		}
		// Codes not listed, including 0, a negative value and a large value, are not retried.
		for (int status : new int[] {0, -1, 202, 310, 501, 602, 810, 811, 9999}) {
			assertFalse(String.valueOf(status), OruStatus.shouldRetry(status));
		}
	}

	@Test
	public void connectionStatusTellsFirstConnectFromReconnect() {
		ConnectionStatus status = new ConnectionStatus((from, to) -> changes.add(from + ">" + to));
		status.notifyConnecting();
		status.notifyDisconnected();
		status.notifyConnecting();
		status.notifyConnected();
		assertFalse(status.notifyConnecting());
		status.notifyDisconnected();
		status.notifyConnecting();
		status.notifyDisconnected();
		status.notifyConnecting();
		status.notifyConnected();
		assertFalse(status.notifyConnected());
		// Eleven calls give nine changes. The notifyConnecting right after a connection and the
		// repeated notifyConnected return false and add none. The steps after a first connection
		// differ from those before it.
		assertEquals(List.of("0>1", "1>3", "3>4", "4>2", "2>9", "9>5", "5>7", "7>8", "8>6"), changes);
	}
}

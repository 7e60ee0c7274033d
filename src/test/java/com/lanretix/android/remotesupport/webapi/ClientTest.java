/*
 * Exercises Client against a local SupportCenterServer: reserving, resolving, SMS support start
 * and cancelling. A reservation resolves to null until an operator is assigned, and then to the
 * assigned endpoint. The server's refusals arrive as HttpResponseException with status 400 and the
 * numeric error code at the end of the message. With the server stopped, the OrNull calls return
 * null and cancel returns false instead of throwing.
 */
package com.lanretix.android.remotesupport.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanretix.android.remotesupport.ReserveResult;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	private final ServerConfig mConfig = new ServerConfig("localhost", "remotesupport", "lanretix");
	/**
	 * The second argument identifies the user; a Client built with a different string counts as
	 * another user in the SMS test.
	 */
	private final Client mClient = new Client(mConfig, "01:02:00:00:00:00:00.");
	private SupportCenterServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new SupportCenterServer();
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Fails unless the call throws a 400 whose message ends with the error-code header and the
	 * given code.
	 */
	private static void assertErrorCode(int code, ThrowingRunnable call) {
		try {
			call.run();
			fail("no error " + code);
		} catch (HttpResponseException e) {
			assertEquals(400, e.getStatusCode());
			assertTrue(e.getMessage(), e.getMessage().endsWith("X-Optimal-Remote-Error-Code: " + code));
		}
	}

	/**
	 * Needed because Runnable cannot throw the checked HttpResponseException.
	 */
	private interface ThrowingRunnable {
		void run() throws HttpResponseException;
	}

	@Test
	public void resolveGivesNullUntilAssignedAndThrowsForUnknownReservation() throws Exception {
		ReserveResult reserved = mClient.reserveOrNull(mClient.createReserveRequest());
		assertEquals("1001", reserved.getReceiptNumber());
		// Until an operator is assigned, resolving gives null rather than an error.
		assertNull(mClient.resolveOrNull(mClient.createResolveRequest(reserved.getCookie())));

		mServer.assign("1001", "operator.localhost", 40400, true, "relay-1001");
		OperatorEndPoint endPoint = mClient.resolveOrNull(mClient.createResolveRequest(reserved.getCookie()));
		assertEquals("operator.localhost", endPoint.getAddress());
		assertEquals(40400, endPoint.getPortNumber());
		assertTrue(endPoint.getUsesRelay());
		assertEquals("relay-1001", endPoint.getSessionId());

		// An unknown cookie is an error, code 3000, not a null result.
		assertErrorCode(3000, () -> mClient.resolveOrNull(mClient.createResolveRequest("SUPPORTSESSION=gone")));
		try {
			// A null cookie is rejected while the request is built, before anything is sent.
			mClient.createResolveRequest(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("cookie is null.", e.getMessage());
		}
	}

	@Test
	public void smsSupportStartThrowsItsErrorCodes() throws Exception {
		mServer.addSmsUid("sms-4400", "localhost", 40401, false, "sms-session");
		// A uid the server does not know gives code 3900.
		assertErrorCode(3900, () -> mClient.smssupportstartOrNull(mClient.createSMSSupportStartRequest("sms-9999")));
		OperatorEndPoint endPoint = mClient.smssupportstartOrNull(mClient.createSMSSupportStartRequest("sms-4400"));
		assertEquals(40401, endPoint.getPortNumber());
		assertEquals("sms-session", endPoint.getSessionId());

		// The same user with a reservation pending can't start SMS support; another user can.
		mClient.reserveOrNull(mClient.createReserveRequest());
		// The same client, now holding a pending reservation, is refused with 3002.
		assertErrorCode(3002, () -> mClient.smssupportstartOrNull(mClient.createSMSSupportStartRequest("sms-4400")));
		Client other = new Client(mConfig, "01:02:00:00:00:00:01.");
		assertEquals(40401, other.smssupportstartOrNull(other.createSMSSupportStartRequest("sms-4400")).getPortNumber());
	}

	@Test
	public void cancelTakesUnknownAsDoneAndServerDownGivesNullOrFalse() throws Exception {
		ReserveResult reserved = mClient.reserveOrNull(mClient.createReserveRequest());
		assertTrue(mClient.cancelOrFalse(mClient.createCancelRequest(reserved.getCookie())));
		assertEquals(Collections.emptyList(), mServer.getReceiptNumbers());
		// Cancelling an unknown or already cancelled reservation also reports true.
		assertTrue(mClient.cancelOrFalse(mClient.createCancelRequest(reserved.getCookie())));

		// With no server, every call reports failure through its return value.
		mServer.stop();
		assertNull(mClient.reserveOrNull(mClient.createReserveRequest()));
		assertNull(mClient.resolveOrNull(mClient.createResolveRequest(reserved.getCookie())));
		assertNull(mClient.smssupportstartOrNull(mClient.createSMSSupportStartRequest("sms-4400")));
		assertFalse(mClient.cancelOrFalse(mClient.createCancelRequest(reserved.getCookie())));
	}
}

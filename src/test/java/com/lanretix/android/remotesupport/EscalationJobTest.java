package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanretix.android.remotesupport.activity.ThankyouActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.EscalationRequest;
import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class EscalationJobTest {
	private static final String REQUEST = "Customer needs the network team";
	private final SupportCenterServer center;
	private final Operator second;
	private OperatorSession os;
	private NativeRemoteTask.Session main;
	private NativeRemoteTask.Session escalated;

	public EscalationJobTest() throws Exception {
		center = new SupportCenterServer();
		second = new Operator();
	}

	@Before
	public void setUp() throws Exception {
		center.start();
		os = new OperatorSession();
		main = os.session;
	}

	@After
	public void tearDown() throws Exception {
		if (escalated != null && escalated.getStatus() == 810 && main.getStatus() != 810) {
			os.service.stop();
		}
		os.close();
		center.stop();
		second.close();
	}

	private void request(NativeRemoteTask.Session session, String request) {
		os.call(session.getPeer(Escalation.class), "onStartRequested", request);
	}

	private void await(NativeRemoteTask.Session session, String answer) {
		os.host.settleUntil(() -> session.getAnswers().contains(answer), Host.WAIT_MS);
	}

	/** The operator asks for escalation; the second operator takes the reservation. */
	private void escalate() {
		request(main, REQUEST);
		await(main, "reportEscalationReceiptNumber(1001)");
		assertTrue(center.assign("1001", "localhost", second.port(), false, "escalated"));
		os.host.settleUntil(() -> NativeRemoteTask.lastSession() != main, Host.WAIT_MS);
		escalated = NativeRemoteTask.lastSession();
		await(escalated, "reportEscalationDisabled(" + REQUEST + ")");
		// The escalation session's opening then tells the main session that escalation is enabled again.
		os.host.settleUntil(() -> Collections.frequency(main.getAnswers(), "reportEscalationEnabled()") == 2, Host.WAIT_MS);
	}

	@Test
	public void escalationOpensASecondSessionThatTakesOver() throws Exception {
		escalate();
		os.host.settleUntil(() -> second.connections() == 1, Host.WAIT_MS);
		// The first operator ends his session: the second one goes on with the user.
		main.finish();
		await(escalated, "reportEscalationEnabled()");
		assertTrue(main.isDestructed());
		assertEquals(810, escalated.getStatus());
		assertFalse(os.host.top() instanceof ThankyouActivity);
		os.end();
		assertEquals(811, escalated.getStatus());
	}

	@Test
	public void secondStartsAndMalformedRequestsAreRefused() throws Exception {
		request(main, "");
		request(main, "first line\nsecond line");
		escalate();
		assertEquals(Arrays.asList("1001"), center.getReceiptNumbers());
		int answered = main.getAnswers().size();
		request(main, "again");
		assertEquals(Arrays.asList("reportEscalationError(1)", "reportEscalationEnabled()"),
				main.getAnswers().subList(answered, main.getAnswers().size()));
		request(escalated, "onwards");
		List<String> answers = escalated.getAnswers();
		assertEquals(Arrays.asList("reportEscalationError(1)", "reportEscalationDisabled(" + REQUEST + ")"),
				answers.subList(answers.size() - 2, answers.size()));
		assertEquals(Arrays.asList("1001"), center.getReceiptNumbers());
	}

	@Test
	public void abortCancelsTheReservation() throws Exception {
		// Nothing to abort yet.
		os.call(main.getPeer(Escalation.class), "onAbortRequested");
		assertEquals(Arrays.asList("pushDesktopSharingParams()", "reportEscalationEnabled()"), main.getAnswers());
		request(main, REQUEST);
		await(main, "reportEscalationReceiptNumber(1001)");
		os.call(main.getPeer(Escalation.class), "onAbortRequested");
		assertEquals("reportEscalationEnabled()", main.getAnswers().get(main.getAnswers().size() - 1));
		os.host.settleUntil(() -> center.getReceiptNumbers().isEmpty(), Host.WAIT_MS);
		// The operator may ask again.
		request(main, REQUEST);
		await(main, "reportEscalationReceiptNumber(1002)");
	}

	@Test
	public void reserveRetriesUntilTheCenterAnswersAndBadReceiptNumbersAreErrors() throws Exception {
		center.stop();
		request(main, REQUEST);
		Thread.sleep(300);
		HttpsServer odd = centerGivingReceiptNumber("A-1001");
		try {
			await(main, "reportEscalationError(2)");
		} finally {
			odd.stop(0);
		}
		assertEquals(3, main.getAnswers().size());
		center.start();
		request(main, REQUEST);
		await(main, "reportEscalationReceiptNumber(1001)");
	}

	@Test
	public void requestIsOneNonBlankLine() {
		for (String text : new String[] {REQUEST, "  Tier 2: billing  ", "二次対応へ"}) {
			assertEquals(text, EscalationRequest.Parse(text).toString());
		}
		for (String text : new String[] {null, "", "   ", "one\ntwo", "tab\there", "nul\u0000"}) {
			assertThrows(String.valueOf(text), IllegalArgumentException.class, () -> EscalationRequest.Parse(text));
		}
	}

	/** A support center whose reservations carry the given receipt number, on the port Client uses. */
	private static HttpsServer centerGivingReceiptNumber(String receiptNumber) throws Exception {
		char[] password = SupportCenterServer.DEFAULT_PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(SupportCenterServer.DEFAULT_KEYSTORE)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				SupportCenterServer.DEFAULT_PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/client/reserve", exchange -> {
			exchange.getResponseHeaders().set("Set-Cookie", "SUPPORTSESSION=odd; Path=/client");
			exchange.getResponseHeaders().set("X-Optimal-Remote-Receipt-Number", receiptNumber);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}

/*
 * Stand-in for the support center's web API that webapi.Client calls (the real service can't be
 * had). A small HTTPS server on localhost that keeps reservations in memory and answers
 * POST /client/reserve, /client/resolve, /client/cancel and /client/sms_support/start with the
 * headers Client sends and reads. The operator's side (a test) assigns endpoints to reservations
 * and registers SMS support uids.
 *
 * Its key is server.p12 beside this file (CN=localhost, SAN dns:localhost); the test JVM trusts
 * it through truststore.p12 (pom.xml's surefire argLine). Both are PKCS12 with the password
 * "supportcenter", made with:
 *   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost
 *     -ext SAN=dns:localhost -startdate 2025/01/01 -validity 10957 -storetype PKCS12
 *     -keystore server.p12 -storepass supportcenter
 *   keytool -exportcert -alias localhost -keystore server.p12 -storepass supportcenter -file localhost.cer
 *   keytool -importcert -noprompt -alias localhost -file localhost.cer -storetype PKCS12
 *     -keystore truststore.p12 -storepass supportcenter
 */
package supportcenter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The support center's reservation web API, in memory.
 */
public class SupportCenterServer {
	/** Keystore used by the no-argument constructor, relative to the project root. */
	public static final String DEFAULT_KEYSTORE = "stubs/supportcenter/server.p12";
	/** Password of both keystores in this folder. */
	public static final String DEFAULT_PASSWORD = "supportcenter";
	/** The port Client always uses. */
	public static final int DEFAULT_PORT = 443;

	/** Support request not found (unknown cookie). */
	public static final int ERROR_SUPPORT_REQUEST_FIND = 3000;
	/** The user has a support request of another service (a reservation) pending. */
	public static final int ERROR_SUPPORT_REQUEST_OTHER_SERVICE = 3002;
	/** No operator has taken the reservation yet. */
	public static final int ERROR_OPERATOR_READY = 3100;
	/** Unknown SMS support uid. */
	public static final int ERROR_SMS_SUPPORT_FIND = 3900;

	private static final String COOKIE_NAME = "SUPPORTSESSION";
	private static final String HEADER_PREFIX = "X-Optimal-Remote-";

	/**
	 * Where the app connects to reach the operator.
	 */
	private static class EndPoint {
		final String mAddress;
		final int mPort;
		final boolean mUsesRelay;
		final String mSessionId;

		EndPoint(String address, int port, boolean usesRelay, String sessionId) {
			mAddress = address;
			mPort = port;
			mUsesRelay = usesRelay;
			mSessionId = (sessionId != null) ? sessionId : "";
		}
	}

	/**
	 * One reservation: its receipt number, the user who made it and, once an operator took it,
	 * the operator's endpoint.
	 */
	private static class Reservation {
		final String mReceiptNumber;
		final String mUserId;
		EndPoint mEndPoint = null;

		Reservation(String receiptNumber, String userId) {
			mReceiptNumber = receiptNumber;
			mUserId = userId;
		}
	}

	private final SSLContext mSslContext;
	private final Map<String, Reservation> mReservations = new LinkedHashMap<>();	// by cookie.
	private final Map<String, EndPoint> mSmsSupports = new LinkedHashMap<>();		// by uid.
	private final Map<String, String> mAndroidOptions = new LinkedHashMap<>();
	private int mLastReceiptNumber = 1000;
	private HttpsServer mServer = null;

	/**
	 * Uses DEFAULT_KEYSTORE, which is found when the working directory is the project root.
	 */
	public SupportCenterServer() throws IOException, GeneralSecurityException {
		this(DEFAULT_KEYSTORE, DEFAULT_PASSWORD);
	}

	/**
	 * @param keyStorePath PKCS12 keystore holding the server's key and certificate.
	 * @param password password of the keystore and its key.
	 */
	public SupportCenterServer(String keyStorePath, String password) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		mSslContext = SSLContext.getInstance("TLS");
		mSslContext.init(kmf.getKeyManagers(), null, null);
	}

	/**
	 * Starts listening on DEFAULT_PORT of the loopback address.
	 */
	public void start() throws IOException {
		start(DEFAULT_PORT);
	}

	/**
	 * Starts listening on the loopback address.
	 * @param port port number, 0 for any free port (see getPort).
	 */
	public synchronized void start(int port) throws IOException {
		if (mServer != null) {
			throw new IllegalStateException("already started.");
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
		server.createContext("/client/reserve", post(this::reserve));
		server.createContext("/client/resolve", post(this::resolve));
		server.createContext("/client/cancel", post(this::cancel));
		server.createContext("/client/sms_support/start", post(this::startSmsSupport));
		server.start();
		mServer = server;
	}

	/**
	 * @return the port the server listens on.
	 */
	public synchronized int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * Stops listening. Reservations are kept.
	 */
	public void stop() {
		HttpsServer server;
		// The lock is let go first: stopping waits for the handlers, which take it.
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Sets a "key=value" line of the ANDROID options block in the reserve HTML (phone_number,
	 * display_business_hours, speakerphone_default_checked).
	 * @param key option name.
	 * @param value option value, null to leave the option out.
	 */
	public synchronized void setAndroidOption(String key, String value) {
		if (value == null) {
			mAndroidOptions.remove(key);
		} else {
			mAndroidOptions.put(key, value);
		}
	}

	/**
	 * @return receipt numbers of the reservations held, oldest first.
	 */
	public synchronized List<String> getReceiptNumbers() {
		List<String> numbers = new ArrayList<>();
		for (Reservation reservation : mReservations.values()) {
			numbers.add(reservation.mReceiptNumber);
		}
		return numbers;
	}

	/**
	 * An operator takes a reservation: from now on resolve hands out this endpoint.
	 * @param receiptNumber receipt number of the reservation.
	 * @param address operator's address.
	 * @param port operator's port.
	 * @param usesRelay whether the app connects through the relay.
	 * @param sessionId relay session id, null for none.
	 * @return false if no reservation has that receipt number.
	 */
	public synchronized boolean assign(String receiptNumber, String address, int port, boolean usesRelay, String sessionId) {
		for (Reservation reservation : mReservations.values()) {
			if (reservation.mReceiptNumber.equals(receiptNumber)) {
				reservation.mEndPoint = new EndPoint(address, port, usesRelay, sessionId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers an SMS support uid: sms_support/start with it hands out this endpoint (parameters
	 * as in assign).
	 */
	public synchronized void addSmsUid(String uid, String address, int port, boolean usesRelay, String sessionId) {
		mSmsSupports.put(uid, new EndPoint(address, port, usesRelay, sessionId));
	}

	/** A request handler that answers with a status code. */
	private interface Action {
		int handle(HttpExchange exchange) throws IOException;
	}

	/**
	 * Wraps an action: only POST with a protocol version, and the status is sent without a body
	 * unless the action sent one.
	 */
	private HttpHandler post(Action action) {
		return exchange -> {
			try {
				int status;
				if (!exchange.getRequestMethod().equals("POST")) {
					status = 405;
				} else if (header(exchange, "Protocol-Version") == null) {
					status = 400;
				} else {
					synchronized (this) {
						status = action.handle(exchange);
					}
				}
				if (status != 0) {
					exchange.sendResponseHeaders(status, -1);
				}
			} finally {
				exchange.close();
			}
		};
	}

	private int reserve(HttpExchange exchange) throws IOException {
		String userId = header(exchange, "User-ID");
		if (header(exchange, "Galaxy-Code") == null || userId == null) {
			return 400;
		}
		String cookie = UUID.randomUUID().toString().replace("-", "");
		String receiptNumber = String.valueOf(++mLastReceiptNumber);
		mReservations.put(cookie, new Reservation(receiptNumber, userId));

		Headers headers = exchange.getResponseHeaders();
		headers.set("Set-Cookie", COOKIE_NAME + "=" + cookie + "; Path=/client; Secure; HttpOnly");
		headers.set(HEADER_PREFIX + "Receipt-Number", receiptNumber);
		headers.set("Content-Type", "text/html; charset=UTF-8");
		byte[] body = reserveHtml(receiptNumber).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		return 0;
	}

	private int resolve(HttpExchange exchange) throws IOException {
		Reservation reservation = mReservations.get(cookie(exchange));
		if (reservation == null) {
			return error(exchange, ERROR_SUPPORT_REQUEST_FIND);
		}
		if (reservation.mEndPoint == null) {
			return error(exchange, ERROR_OPERATOR_READY);
		}
		return endPoint(exchange, reservation.mEndPoint);
	}

	private int cancel(HttpExchange exchange) {
		return (mReservations.remove(cookie(exchange)) != null) ? 200 : 404;
	}

	private int startSmsSupport(HttpExchange exchange) throws IOException {
		String userId = header(exchange, "User-ID");
		if (header(exchange, "Galaxy-Code") == null || userId == null) {
			return 400;
		}
		EndPoint endPoint = mSmsSupports.get(header(exchange, "Sms-Support-Uid"));
		if (endPoint == null) {
			return error(exchange, ERROR_SMS_SUPPORT_FIND);
		}
		for (Reservation reservation : mReservations.values()) {
			if (reservation.mUserId.equals(userId)) {
				return error(exchange, ERROR_SUPPORT_REQUEST_OTHER_SERVICE);
			}
		}
		return endPoint(exchange, endPoint);
	}

	private int error(HttpExchange exchange, int code) {
		exchange.getResponseHeaders().set(HEADER_PREFIX + "Error-Code", String.valueOf(code));
		return 400;
	}

	private int endPoint(HttpExchange exchange, EndPoint endPoint) {
		Headers headers = exchange.getResponseHeaders();
		headers.set(HEADER_PREFIX + "Address", endPoint.mAddress);
		headers.set(HEADER_PREFIX + "Port", String.valueOf(endPoint.mPort));
		headers.set(HEADER_PREFIX + "Use-Relay", String.valueOf(endPoint.mUsesRelay));
		headers.set(HEADER_PREFIX + "Relay-Session-Id", endPoint.mSessionId);
		return 200;
	}

	/**
	 * The reservation page: the receipt number and, in an HTML comment, the ANDROID options block
	 * that ResolveActivity reads line by line.
	 */
	private String reserveHtml(String receiptNumber) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>Support reservation</title></head>\n<body>\n");
		sb.append("<p>Receipt number: ").append(receiptNumber).append("</p>\n");
		sb.append("<!-- DO NOT DELETE FOR ANDROID\n");
		for (Map.Entry<String, String> option : mAndroidOptions.entrySet()) {
			sb.append(option.getKey()).append('=').append(option.getValue()).append('\n');
		}
		sb.append("//-->\n</body>\n</html>\n");
		return sb.toString();
	}

	private static String header(HttpExchange exchange, String name) {
		return exchange.getRequestHeaders().getFirst(HEADER_PREFIX + name);
	}

	/**
	 * @return the session cookie's value from the Cookie header, or "" if it has none.
	 */
	private static String cookie(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String pair = cookie.trim();
				if (pair.startsWith(COOKIE_NAME + "=")) {
					return pair.substring(COOKIE_NAME.length() + 1);
				}
			}
		}
		return "";
	}
}

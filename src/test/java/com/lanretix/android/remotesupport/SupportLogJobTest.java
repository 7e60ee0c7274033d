/*
 * Checks the support log header lines that a session's SupportLog peer returns to the engine, for
 * the main session and for an escalation session. Each test fixes the device model, build id and
 * data-partition stats before opening an operator session, then varies the external storage and
 * the Wi-Fi MAC. The escalation test starts the support center server and assigns the queued
 * receipt to a second operator. It waits for the resulting session before querying that session's
 * own peer.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.SupportLog;
import supportcenter.SupportCenterServer;

/** Cpu-Maker and Cpu-Clock read /proc and /sys by paths relative to "/", Android's working directory, so here they give "-" and "0". */
@RunWith(RobolectricTestRunner.class)
public class SupportLogJobTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private OperatorSession mSession;

	@Before
	public void setUp() throws Exception {
		// The model and build id set here feed the Os and Model header lines.
		ShadowBuild.setModel("SO-51E");
		ShadowBuild.setId("AP3A.241105.008");
		// With the shadow's 4096-byte blocks, 262144 available blocks give 1073741824 bytes and
		// 1000000 blocks give 4096000000 bytes, the sys10 figures in Drive-Info.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 300000, 262144);
		mSession = new OperatorSession();
	}

	@After
	public void tearDown() throws Exception {
		mSession.close();
	}

	@Test
	public void mainSessionSendsTheHeaderLinesNotEscalated() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A mounted card at 4096-byte blocks gives 100000 × 4096 = 409600000 available bytes and
		// 500000 × 4096 = 2048000000 total bytes, the type11 figures.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 500000, 125000, 100000);
		wifiMac("a4:c3:f0:12:34:56");

		// The main session's peer answers directly, so its result is not escalated.
		SupportLog.Result result = (SupportLog.Result) mSession.call(mSession.peer(SupportLog.class), "onRequested");

		assertFalse(result.IsEscalated());
		assertEquals("X-Optimal-Remote-Version: 1.0\r\n"
				+ "X-Optimal-Remote-Os: Android 15 (AP3A.241105.008)\r\n"
				+ "X-Optimal-Remote-Os-Version: 15\r\n"
				+ "X-Optimal-Remote-Model: SO-51E\r\n"
				+ "X-Optimal-Remote-Cpu-Maker: -\r\n"
				+ "X-Optimal-Remote-Cpu-Clock: 0\r\n"
				+ "X-Optimal-Remote-Drive-Info: sys10(:1073741824/4096000000),type11(:409600000/2048000000)\r\n"
				+ "X-Optimal-Remote-Mac-Address: a4:c3:f0:12:34:56\r\n", result.getResult());
	}

	@Test
	public void escalationSessionSendsItEscalatedWithoutCardOrMac() throws Exception {
		// A removed card yields type11(:0/0), and a null MAC yields "-" in the Mac-Address line.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		wifiMac(null);
		SupportCenterServer server = new SupportCenterServer();
		server.start();
		try (Operator second = new Operator()) {
			mSession.call(mSession.peer(Escalation.class), "onStartRequested", "Printer setup, level 2");
			// One receipt number on the server shows that the escalation request has reached it.
			mSession.host.settleUntil(() -> server.getReceiptNumbers().size() == 1, Host.WAIT_MS);
			// Points the receipt at the second operator on localhost, which makes the app open a
			// further session.
			server.assign(server.getReceiptNumbers().get(0), "localhost", second.port(), false, "session-escalated");
			// Waits for a session other than the main one to reach status 810 before using its
			// peer.
			mSession.host.settleUntil(() -> NativeRemoteTask.lastSession() != mSession.session
					&& NativeRemoteTask.lastSession().getStatus() == 810, Host.WAIT_MS);
			NativeRemoteTask.Session escalated = NativeRemoteTask.lastSession();

			SupportLog.Result result = (SupportLog.Result) escalated.call(escalated.getPeer(SupportLog.class), "onRequested");

			assertTrue(result.IsEscalated());
			// Only the tail is checked; passing the result as the message shows the whole text on
			// failure.
			assertTrue(result.getResult(), result.getResult().endsWith("X-Optimal-Remote-Model: SO-51E\r\n"
					+ "X-Optimal-Remote-Cpu-Maker: -\r\n"
					+ "X-Optimal-Remote-Cpu-Clock: 0\r\n"
					+ "X-Optimal-Remote-Drive-Info: sys10(:1073741824/4096000000),type11(:0/0)\r\n"
					+ "X-Optimal-Remote-Mac-Address: -\r\n"));
			// Both sessions end before their consoles and the server go.
			mSession.close();
		} finally {
			server.stop();
		}
	}

	/**
	 * Replaces the Wi-Fi connection info with a fresh WifiInfo carrying the given MAC, or none
	 * when it is null.
	 */
	private void wifiMac(String mac) {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(mac);
		shadowOf(mApp.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
	}
}

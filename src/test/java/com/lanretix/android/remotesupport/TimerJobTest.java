/*
 * Checks how Timer peer callbacks drive the elapsed-time text of the session's notification.
 * Visibility switches between the formatted time and an empty text, and elapsed times reported
 * while hidden are kept for the next showing. The escalation test shows that a second session's
 * timer changes nothing until the main session finishes and the escalation takes over.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.Timer;
import supportcenter.SupportCenterServer;

@RunWith(RobolectricTestRunner.class)
public class TimerJobTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private OperatorSession os;
	private Timer timer;

	@Before
	public void setUp() throws Exception {
		os = new OperatorSession();
		timer = os.peer(Timer.class);
	}

	@After
	public void tearDown() throws Exception {
		os.close();
	}

	/**
	 * Reads the text of the session's current notification.
	 */
	private String shown() {
		return os.notification().extras.getString(Notification.EXTRA_TEXT);
	}

	private String elapsed(int hours, int minutes, int seconds) {
		// Formats through the app's own string, so the assertions follow that resource.
		return app.getString(R.string.timer_description_format, hours, minutes, seconds);
	}

	@Test
	public void elapsedTimeShowsWhileTheTimerIsVisible() {
		os.call(timer, "onVisibilityChanged", true);
		// 3_723_000 ms is 1 h 2 min 3 s.
		os.call(timer, "onElapsed", 3_723_000L);
		assertEquals(elapsed(1, 2, 3), shown());
		os.call(timer, "onVisibilityChanged", false);
		// Hiding the timer clears the text.
		assertEquals("", shown());
	}

	@Test
	public void hiddenTimeIsKeptAndHoursAreNotWrappedAtADay() {
		os.call(timer, "onVisibilityChanged", false);
		Notification hidden = os.notification();
		os.call(timer, "onElapsed", 59_999L);
		// While hidden, a new elapsed time does not replace the notification.
		assertSame(hidden, os.notification());
		os.call(timer, "onVisibilityChanged", true);
		// The kept 59_999 ms shows as 59 seconds: the milliseconds are dropped, not rounded.
		assertEquals(elapsed(0, 0, 59), shown());
		os.call(timer, "onElapsed", 0L);
		assertEquals(elapsed(0, 0, 0), shown());
		os.call(timer, "onElapsed", 90_061_000L);
		// 90_061_000 ms is 25 h 1 min 1 s; the hours are not wrapped to 1.
		assertEquals(elapsed(25, 1, 1), shown());
	}

	@Test
	public void onlyTheMainSessionsTimerShows() throws Exception {
		SupportCenterServer center = new SupportCenterServer();
		Operator second = new Operator();
		center.start();
		try {
			os.call(os.peer(Escalation.class), "onStartRequested", "timer check");
			// The first receipt number the server hands out is 1001.
			os.host.settleUntil(() -> os.session.getAnswers().contains("reportEscalationReceiptNumber(1001)"), Host.WAIT_MS);
			assertTrue(center.assign("1001", "localhost", second.port(), false, "escalated"));
			os.host.settleUntil(() -> NativeRemoteTask.lastSession() != os.session
					&& NativeRemoteTask.lastSession().getStatus() == 810, Host.WAIT_MS);
			NativeRemoteTask.Session escalated = NativeRemoteTask.lastSession();
			Timer escalatedTimer = escalated.getPeer(Timer.class);
			os.call(escalatedTimer, "onVisibilityChanged", true);
			// While the main session is still running, the escalated timer leaves the text empty.
			os.call(escalatedTimer, "onElapsed", 61_000L);
			assertEquals("", shown());
			// Once the escalation session has taken over, its timer is the session's.
			os.session.finish();
			// reportEscalationEnabled marks the escalation session as having taken over.
			os.host.settleUntil(() -> escalated.getAnswers().contains("reportEscalationEnabled()"), Host.WAIT_MS);
			os.call(escalatedTimer, "onVisibilityChanged", true);
			os.call(escalatedTimer, "onElapsed", 62_000L);
			// 62_000 ms is 0 h 1 min 2 s.
			assertEquals(elapsed(0, 1, 2), shown());
			os.end();
		} finally {
			center.stop();
			second.close();
		}
	}
}

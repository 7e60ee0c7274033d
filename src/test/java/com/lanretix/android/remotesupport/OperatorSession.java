package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.TextView;

import com.lanretix.android.remotesupport.activity.ThankyouActivity;
import com.lanretix.android.remotesupport.task.RemoteSupportTask;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Timer;

/**
 * One open session for a test: OruService bound and started as ConnectActivity does, against an
 * Operator console, with the engine calling the peers that OruService.onPeerSetup registered.
 */
final class OperatorSession implements Closeable {
	final Host host;
	final Operator operator;
	final IOruService service;
	final NativeRemoteTask.Session session;
	private final Set<Thread> mEarlierThreads = Thread.getAllStackTraces().keySet();

	OperatorSession() throws Exception {
		this(0);
	}

	/** @param exclusiveFunction the function handed over from an earlier session, as SessionState carries it */
	OperatorSession(int exclusiveFunction) throws Exception {
		host = new Host();
		operator = new Operator();
		Application app = RuntimeEnvironment.getApplication();
		IOruService[] bound = new IOruService[1];
		app.bindService(new Intent(app, OruService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = IOruService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.settle();
		service = bound[0];
		NativeRemoteTask.Session before = NativeRemoteTask.lastSession();
		OperatorEndPoint endPoint = operator.endPoint();
		assertEquals(OruService.START_ERROR_OK, service.start(endPoint.getAddress(), endPoint.getPortNumber(),
				endPoint.getUsesRelay(), endPoint.getSessionId(), exclusiveFunction, false, new ArrayList<String>(), "user-1"));
		// onSessionOpened reports escalation as enabled once the session is set up.
		host.settleUntil(() -> NativeRemoteTask.lastSession() != before
				&& NativeRemoteTask.lastSession().getAnswers().contains("reportEscalationEnabled()"), 10000);
		session = NativeRemoteTask.lastSession();
	}

	<T> T peer(Class<T> type) {
		return session.getPeer(type);
	}

	/** The engine calls the peer's on... method; then the app settles. */
	Object call(Object peer, String name, Object... args) {
		Object result = session.call(peer, name, args);
		host.settle();
		return result;
	}

	/** The session's ongoing notification as last posted. */
	Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.string.app_name);
	}

	/** The status line of the ongoing notification as last posted. */
	String status() {
		return notification().extras.getString(Notification.EXTRA_TITLE);
	}

	/** The engine shows and ticks the session timer, which reposts the notification; returns its status line then. */
	String statusNow() {
		Timer timer = peer(Timer.class);
		call(timer, "onVisibilityChanged", true);
		call(timer, "onElapsed", 1000L);
		return status();
	}

	/** The user ends the session; returns the log that the thank-you screen shows, oldest first. */
	List<String> end() throws Exception {
		service.stop();
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, 10000);
		Activity thankyou = host.top();
		List<String> lines = new ArrayList<>(Arrays.asList(
				((TextView) thankyou.findViewById(R.id.Log)).getText().toString().split("\n")));
		assertEquals(thankyou.getString(R.string.notify_finished), lines.remove(0));
		Collections.reverse(lines);
		return lines;
	}

	/** Ends a session still open and waits for its task thread, so that nothing runs on into the next test. */
	@Override
	public void close() throws IOException {
		try {
			if (session.getStatus() == 810) {
				service.stop();
			}
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (mEarlierThreads.contains(thread)) {
					continue;
				}
				for (StackTraceElement frame : thread.getStackTrace()) {
					if (frame.getClassName().equals(RemoteSupportTask.class.getName())) {
						thread.join(5000);
						break;
					}
				}
			}
		} catch (RemoteException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			host.settle();
			operator.close();
		}
	}
}

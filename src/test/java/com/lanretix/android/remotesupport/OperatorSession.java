package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanretix.android.remotesupport.activity.LauncherActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportActivity;
import com.lanretix.android.remotesupport.activity.ThankyouActivity;
import com.lanretix.android.remotesupport.task.RemoteSupportTask;
import com.lanretix.android.remotesupport.util.Preferences;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.Timer;
import supportcenter.SupportCenterServer;

/**
 * One open session for a test: OruService bound and started as ConnectActivity does, against an
 * Operator console, with the engine calling the peers that OruService.onPeerSetup registered.
 * Its static part opens and ends sessions through the screens instead, for the tests of the screens.
 */
public final class OperatorSession implements Closeable {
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
				&& NativeRemoteTask.lastSession().getAnswers().contains("reportEscalationEnabled()"), Host.WAIT_MS);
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
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, Host.WAIT_MS);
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
			for (Thread thread : taskThreads()) {
				if (!mEarlierThreads.contains(thread)) {
					thread.join(Host.WAIT_MS);
				}
			}
		} catch (RemoteException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			host.settle();
			operator.close();
		}
	}

	/** The launcher's start of the app. */
	public static Intent launcher() {
		return new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The user grants screen capture on the system's consent screen; returns the session once the remote support screen shows. */
	public static NativeRemoteTask.Session grantCapture(Host host, Intent capture) {
		host.settleUntil(() -> !host.outside().isEmpty(), Host.WAIT_MS);
		host.answerOutside(Activity.RESULT_OK, capture);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.settleUntil(() -> host.top() instanceof RemoteSupportActivity
				&& host.top().findViewById(R.id.remote_support) != null, Host.WAIT_MS);
		return NativeRemoteTask.lastSession();
	}

	public static NativeRemoteTask.Session grantCapture(Host host) {
		return grantCapture(host, new Intent());
	}

	/** The service's auto-reconnect intent for the operator's endpoint; the user grants capture. */
	public static NativeRemoteTask.Session open(Host host, Operator operator, Intent capture) {
		host.launch(IntentFactory.createAutoReconnectIntent(RuntimeEnvironment.getApplication(), new SessionState(operator.endPoint()), true));
		return grantCapture(host, capture);
	}

	/** A saved session makes the launcher reconnect to it; the user grants capture. */
	public static NativeRemoteTask.Session connect(Host host, SessionState saved) {
		Preferences.put(RuntimeEnvironment.getApplication(), saved);
		host.launch(launcher());
		return grantCapture(host);
	}

	public static IOruService service(Host host) {
		return IOruService.Stub.asInterface(host.service(OruService.class).onBind(null));
	}

	private static long statusChanges(String change) {
		return ShadowLog.getLogsForTag("OruService").stream().filter(item -> item.msg.startsWith("status changed") && item.msg.endsWith(change)).count();
	}

	/**
	 * Stops the service and waits until each task that started ("0 -> 1.") has ended ("-> 0."),
	 * and then for the task threads themselves, so that none connects on into the next test.
	 */
	public static void stop(Host host) throws RemoteException, InterruptedException {
		service(host).stop();
		host.settleUntil(() -> statusChanges("-> 0.") >= statusChanges("0 -> 1."), Host.WAIT_MS);
		for (Thread thread : taskThreads()) {
			service(host).stop();
			host.settle();
			thread.join(Host.WAIT_MS);
		}
	}

	/** The threads that run a RemoteSupportTask now. */
	private static List<Thread> taskThreads() {
		List<Thread> threads = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().equals(RemoteSupportTask.class.getName())) {
					threads.add(entry.getKey());
					break;
				}
			}
		}
		return threads;
	}

	/** Stops the service and waits for the thank-you screen. */
	public static void stopToThankyou(Host host) throws RemoteException {
		service(host).stop();
		host.settleUntil(() -> host.top() instanceof ThankyouActivity, Host.WAIT_MS);
	}

	/** The user presses Stop on the screen: returns the confirmation. */
	public static AlertDialog askToStop(Host host, Activity screen) {
		screen.findViewById(R.id.bt_suspend).performClick();
		host.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to end remote support?", shadowOf(confirm).getMessage().toString());
		return confirm;
	}

	/** The user stops the session and confirms; returns the log of the thank-you screen that follows. */
	public static String stopByUser(Host host) {
		List<Activity> before = host.activities();
		askToStop(host, host.top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settleUntil(() -> host.top() instanceof ThankyouActivity && !before.contains(host.top()), Host.WAIT_MS);
		return text(host.top(), R.id.Log);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static SupportCenterServer startSupportCenter() throws Exception {
		SupportCenterServer server = new SupportCenterServer();
		server.start();
		return server;
	}

	public static void finishAll(Host host) {
		for (Activity activity : host.activities()) {
			activity.finish();
		}
		host.settle();
	}

	/** The EULA page has loaded; returns the permissions dialog that Accept opens. */
	public static AlertDialog acceptEula(Host host, Activity eula) {
		shadowOf((WebView) eula.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
		eula.findViewById(R.id.bt_yes).performClick();
		host.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Accepts the EULA and the permissions: returns the screen that follows. */
	public static Activity pastEula(Host host, Intent start) {
		acceptEula(host, host.launch(start)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		return host.top();
	}
}

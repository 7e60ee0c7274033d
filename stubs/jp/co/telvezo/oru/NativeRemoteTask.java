/*
 * Stand-in for the native remote-support engine (library "nrt") that speaks the remote-support
 * protocol with the operator's console. The engine is not rebuilt and no protocol is spoken: a
 * session only opens a plain TCP connection to the operator's endpoint given to construct(), and
 * its status follows OruStatus (810 open, 811 closed by close(), 312 / 102 when the endpoint can't
 * be reached or resolved, 812 when the operator hangs up).
 * Per session it keeps what the app hands it: the peers, the frame buffer, user input and library
 * dir, the desktop sharing params, and in order the permits, escalation reports and other answers.
 * The operator's side (a test or the start example) reaches a session through session(id) or
 * lastSession(), makes the engine call the peers' on... methods with Session.call, reads the
 * app's answers, hangs up with Session.hangUp or by closing its socket, and ends the session
 * normally with Session.finish. As the engine does, it calls the peers inside progress(), on the
 * thread that polls the session, while that thread does.
 */
package jp.co.telvezo.oru;

import android.os.Build;
import android.util.SparseIntArray;

import com.lanretix.android.remotesupport.OruStatus;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.oru.peer.ClipboardSharing;
import jp.co.telvezo.oru.peer.Command;
import jp.co.telvezo.oru.peer.DesktopPaint;
import jp.co.telvezo.oru.peer.DesktopSharing;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.FileTransfer;
import jp.co.telvezo.oru.peer.PointIndicator;
import jp.co.telvezo.oru.peer.Reboot;
import jp.co.telvezo.oru.peer.RemoteControl;
import jp.co.telvezo.oru.peer.SupportLog;
import jp.co.telvezo.oru.peer.SystemInformationPush;
import jp.co.telvezo.oru.peer.Timer;
import jp.co.telvezo.oru.peer.UrlPush;
import jp.co.telvezo.oru.peer.Vaccine;

public class NativeRemoteTask {
	private static final int CONNECT_TIMEOUT_MS = 2000;
	private static final int CALL_TIMEOUT_MS = 10000;
	private static final int POLL_TIMEOUT_MS = 1;

	private static final AtomicLong sNextId = new AtomicLong(1);
	private static final Map<Long, Session> sSessions = new ConcurrentHashMap<Long, Session>();
	private static volatile Session sLastSession;

	private NativeRemoteTask() {
	}

	public static void init() {
		// Nothing to load: no native library stands behind this class.
	}

	public static long construct(String address, int port, boolean usesRelay, String sessionId, String rootPem) {
		Session session = new Session(sNextId.getAndIncrement(), address, port, usesRelay, sessionId, rootPem);
		sSessions.put(session.mId, session);
		sLastSession = session;
		return session.mId;
	}

	/**
	 * @return 0 while the session goes on, nonzero once it has ended (getStatus tells how).
	 */
	public static int progress(long objectId) {
		Session session = sSessions.get(objectId);
		return (session == null) ? -1 : session.progress();
	}

	public static int getStatus(long objectId) {
		Session session = sSessions.get(objectId);
		return (session == null) ? OruStatus.INITALIZED : session.getStatus();
	}

	public static int close(long objectId) {
		Session session = sSessions.get(objectId);
		if (session == null) {
			return -1;
		}
		session.close();
		return 0;
	}

	public static void destruct(long objectId) {
		Session session = sSessions.get(objectId);
		if (session != null) {
			session.destruct();
		}
	}

	public static String getBasebandVersion() {
		String version = Build.getRadioVersion();
		return (version == null || version.isEmpty()) ? "unknown" : version;
	}

	public static void setRemoteControl(long objectId, RemoteControl peer) {
		setPeer(objectId, RemoteControl.class, peer);
	}

	public static void setUrlPush(long objectId, UrlPush peer) {
		setPeer(objectId, UrlPush.class, peer);
	}

	public static void setReboot(long objectId, Reboot peer) {
		setPeer(objectId, Reboot.class, peer);
	}

	public static void setCommand(long objectId, Command peer) {
		setPeer(objectId, Command.class, peer);
	}

	public static void setSystemInformationPush(long objectId, SystemInformationPush peer) {
		setPeer(objectId, SystemInformationPush.class, peer);
	}

	public static void setTimer(long objectId, Timer peer) {
		setPeer(objectId, Timer.class, peer);
	}

	public static void setPointIndicator(long objectId, PointIndicator peer) {
		setPeer(objectId, PointIndicator.class, peer);
	}

	public static void setDesktopPaint(long objectId, DesktopPaint peer) {
		setPeer(objectId, DesktopPaint.class, peer);
	}

	public static void setDesktopSharing(long objectId, DesktopSharing peer) {
		setPeer(objectId, DesktopSharing.class, peer);
	}

	public static void setEscalation(long objectId, Escalation peer) {
		setPeer(objectId, Escalation.class, peer);
	}

	public static void setClipboardSharing(long objectId, ClipboardSharing peer) {
		setPeer(objectId, ClipboardSharing.class, peer);
	}

	public static void setVaccine(long objectId, Vaccine peer) {
		setPeer(objectId, Vaccine.class, peer);
	}

	public static void setSupportLog(long objectId, SupportLog peer) {
		setPeer(objectId, SupportLog.class, peer);
	}

	public static void setFileTransfer(long objectId, FileTransfer peer) {
		setPeer(objectId, FileTransfer.class, peer);
	}

	public static void setOda(long objectId, IFrameBuffer frameBuffer, IUserInput userInput, String libraryDir) {
		Session session = sSessions.get(objectId);
		if (session != null) {
			synchronized (session) {
				session.mFrameBuffer = frameBuffer;
				session.mUserInput = userInput;
				session.mLibraryDir = libraryDir;
			}
		}
	}

	public static void pushDesktopSharingParams(long objectId, SparseIntArray params) {
		Session session = sSessions.get(objectId);
		if (session != null) {
			synchronized (session) {
				session.mDesktopSharingParams = params;
			}
			session.record("pushDesktopSharingParams()");
		}
	}

	public static void permitRemoteControl(long objectId, boolean permitted) {
		record(objectId, "permitRemoteControl(" + permitted + ")");
	}

	public static void permitFileTransfer(long objectId, boolean permitted) {
		record(objectId, "permitFileTransfer(" + permitted + ")");
	}

	public static void permitReboot(long objectId, boolean permitted) {
		record(objectId, "permitReboot(" + permitted + ")");
	}

	public static void reportEscalationEnabled(long objectId) {
		record(objectId, "reportEscalationEnabled()");
	}

	public static void reportEscalationDisabled(long objectId, String request) {
		record(objectId, "reportEscalationDisabled(" + request + ")");
	}

	public static void reportEscalationError(long objectId, int code) {
		record(objectId, "reportEscalationError(" + code + ")");
	}

	public static void reportEscalationReceiptNumber(long objectId, int receiptNumber) {
		record(objectId, "reportEscalationReceiptNumber(" + receiptNumber + ")");
	}

	public static void pushItemCompleted(long objectId) {
		record(objectId, "pushItemCompleted()");
	}

	public static void resumeDesktopPaint(long objectId) {
		record(objectId, "resumeDesktopPaint()");
	}

	public static void resumeRemoteControl(long objectId) {
		record(objectId, "resumeRemoteControl()");
	}

	/**
	 * Operator side: the session of an object id, kept after destruct so its answers stay readable.
	 */
	public static Session session(long objectId) {
		return sSessions.get(objectId);
	}

	/**
	 * Operator side: the session constructed last, or null.
	 */
	public static Session lastSession() {
		return sLastSession;
	}

	private static void setPeer(long objectId, Class<?> type, Object peer) {
		Session session = sSessions.get(objectId);
		if (session != null) {
			synchronized (session) {
				session.mPeers.put(type, peer);
			}
		}
	}

	private static void record(long objectId, String answer) {
		Session session = sSessions.get(objectId);
		if (session != null) {
			session.record(answer);
		}
	}

	/**
	 * One session as the engine sees it; its public methods are the operator's side.
	 */
	public static final class Session {
		private final long mId;
		private final String mAddress;
		private final int mPort;
		private final boolean mUsesRelay;
		private final String mSessionId;
		private final String mRootPem;
		private final Map<Class<?>, Object> mPeers = new HashMap<Class<?>, Object>();
		private final List<String> mAnswers = new ArrayList<String>();
		private IFrameBuffer mFrameBuffer;
		private IUserInput mUserInput;
		private String mLibraryDir;
		private SparseIntArray mDesktopSharingParams;
		private Socket mSocket;
		private int mStatus = OruStatus.INITALIZED;
		private boolean mClosedReported = false;
		private boolean mHangUpRequested = false;
		private boolean mDestructed = false;
		private final Queue<FutureTask<Object>> mCalls = new ConcurrentLinkedQueue<FutureTask<Object>>();
		private volatile Thread mPoller;

		private Session(long id, String address, int port, boolean usesRelay, String sessionId, String rootPem) {
			mId = id;
			mAddress = address;
			mPort = port;
			mUsesRelay = usesRelay;
			mSessionId = sessionId;
			mRootPem = rootPem;
		}

		public long getId() {
			return mId;
		}

		public String getAddress() {
			return mAddress;
		}

		public int getPort() {
			return mPort;
		}

		public boolean getUsesRelay() {
			return mUsesRelay;
		}

		public String getSessionId() {
			return mSessionId;
		}

		public String getRootPem() {
			return mRootPem;
		}

		/**
		 * @return the peer the app registered with the setter for type, or null.
		 */
		public synchronized <T> T getPeer(Class<T> type) {
			return type.cast(mPeers.get(type));
		}

		public synchronized IFrameBuffer getFrameBuffer() {
			return mFrameBuffer;
		}

		public synchronized IUserInput getUserInput() {
			return mUserInput;
		}

		public synchronized String getLibraryDir() {
			return mLibraryDir;
		}

		public synchronized SparseIntArray getDesktopSharingParams() {
			return mDesktopSharingParams;
		}

		/**
		 * @return the app's answers in order, e.g. "permitRemoteControl(true)",
		 *         "reportEscalationDisabled(text)", "reportEscalationError(2)", "pushItemCompleted()".
		 */
		public synchronized List<String> getAnswers() {
			return new ArrayList<String>(mAnswers);
		}

		public synchronized int getStatus() {
			return mStatus;
		}

		public synchronized boolean isDestructed() {
			return mDestructed;
		}

		/**
		 * Waits until the session reaches status or timeoutMs passes.
		 */
		public synchronized boolean awaitStatus(int status, long timeoutMs) throws InterruptedException {
			long deadline = System.currentTimeMillis() + timeoutMs;
			while (mStatus != status) {
				long rest = deadline - System.currentTimeMillis();
				if (rest <= 0) {
					return false;
				}
				wait(rest);
			}
			return true;
		}

		/**
		 * The operator hangs up: the next progress ends the open session with 812.
		 */
		public synchronized void hangUp() {
			mHangUpRequested = true;
		}

		/**
		 * The operator ends the session normally: it closes with 811, as after the app's close().
		 */
		public void finish() {
			close();
		}

		/**
		 * Calls the method named name that takes args.length arguments on peer, as the engine
		 * does, whatever its access.
		 * @return what the method returned.
		 */
		public Object call(Object peer, String name, Object... args) {
			FutureTask<Object> call = new FutureTask<Object>(() -> invoke(peer, name, args));
			synchronized (this) {
				if (mDestructed || mStatus != OruStatus.FULL_DUPLEX || Thread.currentThread() == mPoller) {
					call = null;
				} else {
					mCalls.add(call);
				}
			}
			if (call == null) {
				return invoke(peer, name, args);
			}
			try {
				return call.get(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw (Error) e.getCause();
			} catch (InterruptedException | TimeoutException e) {
				throw new IllegalStateException("the session is not polled.", e);
			}
		}

		private Object invoke(Object peer, String name, Object... args) {
			for (Class<?> type = peer.getClass(); type != null; type = type.getSuperclass()) {
				for (Method method : type.getDeclaredMethods()) {
					if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) {
						continue;
					}
					method.setAccessible(true);
					try {
						return method.invoke(peer, args);
					} catch (IllegalArgumentException e) {
						// Another overload may take these arguments.
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof RuntimeException) {
							throw (RuntimeException) cause;
						}
						if (cause instanceof Error) {
							throw (Error) cause;
						}
						throw new IllegalStateException(cause);
					}
				}
			}
			throw new IllegalArgumentException(String.format("%s has no %s taking %d arguments.",
					peer.getClass().getName(), name, args.length));
		}

		private synchronized void record(String answer) {
			mAnswers.add(answer);
		}

		private int progress() {
			mPoller = Thread.currentThread();
			Runnable call;
			while ((call = mCalls.poll()) != null) {
				call.run();
			}
			Socket socket;
			synchronized (this) {
				if (mStatus == OruStatus.INITALIZED) {
					socket = null;
				} else if (mStatus == OruStatus.FULL_DUPLEX_OK && !mClosedReported) {
					// The closed status is seen once while the session is still polled.
					mClosedReported = true;
					return 0;
				} else if (mStatus != OruStatus.FULL_DUPLEX) {
					return 1;
				} else if (mHangUpRequested) {
					return end(OruStatus.FULL_DUPLEX_NG);
				} else {
					socket = mSocket;
				}
			}
			if (socket == null) {
				return connect();
			}
			try {
				if (socket.getInputStream().read() < 0) {
					return end(OruStatus.FULL_DUPLEX_NG);
				}
			} catch (SocketTimeoutException e) {
				// The operator is still there.
			} catch (IOException e) {
				return end(OruStatus.FULL_DUPLEX_NG);
			}
			return 0;
		}

		private int connect() {
			InetSocketAddress address = new InetSocketAddress(mAddress, mPort);
			if (address.isUnresolved()) {
				return end(OruStatus.DNS_RESOLVE_NG);
			}
			Socket socket = new Socket();
			try {
				socket.connect(address, CONNECT_TIMEOUT_MS);
				socket.setSoTimeout(POLL_TIMEOUT_MS);
			} catch (IOException e) {
				closeQuietly(socket);
				return end(OruStatus.TCP_CONNECT_NG);
			}
			synchronized (this) {
				if (mStatus != OruStatus.INITALIZED) {
					closeQuietly(socket);
					return (mStatus == OruStatus.FULL_DUPLEX_OK) ? 0 : 1;
				}
				mSocket = socket;
				setStatus(OruStatus.FULL_DUPLEX);
			}
			return 0;
		}

		/**
		 * Ends the open or opening session with status, unless close() came first.
		 */
		private synchronized int end(int status) {
			if (mStatus == OruStatus.INITALIZED || mStatus == OruStatus.FULL_DUPLEX) {
				closeQuietly(mSocket);
				setStatus(status);
			}
			return 1;
		}

		private synchronized void close() {
			if (mStatus == OruStatus.INITALIZED || mStatus == OruStatus.FULL_DUPLEX) {
				closeQuietly(mSocket);
				setStatus(OruStatus.FULL_DUPLEX_OK);
			}
		}

		private void destruct() {
			synchronized (this) {
				closeQuietly(mSocket);
				mDestructed = true;
			}
			// Calls that came while the session ended are still made, as the last ones it polled.
			Runnable call;
			while ((call = mCalls.poll()) != null) {
				call.run();
			}
		}

		private void setStatus(int status) {
			mStatus = status;
			notifyAll();
		}

		private static void closeQuietly(Socket socket) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// Already gone.
				}
			}
		}
	}
}

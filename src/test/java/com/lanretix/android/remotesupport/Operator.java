package com.lanretix.android.remotesupport;

import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The operator's console for tests: a listening endpoint on this machine that the engine
 * stand-in connects to. Closing the accepted connections is the operator hanging up.
 */
public final class Operator implements Closeable {
	private final ServerSocket mConsole;
	private final List<Socket> mConnections = new CopyOnWriteArrayList<>();

	public Operator() throws IOException {
		mConsole = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accepter = new Thread(() -> {
			try {
				while (true) {
					mConnections.add(mConsole.accept());
				}
			} catch (IOException e) {
				// closed
			}
		}, "operator-console");
		accepter.setDaemon(true);
		accepter.start();
	}

	public int port() {
		return mConsole.getLocalPort();
	}

	public OperatorEndPoint endPoint() {
		return new OperatorEndPoint("localhost", port(), false, "session-" + port());
	}

	/** How many times the device has connected to this console. */
	public int connections() {
		return mConnections.size();
	}

	public void hangUp() throws IOException {
		for (Socket socket : mConnections) {
			socket.close();
		}
	}

	@Override
	public void close() throws IOException {
		mConsole.close();
		hangUp();
	}
}

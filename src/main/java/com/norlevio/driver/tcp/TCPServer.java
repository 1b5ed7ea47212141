package com.norlevio.driver.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer extends Thread implements Closeable {
	public interface ServerCallback {
		/**
		 * Called when a new client is trying to connect to the server.
		 * 
		 * @param newClient
		 *            The new client from the {@link TCPServer}.
		 * @return Whether to accept the client.<br>
		 *         Set to <code>true</code> to accept the client.
		 */
		public boolean accept(TCPClient newClient);
	}

	private ServerCallback callback = null;

	public void setCallback(ServerCallback callback) {
		this.callback = callback;
	}

	private ServerSocket server;

	public static final int ANY_AVAILABLE_PORT = 0;

	public TCPServer(int port) throws java.io.IOException {
		server = new ServerSocket(port);
	}

	public TCPServer() throws java.io.IOException {
		this(ANY_AVAILABLE_PORT);
	}

	@Override
	public synchronized void start() {
		if (!isClosed())
			super.start();
	}

	@Override
	public void run() {
		while (!isClosed())
			try {
				Socket client = server.accept();
				TCPClient newClient = new TCPClient(client);
				if (!(callback != null && callback.accept(newClient)))
					newClient.close();
			} catch (IOException e) {
			}
	}

	@Override
	public synchronized void close() {
		if (!isClosed())
			try {
				server.close();
			} catch (IOException e) {
				System.err.println("Closing server socket threw");
			}
	}

	public boolean isClosed() {
		return server.isClosed();
	}

	public int getPort() {
		return server.getLocalPort();
	}
}

/*
 * Receives datagrams from a given socket in a loop on its own thread and hands each one to the
 * callback, until the socket is closed.
 */
package com.norlevio.driver.udp;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ReceiveThread extends Thread implements Closeable {
	private final DatagramSocket socket;
	private final DatagramPacket packet;

	private MessageCallback callback;

	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

	public ReceiveThread(DatagramSocket socketToUse, int segmentSize) {
		this.socket = socketToUse;
		// Each receive reuses this one packet, so the callback must copy the data out before
		// returning.
		this.packet = new DatagramPacket(new byte[segmentSize], segmentSize);
	}

	@Override
	public void run() {
		while (!isClosed()) {
			try {
				socket.receive(packet);
				if (callback != null)
					callback.messageReceived(packet);
			} catch (IOException e) {
			}
		}
	}

	@Override
	public synchronized void start() {
		if (!isClosed())
			super.start();
	}

	@Override
	public void close() {
		// Closing the socket ends the loop in run, which checks isClosed after each receive.
		socket.close();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}
}

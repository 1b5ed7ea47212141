/*
 * Sends exactly one datagram on a thread of its own. The socket is either the caller's or a shared
 * socket created on first use with broadcast enabled. The static send helpers build a thread,
 * start it and return it, so callers can join it if they need to wait. Send errors are caught and
 * dropped inside run.
 */
package com.norlevio.driver.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class SendThread extends Thread {
	private final DatagramSocket socket;
	private final DatagramPacket packet;

	public SendThread(byte[] data, InetAddress address, int port)
			throws SocketException {
		// The packet goes out on the shared socket, whose local port was chosen by the system.
		this(getGeneralSocket(), new DatagramPacket(data, data.length, address, port));
	}

	public SendThread(DatagramSocket socket, byte[] data, InetAddress address,
			int port) {
		this(socket, new DatagramPacket(data, data.length, address, port));
	}

	public SendThread(DatagramPacket packet) throws SocketException {
		this(getGeneralSocket(), packet);
	}

	public SendThread(DatagramSocket socket, DatagramPacket packet) {
		this.socket = socket;
		this.packet = packet;
	}

	@Override
	public void run() {
		try {
			socket.send(packet);
		} catch (IOException e) {
		}
	}

	public static SendThread send(byte[] data, InetAddress address, int port)
			throws SocketException {
		SendThread result = new SendThread(new DatagramPacket(data, data.length, address, port));
		result.start();
		return result;
	}

	public static SendThread send(DatagramSocket socket, byte[] data,
			InetAddress address, int port) {
		SendThread result = new SendThread(socket, new DatagramPacket(data, data.length, address, port));
		result.start();
		return result;
	}

	/**
	 * AbstractUDPDriver.send uses this form, so datagrams leave from the driver's own bound socket
	 * and carry its local port as the source.
	 */
	public static SendThread send(DatagramSocket socket, DatagramPacket packet) {
		SendThread result = new SendThread(socket, packet);
		result.start();
		return result;
	}

	public static SendThread send(DatagramPacket packet)
			throws SocketException {
		SendThread result = new SendThread(packet);
		result.start();
		return result;
	}

	private static DatagramSocket generalSocket = null;

	/**
	 * Synchronized so that concurrent first calls create only one socket. Broadcast is turned on
	 * once, when the socket is created.
	 */
	private static synchronized DatagramSocket getGeneralSocket() throws SocketException {
		if (generalSocket == null) {
			generalSocket = new DatagramSocket();
			generalSocket.setBroadcast(true);
		}
		return generalSocket;
	}
}

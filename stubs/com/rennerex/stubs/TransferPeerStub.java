package com.rennerex.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a second tablet running TSC's settings transfer (com.rennerex.tsc.transfer), from its own
 * loopback address (e.g. 127.0.0.2). As a receiver it announces "CerRGBTransfer" and its TCP port
 * (big-endian int) once a second to a broadcast address at the transfer's UDP port, and takes one file:
 * an 8-byte little-endian length, then the bytes up to the end of the connection. As a sender it connects
 * to a receiver's TCP port and sends a file the same way. It cannot listen on a UDP port the app holds.
 */
public class TransferPeerStub implements Closeable {
	private final InetAddress address;
	private final List<Closeable> sockets = new ArrayList<Closeable>();
	private volatile long announcedLength = -1;
	private volatile byte[] received;

	public TransferPeerStub(String address) throws IOException {
		this.address = InetAddress.getByName(address);
	}

	/** Receiver part: announces itself to broadcast:udpPort every second and takes one file over TCP. */
	public void startReceiver(InetAddress broadcast, int udpPort) throws IOException {
		final ServerSocket server = new ServerSocket(0, 1, address);
		final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, 0));
		sockets.add(server);
		sockets.add(udp);
		udp.setBroadcast(true);
		byte[] header = "CerRGBTransfer".getBytes("US-ASCII");
		byte[] announce = ByteBuffer.allocate(header.length + 4).put(header).putInt(server.getLocalPort()).array();
		final DatagramPacket packet = new DatagramPacket(announce, announce.length, broadcast, udpPort);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!udp.isClosed()) {
						udp.send(packet);
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					// closed
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] length = new byte[8];
					in.readFully(length);
					announcedLength = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getLong();
					received = in.readAllBytes();
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	/** The length the sender announced, -1 before it came. */
	public long getAnnouncedLength() {
		return announcedLength;
	}

	/** The bytes that followed the length up to the end of the connection, null before it ended. */
	public byte[] getReceived() {
		return received;
	}

	/** Sender part: connects from this peer's address to a receiver's TCP port. */
	public Socket connect(InetAddress receiver, int port) throws IOException {
		Socket socket = new Socket(receiver, port, address, 0);
		sockets.add(socket);
		return socket;
	}

	/** Sends a file on a connection: its length as 8 bytes little-endian, then the bytes. */
	public static void send(Socket socket, byte[] file) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(file.length).array());
		out.write(file);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		for (Closeable socket : sockets) {
			socket.close();
		}
	}
}

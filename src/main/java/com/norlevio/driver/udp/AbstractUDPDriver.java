package com.norlevio.driver.udp;

import android.annotation.TargetApi;

import com.norlevio.general.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

abstract class AbstractUDPDriver<SocketType extends DatagramSocket> implements
		Closeable {
	/** The default value used as a buffer size. */
	public static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * @see #AbstractUDPDriver(int)
	 */
	public static final int ANY_AVAILABLE_PORT = 0;

	private final int receivePort;
	private final DatagramPacket receivePacket;

	private final Runnable run = new Runnable() {
		@Override
		public void run() {
			while (!isClosed()) {
				try {
					socket.receive(receivePacket);
					if (selfAddress != null) {
						if (Arrays.equals(selfAddress, receivePacket
								.getAddress().getAddress()))
							continue;
					}
					onMessageReceived(receivePacket);
				} catch (IOException e) {
				}
			}
		}
	};

	private MessageCallback callback;

	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

	/**
	 * Creates a new driver.<br>
	 * The {@link DatagramSocket} instance is created when this method is called,
	 * the port is initializated to {@value #ANY_AVAILABLE_PORT} and the buffer
	 * size to {@value #DEFAULT_BUFFER_SIZE}.
	 * 
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver() throws IOException {
		this(null, null, ANY_AVAILABLE_PORT, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a new driver.<br>
	 * The {@link DatagramSocket} instance is created when this method is called
	 * and the buffer size is initializated to {@value #DEFAULT_BUFFER_SIZE}.
	 * 
	 * @param localPort
	 *            The port to bind to.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver()
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver(int localPort) throws IOException {
		this(null, null, localPort, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a new driver.<br>
	 * The {@link DatagramSocket} instance is created when this method is called.
	 * 
	 * @param localPort
	 *            The port to bind to.
	 * @param bufferSize
	 *            The size of the buffer used to receive data.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver()
	 */
	public AbstractUDPDriver(int localPort, int bufferSize) throws IOException {
		this(null, null, localPort, bufferSize);
	}

	/**
	 * @param ipAddress
	 *            Converted to byte via {@link Utils#intToByteArray_BigEndian(int)}.
	 * @param netmask
	 *            The netmask to use for the local ip address (for
	 *            {@link #getBroadcastAddress(int, int)}).
	 * @param localPort
	 *            The port to bind to.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(byte[], int, int)
	 * @see #AbstractUDPDriver(byte[], int, int, int)
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver()
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver(int ipAddress, int netmask, int localPort)
			throws IOException {
		this(Utils.intToByteArray_BigEndian(ipAddress), Integer.valueOf(netmask), localPort, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * @param ipAddress
	 *            Converted to byte via {@link Utils#intToByteArray_BigEndian(int)}.
	 * @param netmask
	 *            The netmask to use for the local ip address (for
	 *            {@link #getBroadcastAddress(int, int)}).
	 * @param localPort
	 *            The port to bind to.
	 * @param bufferSize
	 *            The size of the buffer used to receive data.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(byte[], int, int)
	 * @see #AbstractUDPDriver(byte[], int, int, int)
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver()
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver(int ipAddress, int netmask, int localPort,
			int bufferSize) throws IOException {
		this(Utils.intToByteArray_BigEndian(ipAddress), Integer.valueOf(netmask), localPort, bufferSize);
	}

	/**
	 * @param ipAddress
	 *            The local IP address in byte form, as transcribed to network
	 *            order, i.e. big-endian.
	 * @param netmask
	 *            The netmask to use for the local ip address (for
	 *            {@link #getBroadcastAddress(int, int)}).
	 * @param localPort
	 *            The port to bind to.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(byte[], int, int, int)
	 * @see #AbstractUDPDriver(int, int, int)
	 * @see #AbstractUDPDriver(int, int, int, int)
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver()
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver(byte[] ipAddress, int netmask, int localPort)
			throws IOException {
		this(ipAddress, Integer.valueOf(netmask), localPort, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * @param ipAddress
	 *            The local IP address in byte form, as transcribed to network
	 *            order, i.e. big-endian.
	 * @param netmask
	 *            The netmask to use for the local ip address (for
	 *            {@link #getBroadcastAddress(int, int)}).
	 * @param localPort
	 *            The port to bind to.
	 * @param bufferSize
	 *            The size of the buffer used to receive data.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(byte[], int, int)
	 * @see #AbstractUDPDriver(int, int, int)
	 * @see #AbstractUDPDriver(int, int, int, int)
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver()
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver(byte[] ipAddress, int netmask, int localPort,
			int bufferSize) throws IOException {
		this(ipAddress, Integer.valueOf(netmask), localPort, bufferSize);
	}

	/**
	 * @param ipAddress
	 *            The local IP address in byte form, as transcribed to network
	 *            order, i.e. big-endian.
	 * @param netmask
	 *            The netmask to use for the local ip address (for
	 *            {@link #getBroadcastAddress(int, int)}).
	 * @param localPort
	 *            The port to bind to.
	 * @param bufferSize
	 *            The size of the buffer used to receive data.
	 * @throws IOException
	 *             When creating the socket threw.
	 * @see #AbstractUDPDriver(byte[], int, int)
	 * @see #AbstractUDPDriver(int, int, int)
	 * @see #AbstractUDPDriver(int, int, int, int)
	 * @see #AbstractUDPDriver(int)
	 * @see #AbstractUDPDriver()
	 * @see #AbstractUDPDriver(int, int)
	 */
	public AbstractUDPDriver(byte[] ipAddress, Integer netmask, int localPort,
			int bufferSize) throws IOException {
		if (ipAddress == null) {
			try {
				InetAddress adr = InetAddress.getLocalHost();
				if (adr != null) {
					byte[] buff = adr.getAddress();
					this.selfAddress = new byte[buff.length];
					System.arraycopy(buff, 0, this.selfAddress, 0, buff.length);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				this.selfAddress = null;
			}
		} else {
			this.selfAddress = new byte[ipAddress.length];
			System.arraycopy(ipAddress, 0, this.selfAddress, 0,
					ipAddress.length);
		}
		this.receivePort = localPort;
		this.netmask = netmask;
		this.receivePacket = new DatagramPacket(new byte[bufferSize],
				bufferSize);
		this.socket = createSocket(localPort);
	}

	public Thread send(String message) {
		return send(message.getBytes());
	}

	public Thread send(byte[] data) {
		return defaultSendAddress != null ? send(data, defaultSendAddress,
				defaultSendPort) : null;
	}

	public Thread send(String message, InetAddress address, int port) {
		return send(message.getBytes(), address, port);
	}

	public Thread send(byte[] data, InetAddress address, int port) {
		return send(new DatagramPacket(data, data.length, address, port));
	}

	public Thread send(DatagramPacket packet) {
		return SendThread.send(socket, packet);
	}

	/**
	 * The {@link InetAddress} used for broadcasting.
	 */
	private InetAddress broadcastAddress;

	final SocketType socket;

	private final Integer netmask;

	private InetAddress defaultSendAddress;
	private int defaultSendPort;

	private byte[] selfAddress;

	/**
	 * Sends a message via broadcast, if {@link #initBroadcast()} was
	 * previously called.<br>
	 * Sends the data via the internal {@link DatagramSocket}.
	 * 
	 * @param msg
	 *            The data to send.
	 * @param port
	 *            The destination port.
	 * @return Null, if {@link #broadcastAddress} is null and the new send
	 *         thread, if it's not.
	 */
	public Thread sendBroadcast(byte[] msg, int port) {
		return broadcastAddress != null ? send(msg, broadcastAddress, port)
				: null;
	}

	/**
	 * @see #sendBroadcast(byte[], int)
	 */
	public Thread sendBroadcast(String msg, int port) {
		return sendBroadcast(msg.getBytes(), port);
	}

	/**
	 * Initializes the class to send broadcast messages.
	 * 
	 * @return Whether the initialization succeeded.
	 */
	@TargetApi(9)
	public boolean initBroadcast() {
		if (netmask == null || selfAddress == null) {
			try {
				NetworkInterface networkInterface = NetworkInterface
						.getByInetAddress(InetAddress.getLocalHost());
				if (networkInterface != null)
					for (InterfaceAddress interfaceAddress : networkInterface
							.getInterfaceAddresses()) {
						InetAddress broadcast = interfaceAddress.getBroadcast();
						if (initBroadcast(broadcast))
							return true;
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		} else
			return initBroadcast(getBroadcastAddress(
					Utils.byteArrayToInt_BigEndian(selfAddress), netmask));
	}

	/**
	 * Initializes the class (internal {@link DatagramSocket} included)
	 * to send broadcast messages.
	 * 
	 * @param broadcastAddress
	 *            The broadcast {@link InetAddress}.
	 * @return Whether the initialization succeeded.
	 */
	public boolean initBroadcast(InetAddress broadcastAddress) {
		if (broadcastAddress != null) {
			try {
				socket.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
				return false;
			}
			this.broadcastAddress = broadcastAddress;
			return true;
		} else
			return false;
	}

	/**
	 * Starts the receive thread.
	 */
	public void start() {
		if (!isClosed())
			new Thread(run).start();
	}

	@Override
	public void close() {
		socket.close();
		onClosed();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public boolean setDefaultSendAddress(int ipAddress, int port) {
		try {
			setDefaultSendAddress(InetAddress.getByAddress(Utils
					.intToByteArray_BigEndian(ipAddress)), port);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setDefaultSendAddress(byte[] ipAddress, int port) {
		try {
			setDefaultSendAddress(InetAddress.getByAddress(ipAddress), port);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setDefaultSendAddress(String nameOrIP, int port) {
		try {
			setDefaultSendAddress(InetAddress.getByName(nameOrIP), port);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setDefaultSendAddress(InetAddress address, int port) {
		defaultSendAddress = address;
		defaultSendPort = port;
	}

	/**
	 * Called when the internal {@link DatagramSocket} received new data.<br>
	 * Calls the {@link MessageCallback#messageReceived(DatagramPacket)} method
	 * of the internal callback ({@link #callback}), if not null.
	 */
	protected void onMessageReceived(DatagramPacket packet) {
		if (callback != null)
			callback.messageReceived(packet);
	}

	/**
	 * Called when the socket is closed.
	 */
	protected void onClosed() {
	}

	public static InetAddress getBroadcastAddress(int localAddress, int netmask) {
		int broadcast = (localAddress & netmask) | ~netmask;
		byte[] quads = Utils
				.intToByteArray_BigEndian(broadcast);
		InetAddress result = null;
		try {
			result = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * @return The port used for receiving data.
	 */
	public int getReceivePort() {
		return receivePort;
	}

	/**
	 * Creates the {@link DatagramSocket} used to send and receive the UDP
	 * packets.
	 * 
	 * @param port
	 *            The port to bind to.
	 * @return The created {@link DatagramSocket}.
	 * @throws IOException
	 *             If creating the socket threw.
	 */
	protected abstract SocketType createSocket(int port) throws IOException;

	public static Thread sendData(byte[] data, InetAddress address, int port)
			throws SocketException {
		return SendThread.send(data, address, port);
	}
}

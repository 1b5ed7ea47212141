/*
 * Runs the shared UDP driver on a MulticastSocket and adds joining and leaving multicast groups.
 * Each constructor passes its arguments to the matching base constructor, which builds the socket
 * through createSocket. Receiving, sending and broadcast setup all come from the base class.
 */
package com.norlevio.driver.udp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class MulticastUDPDriver extends AbstractUDPDriver<MulticastSocket> {
	/**
	 * The implicit super() uses the base no-argument constructor: any free port, a 1024-byte
	 * receive buffer, and a self address taken from the local host lookup.
	 */
	public MulticastUDPDriver() throws IOException {
	}

	public MulticastUDPDriver(int localPort) throws IOException {
		super(localPort);
	}

	public MulticastUDPDriver(int localPort, int bufferSize) throws IOException {
		super(localPort, bufferSize);
	}

	public MulticastUDPDriver(int ipAddress, int netmask, int localPort)
			throws IOException {
		super(ipAddress, netmask, localPort);
	}

	public MulticastUDPDriver(int ipAddress, int netmask, int localPort,
			int bufferSize) throws IOException {
		super(ipAddress, netmask, localPort, bufferSize);
	}

	public MulticastUDPDriver(byte[] ipAddress, int netmask, int localPort)
			throws IOException {
		super(ipAddress, netmask, localPort);
	}

	public MulticastUDPDriver(byte[] ipAddress, int netmask, int localPort,
			int bufferSize) throws IOException {
		super(ipAddress, netmask, localPort, bufferSize);
	}

	/**
	 * A null netmask is allowed here and makes initBroadcast scan the local host's interface for a
	 * broadcast address instead of computing one.
	 */
	public MulticastUDPDriver(byte[] ipAddress, Integer netmask, int localPort,
			int bufferSize) throws IOException {
		super(ipAddress, netmask, localPort, bufferSize);
	}

	@Override
	protected final MulticastSocket createSocket(int port) throws IOException {
		// Called from the base constructor before this class's fields are set, so it may use only
		// its argument. Being final keeps subclasses from replacing the socket type.
		return new MulticastSocket(port);
	}

	/**
	 * @see MulticastSocket#joinGroup(InetAddress)
	 */
	public void joinMulticastGroup(InetAddress inetAddress) throws IOException {
		// The base field is typed as MulticastSocket through the type parameter, so the group
		// calls need no cast. Joining changes which datagrams the receive loop sees.
		socket.joinGroup(inetAddress);
	}

	/**
	 * @see MulticastSocket#joinGroup(SocketAddress, NetworkInterface)
	 */
	public void joinMulticastGroup(SocketAddress groupAddress,
			NetworkInterface netInterface) throws IOException {
		socket.joinGroup(groupAddress, netInterface);
	}

	/**
	 * @see MulticastSocket#leaveGroup(InetAddress)
	 */
	public void leaveMulticastGroup(InetAddress inetAddress) throws IOException {
		socket.leaveGroup(inetAddress);
	}

	/**
	 * @see MulticastSocket#leaveGroup(SocketAddress, NetworkInterface)
	 */
	public void leaveMulticastGroup(SocketAddress groupAddress,
			NetworkInterface netInterface) throws IOException {
		socket.leaveGroup(groupAddress, netInterface);
	}
}

/*
 * Runs the shared UDP driver on a plain DatagramSocket. Each constructor passes its arguments to
 * the matching base constructor, and createSocket gives the socket that the base uses to send and
 * receive.
 */
package com.norlevio.driver.udp;

import java.io.IOException;
import java.net.DatagramSocket;

public class UDPDriver extends AbstractUDPDriver<DatagramSocket> {
	/**
	 * The implicit super() binds any free port with the default buffer size and takes the self
	 * address from the local host lookup.
	 */
	public UDPDriver() throws IOException {
	}

	public UDPDriver(byte[] ipAddress, int netmask, int localPort, int bufferSize)
			throws IOException {
		super(ipAddress, netmask, localPort, bufferSize);
	}

	public UDPDriver(byte[] ipAddress, int netmask, int localPort)
			throws IOException {
		super(ipAddress, netmask, localPort);
	}

	public UDPDriver(byte[] ipAddress, Integer netmask, int localPort, int bufferSize)
			throws IOException {
		super(ipAddress, netmask, localPort, bufferSize);
	}

	public UDPDriver(int ipAddress, int netmask, int localPort, int bufferSize)
			throws IOException {
		super(ipAddress, netmask, localPort, bufferSize);
	}

	public UDPDriver(int ipAddress, int netmask, int localPort)
			throws IOException {
		super(ipAddress, netmask, localPort);
	}

	public UDPDriver(int localPort, int bufferSize) throws IOException {
		super(localPort, bufferSize);
	}

	public UDPDriver(int localPort) throws IOException {
		super(localPort);
	}

	@Override
	protected final DatagramSocket createSocket(int port) throws IOException {
		// This runs during base construction. Port 0 lets the system choose the port, which
		// getLocalPort reports afterwards.
		return new DatagramSocket(port);
	}
}

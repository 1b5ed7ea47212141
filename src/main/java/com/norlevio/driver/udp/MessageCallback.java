package com.norlevio.driver.udp;

import java.net.DatagramPacket;

public interface MessageCallback {
	/**
	 * Called on new packets.
	 * 
	 * @param packet
	 *            The received packet.
	 */
	public void messageReceived(DatagramPacket packet);
}

package com.rennerex.library.udp;

import java.net.DatagramPacket;

/**
 * Device callback that additionally receives packets of unknown type.
 */
public interface UserAppCallback extends Device.DeviceCallback
{
	/**
	 * Called when a packet of unknown type arrives.
	 * 
	 * @param dev the device the packet belongs to
	 * @param packet the received packet
	 */
	public void onUnknownPacketArrived(Device dev,
			DatagramPacket packet);
}

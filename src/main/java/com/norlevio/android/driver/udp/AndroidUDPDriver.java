/*
 * Creates a UDPDriver from the Wi-Fi DHCP address and netmask, and computes the broadcast address
 * for a given DhcpInfo. The public constructors get the WifiManager, and the private ones read its
 * DhcpInfo and swap the byte order before the superclass call.
 */
package com.norlevio.android.driver.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.norlevio.driver.udp.UDPDriver;

import java.io.IOException;
import java.net.InetAddress;

public class AndroidUDPDriver extends UDPDriver {

	public AndroidUDPDriver(Context context) throws IOException{
		this((WifiManager) context.getSystemService(Context.WIFI_SERVICE), ANY_AVAILABLE_PORT, DEFAULT_BUFFER_SIZE);
	}
	
	public AndroidUDPDriver(Context context, int receivePort) throws IOException{
		this((WifiManager) context.getSystemService(Context.WIFI_SERVICE), receivePort, DEFAULT_BUFFER_SIZE);
	}
	
	public AndroidUDPDriver(Context context, int receivePort, int bufferSize) throws IOException{
		this((WifiManager) context.getSystemService(Context.WIFI_SERVICE), receivePort, bufferSize);
	}
	
	private AndroidUDPDriver(WifiManager manager, int receivePort, int bufferSize) throws IOException{
		this(manager.getDhcpInfo(), receivePort, bufferSize);
	}

	private AndroidUDPDriver(DhcpInfo info, int receivePort, int bufferSize) throws IOException {
		super(Integer.reverseBytes(info.ipAddress), Integer.reverseBytes(info.netmask), receivePort, bufferSize);
	}

	/**
	 * Applies the same swap, so callers can pass DhcpInfo straight from WifiManager.
	 */
	public static InetAddress getBroadcastAddress(DhcpInfo info){
		return UDPDriver.getBroadcastAddress(Integer.reverseBytes(info.ipAddress), Integer.reverseBytes(info.netmask));
	}
}

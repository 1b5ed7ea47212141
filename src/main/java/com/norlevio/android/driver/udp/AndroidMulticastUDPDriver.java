/*
 * Builds a MulticastUDPDriver from the current Wi-Fi DHCP settings and ties a Wi-Fi multicast lock
 * to group membership. The public constructors get the WifiManager, and the private ones read its
 * DhcpInfo and create the lock before the superclass call. Each join acquires the lock after the
 * superclass joins, and each leave releases it after the superclass leaves. Because the lock
 * counts references, it stays held while any group joined here remains.
 */
package com.norlevio.android.driver.udp;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.norlevio.driver.udp.MulticastUDPDriver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;

@TargetApi(4)
public class AndroidMulticastUDPDriver extends MulticastUDPDriver{

	/**
	 * Tag passed to createMulticastLock to identify this lock.
	 */
	protected static final String MULTICAST_LOCK_TAG = "wyvern_udp_multicast_lock";
	private  WifiManager.MulticastLock lock;
	
	public AndroidMulticastUDPDriver(Context context) throws IOException{
		this((WifiManager) context.getSystemService(Context.WIFI_SERVICE), ANY_AVAILABLE_PORT, DEFAULT_BUFFER_SIZE);
	}
	
	public AndroidMulticastUDPDriver(Context context, int receivePort) throws IOException{
		this((WifiManager) context.getSystemService(Context.WIFI_SERVICE), receivePort, DEFAULT_BUFFER_SIZE);
	}
	
	public AndroidMulticastUDPDriver(Context context, int receivePort, int bufferSize) throws IOException{
		this((WifiManager) context.getSystemService(Context.WIFI_SERVICE), receivePort, bufferSize);
	}
	
	private AndroidMulticastUDPDriver(WifiManager manager, int receivePort, int bufferSize) throws IOException{
		this(manager.getDhcpInfo(), receivePort, bufferSize, manager.createMulticastLock(MULTICAST_LOCK_TAG));
	}

	private AndroidMulticastUDPDriver(DhcpInfo info, int receivePort, int bufferSize, WifiManager.MulticastLock lock) throws IOException {
		super(Integer.reverseBytes(info.ipAddress), Integer.reverseBytes(info.netmask), receivePort, bufferSize);
		this.lock = lock;
		// Counting makes each acquire need its own release, so the lock drops only after the last
		// leave.
		lock.setReferenceCounted(true);
	}

	@Override
	public void joinMulticastGroup(InetAddress address) throws IOException {
		super.joinMulticastGroup(address);
		// Acquiring after the join means a join that throws never takes the lock, which keeps the
		// count balanced.
		lock.acquire();
	}

	@Override
	public void joinMulticastGroup(SocketAddress address, NetworkInterface iface) throws IOException {
		super.joinMulticastGroup(address, iface);
		lock.acquire();
	}

	@Override
	public void leaveMulticastGroup(InetAddress address) throws IOException {
		super.leaveMulticastGroup(address);
		// Releasing after the leave means a leave that throws keeps the lock held.
		lock.release();
	}

	@Override
	public void leaveMulticastGroup(SocketAddress address, NetworkInterface iface) throws IOException {
		super.leaveMulticastGroup(address, iface);
		lock.release();
	}

	@Override
	public void close() {
		super.close();
		// With counting switched off, a single release drops the lock however many joins are still
		// counted.
		lock.setReferenceCounted(false);
		lock.release();
	}
}

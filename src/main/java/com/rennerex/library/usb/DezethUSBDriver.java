/*
 * Keeps one holder per matching attached device, fans each DMX frame out to all of them, routes
 * permission results and detach events to the right holder, and reports connected while any holder
 * is.
 */
package com.rennerex.library.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norlevio.android.driver.usb.host.DeviceHolder;
import com.norlevio.android.driver.usb.host.USBDeviceDriver;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.util.ArrayList;

public class DezethUSBDriver extends USBDeviceDriver implements Connectable {
	
	private ArrayList<DezethDeviceHolder> devices = new ArrayList<DezethDeviceHolder>();
	private ConnectionCallback callback;
	
	
	
	public DezethUSBDriver(Context context, ConnectionCallback callback) {
		super(context);
		// Rejected here because every holder's sender thread calls the callback unconditionally.
		if (callback == null)
			throw new IllegalArgumentException("callback == null");
		this.callback = callback;
	}
	
	public void sendDMX(byte[] dmx) {
		for (DezethDeviceHolder holder : devices)
			holder.setDmx(dmx);
	}
	
	@Override
	protected void attached(UsbDevice device) {
		// Only devices with these ids and exactly one interface with two endpoints get a holder,
		// matching what the holder's init looks for.
		if (device.getVendorId() == 1240 && device.getProductId() == 65425 && device.getInterfaceCount() == 1 && device.getInterface(0).getEndpointCount() == 2) {
			DezethDeviceHolder holder = new DezethDeviceHolder(getManager(), device, callback);
			devices.add(holder);
			holder.start(getContext());
		}
	}
	
	@Override
	protected void detached(UsbDevice device) {
		// Only the first holder for the device is closed and removed.
		for (int i = 0; i < devices.size(); i++) {
			DezethDeviceHolder holder = devices.get(i);
			if (holder.deviceEquals(device)) {
				holder.close();
				devices.remove(i);
				break;
			}
		}
	}
	
	@Override
	protected void permissionGranted(UsbDevice device, boolean granted) {
		for (int i = 0; i < devices.size(); i++) {
			DezethDeviceHolder dezethDeviceHolder = devices.get(i);
			if (dezethDeviceHolder.deviceEquals(device)) {
				dezethDeviceHolder.setPermission(granted);
				break;
			}
		}
	}
	
	@Override
	public void close() {
		super.close();
		for (DeviceHolder device : devices)
			device.close();
		
	}
	
	@Override
	public ConnectionState getConnectionState() {
		// One connected holder is enough; with no holders the result is DISCONNECTED.
		for (DezethDeviceHolder holder : devices)
			if (holder.getConnectionState() == ConnectionState.CONNECTED) return ConnectionState.CONNECTED;
		return ConnectionState.DISCONNECTED;
	}
}

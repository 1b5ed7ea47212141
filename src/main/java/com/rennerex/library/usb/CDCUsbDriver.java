/*
 * Keeps one CDCDeviceHolder for each attached USB device that matches a fixed vendor and product
 * id and reports the communications device class, and all holders share the required callback. A
 * detach closes and drops the matching holder, and permission results go to it. sendDMX passes
 * data to every holder, and the driver counts as connected when any holder is.
 */
package com.rennerex.library.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.norlevio.android.driver.usb.host.DeviceHolder;
import com.norlevio.android.driver.usb.host.USBDeviceDriver;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.util.ArrayList;

public class CDCUsbDriver extends USBDeviceDriver implements Connectable {
    
    private ArrayList<CDCDeviceHolder> devices = new ArrayList<CDCDeviceHolder>();
    
    private ConnectionCallback callback;

    public CDCUsbDriver(Context context, ConnectionCallback callback) {
        super(context);

        if(callback == null)
	    throw new IllegalArgumentException("callback == null");
        this.callback = callback;
    }
    
    
    
    public void sendDMX(byte[] dmx){
	for(CDCDeviceHolder holder : devices)
	    holder.setDmx(dmx);
    }
    
    @Override
    protected void attached(UsbDevice device) {
	if (device.getVendorId() == 1240 && device.getProductId() == 64099 &&
	    device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
            CDCDeviceHolder holder = new CDCDeviceHolder(getManager(), device, callback);
            // The holder is listed before start, so later permission results and detach events for
            // this device can find it.
            devices.add(holder);
            holder.start(getContext());
	}
    }

    @Override
    protected void detached(UsbDevice device) {
        // Only the first matching holder is closed and removed, because the loop stops right after
        // the removal.
        for (int i = 0; i < devices.size(); i++) {

            CDCDeviceHolder holder = devices.get(i);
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
            CDCDeviceHolder holder = devices.get(i);
            if (holder.deviceEquals(device)) {
                holder.setPermission(granted);
                break;
            }
        }
    }
    
    @Override
    public void close(){
	super.close();
	for(DeviceHolder device : devices)
	    device.close();
    }
    
    /**
     * Only a CONNECTED holder counts, and with no holders the result is DISCONNECTED.
     */
    @Override
    public ConnectionState getConnectionState() {
	for(CDCDeviceHolder holder : devices){
	    if(holder.getConnectionState() == ConnectionState.CONNECTED){
		return ConnectionState.CONNECTED;
	    }
	}
	return ConnectionState.DISCONNECTED;
    }

}

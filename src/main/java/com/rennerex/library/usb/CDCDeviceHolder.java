/*
 * Streams channel data to the bulk OUT endpoint of a USB CDC data interface. setDmx stores up to
 * 512 bytes under the holder's lock. A worker thread started by init copies those bytes into a
 * framed buffer at each frame start and sends the frame in 64-byte bulk transfers, again and
 * again, until it is closed or a transfer fails. The callback hears CONNECTED from the worker when
 * it starts, and DISCONNECTED on a failed transfer or on destroy.
 */
package com.rennerex.library.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norlevio.android.driver.usb.host.DeviceHolder;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.io.Closeable;

public class CDCDeviceHolder extends DeviceHolder implements Connectable {
    
    
    private CdcCommThread thread;
    private UsbEndpoint out;
    private ConnectionState state;
    
    private ConnectionCallback callback;
    
    private final byte[] tempdmx;
    private final byte[] dmx;

    public void setCallback(ConnectionCallback callback){
	this.callback = callback;
    }
    
    public CDCDeviceHolder(UsbManager manager, UsbDevice device, ConnectionCallback callback){
	super(manager, device);

	state = ConnectionState.DISCONNECTED;
	
	tempdmx = new byte[512]; 
	// The frame holds five header bytes, then 512 channel bytes at offset 5, then one trailing
	// byte: 518 bytes in all, the last at index 517.
	dmx = new byte[tempdmx.length + 5 + 1];
	
	dmx[0] = '~';
	dmx[1] = 6;
	dmx[2] = 1;
	dmx[3] = 2;
	dmx[4] = 0;
	dmx[517] = (byte)0xe7;
	
	this.callback = callback;
    }

    @Override
    protected void init() {
	if(thread != null)
	    thread.close();

	for (int i = 0; i < getInterfaceCount(); i++) {
	    UsbInterface intf = getInterface(i);
	    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
		for (int j = 0; j < intf.getEndpointCount(); j++) {
		    UsbEndpoint e = intf.getEndpoint(j);
		    if (e.getDirection() == UsbConstants.USB_DIR_OUT) {

			out = e; // There should only be one output endpoint

			if (!claim(intf)) {
			    return;
			}

			thread = new CdcCommThread();
			thread.start();
		    }
		}
	    }
	}
    }

    @Override
    protected void destroy() {
	if (thread != null) {
	    thread.close();
	    thread = null;
	}
	setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public ConnectionState getConnectionState() {
	return state;
    }
    
    /**
     * Copies at most 512 bytes, and a shorter array overwrites only the leading channels, so the
     * rest keep earlier values. It shares the holder lock with consumeTempDmx, so a frame never
     * holds part of one call's data.
     */
    public synchronized void setDmx(byte[] dmx){
	System.arraycopy(dmx, 0, tempdmx, 0, Math.min(dmx.length, tempdmx.length));
    }
    
    private synchronized void consumeTempDmx(){
	 System.arraycopy(tempdmx, 0, dmx, 5,  tempdmx.length);
    }
    
    private final void setState(ConnectionState state){
	this.state = state;
	if(callback != null)
	    callback.connectionChanged(this, state);
    }
    
    private class CdcCommThread extends Thread implements Closeable {

        private volatile boolean running = false;
        public CdcCommThread() {}
        
        @Override
        public synchronized void start() {
	    running = true;
            super.start();
        }
        
        @Override
        public void run() {
	    setState(ConnectionState.CONNECTED);
	    
            byte[] packet = new byte[64];
	    // Starting at the end forces a refresh from tempdmx before the first transfer.
	    int pointer = dmx.length;
	    while(running){
		if(pointer >= dmx.length){
		    consumeTempDmx();
		    pointer = 0;
		}
		
		// A 518-byte frame in 64-byte packets goes out as eight full packets and one of 6 bytes,
		// when each transfer sends all it is given.
		int len = Math.min(dmx.length - pointer, packet.length);
		System.arraycopy(dmx, pointer, packet, 0, len);
		int result = bulkTransfer(out, packet, len, 500);
		if(result < 0){
		    setState(ConnectionState.DISCONNECTED);
		    break;
		}
		// Advances by the bytes actually sent, so after a short transfer the next packet starts
		// with what was left.
		pointer += result;
	    }
        }

        @Override
        public void close() {
            // The loop ends once the pending transfer returns, and that transfer's timeout is 500
            // ms.
            running = false;
        }
    }

}

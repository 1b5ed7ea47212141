/*
 * Drives one USB DMX interface: init claims the first interface, picks its interrupt IN and OUT
 * endpoints and starts a sender thread that runs a handshake, then streams the current frame in a
 * loop. Callers hand new frames to setDmx from any thread. The sender takes a pending frame over
 * with consumeTempDmx only after a whole frame has gone out, so a frame is never switched
 * mid-send. Connection changes go to the callback, and the loop stops once getConnection returns
 * null.
 */
package com.rennerex.library.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.norlevio.android.driver.usb.host.DeviceHolder;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;
import com.norlevio.general.Utils;

class DezethDeviceHolder extends DeviceHolder implements Connectable {
	
	private UsbEndpoint in, out;
	private InitThread thread;
	/**
	 * Frame being sent; index 0 is the start byte, forced to 0 before each send, and up to 512
	 * channel values follow.
	 */
	final private byte[] dmx = new byte[513];
	private int dmxlen = 513;
	private ConnectionCallback callback;
	private int productLevel, commLevel;
	
	public void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}
	
	public DezethDeviceHolder(UsbManager manager, UsbDevice device, ConnectionCallback callback) {
		super(manager, device);
		this.callback = callback;
	}
	
	// pending frame, taken over by the sender thread after a full frame has been sent
	private final byte[] tempdmx = new byte[dmx.length];
	private int tempdmxlen = -1;
	/**
	 * The caller's array is copied at offset 1, leaving room for the start byte, so it can hold at
	 * most 512 values; longer input makes arraycopy throw. Example: 24 channels give tempdmxlen
	 * 25.
	 */
	public synchronized void setDmx(byte[] dmx) {
		System.arraycopy(dmx, 0, tempdmx, 1, dmx.length);
		tempdmxlen = dmx.length + 1;
	}
	
	/**
	 * Resetting tempdmxlen to -1 marks the pending frame as taken, so with no new setDmx call the
	 * sender keeps resending the previous frame unchanged.
	 */
	private synchronized void consumeTempDmx() {
		if (tempdmxlen > 0) {
			System.arraycopy(tempdmx, 0, dmx, 0, dmx.length);
			dmxlen = tempdmxlen;
			tempdmxlen = -1;
		}
	}
	
	@Override
	protected void init() {
		
		UsbInterface intf = getInterface(0);
		// The thread starts only if both endpoints are found and each is an interrupt endpoint;
		// otherwise the callback is never told anything.
		if (claim(intf)) {
			for (int i = 0; i < intf.getEndpointCount(); i++ ) {
				if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					in = intf.getEndpoint(i);
					if (in.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) return;
				} else {
					out = intf.getEndpoint(i);
					if (out.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) return;
				}
			}
			
			if (in != null && out != null) {
				thread = new InitThread();
				thread.start();
			}
		}
	}
	
	@Override
	protected void destroy() {
	}
	
	public boolean isConnected() {
		return thread != null && thread.isConnected();
	}
	
	@Override
	public ConnectionState getConnectionState() {
		
		return thread != null && thread.isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
	}
	
	class InitThread extends Thread {
		
		private static final int INIT_TIMEOUT = 400;
		private static final int DMX_SEND_TIMEOUT = 50;
		private static final int MAX_TRY_COUNT = 5;
		private boolean connected = false;
		
		public void run() {
			
			// Each handshake step is a send followed by a read, and any negative result reports a
			// disconnect and ends the thread.
			byte[] packet = new byte[64];
			int result = 0;
			// drain anything left in the input buffer
			bulkTransfer(in, packet, 64, INIT_TIMEOUT);
			bulkTransfer(in, packet, 64, INIT_TIMEOUT);
			packet[0] = DUsbProtocol.CMD_GET_INFO;
			
			result = bulkTransfer(out, packet, 64, INIT_TIMEOUT);
			if (result < 0) {
				Log.wtf("DezethDeviceHolder.InitThread.run()", "usb init failed sending: " + result + " buffer: " + Utils.unsignedArrayToString(packet));
				setConnected(false);
				return;
			}
			result = bulkTransfer(in, packet, 64, INIT_TIMEOUT);
			if (result < 0) {
				Log.wtf("DezethDeviceHolder.InitThread.run()", "usb init failed receiving: " + result + " buffer: " + Utils.unsignedArrayToString(packet));
				setConnected(false);
				return;
			}
			
			// When the reply does not echo the command in byte 0, both levels keep their previous
			// values.
			if (packet[0] == DUsbProtocol.CMD_GET_INFO) {
				productLevel = packet[1];
				commLevel = productLevel - 1;
				Log.i("DezethDeviceHolder.InitThread.run()", "product: " + productLevel + " commLevel: " + commLevel);
			}
			
			packet[0] = DUsbProtocol.CMD_TX_MODE;
			packet[1] = 50;
			packet[2] = 40;
			
			
			result = bulkTransfer(out, packet, 64, INIT_TIMEOUT);
			if (result < 0) {
				Log.wtf("DezethDeviceHolder.InitThread.run()", "usb init failed sending: " + result + " buffer: " + Utils.unsignedArrayToString(packet));
				setConnected(false);
				return;
			}
			result = bulkTransfer(in, packet, 64, INIT_TIMEOUT);
			if (result < 0) {
				Log.wtf("DezethDeviceHolder.InitThread.run()", "usb init failed receiving: " + result + " buffer: " + Utils.unsignedArrayToString(packet));
				setConnected(false);
				return;
			}
			
			// ask the device for its free fifo space
			packet[0] = DUsbProtocol.CMD_WR_FIFO;
			packet[1] = 0;
			packet[2] = 1;
			
			result = bulkTransfer(out, packet, 64, INIT_TIMEOUT);
			if (result < 0) {
				Log.wtf("DezethDeviceHolder.InitThread.run()", "usb init failed sending: " + result + " buffer: " + Utils.unsignedArrayToString(packet));
				setConnected(false);
				return;
			}
			
			result = bulkTransfer(in, packet, 64, INIT_TIMEOUT);
			if (result < 0) {
				Log.wtf("DezethDeviceHolder.InitThread.run()", "usb init failed sending: " + result + " buffer: " + Utils.unsignedArrayToString(packet));
				setConnected(false);
				return;
			}
			
			// The reply carries the free FIFO space as a little-endian 16-bit value in bytes 1 and
			// 2, which bounds the first chunks.
			int free = Utils.byteArrayToShort_LowEndian(packet, 1);
			
			byte[] senddmx = new byte[dmx.length + 3];
			
			
			setConnected(true);
			
			while (getConnection() != null) {
				
				// The header fills bytes 0 to 2 and carries dmxlen, which changes only in
				// consumeTempDmx between frames, so header and copied data always agree.
				DUsbProtocol.FifoHeader(senddmx, 0, (byte) 0, 1, dmxlen);
				dmx[0] = 0;
				System.arraycopy(dmx, 0, senddmx, 3, dmxlen);
				// Example: a full 513-byte frame gives arraylen 516, sent as eight 61-byte chunks
				// plus one of 28 when free space allows.
				final int arraylen = dmxlen + 3;
				
				// send the frame in chunks limited by packet size and the device's free space
				for (int packetOffset = arraylen; getConnection() != null && packetOffset > 0; ) {
					
					// packetOffset counts bytes still unsent, so arraylen - packetOffset is where
					// the next chunk starts; 61 is the 64-byte packet minus the 3-byte command
					// header.
					int thispacketsize = packetOffset > 61 ? 61 : packetOffset;
					if (thispacketsize > free)
						thispacketsize = (byte) free;
					// A chunk that uses up the remaining free space sets flag byte 2, and the
					// sender then waits for a fresh free count. Example: free 100 sends 61,
					// leaving 39, so the next chunk is cut to 39 and flagged.
					boolean lastonfree = (free == thispacketsize);
					packet[0] = DUsbProtocol.CMD_WR_FIFO;
					packet[1] = (byte) thispacketsize;
					packet[2] = (byte) (lastonfree ? 1 : 0);
					System.arraycopy(senddmx, arraylen - packetOffset, packet, 3, thispacketsize);
					
					result = -1;
					// Each chunk gets up to MAX_TRY_COUNT attempts of DMX_SEND_TIMEOUT ms; if all
					// fail the thread reports a disconnect and ends.
					for (int i = 0; i < MAX_TRY_COUNT && result < 0; i++)
						result = bulkTransfer(out, packet, 64, DMX_SEND_TIMEOUT);
					
					if (result < 0) {
						Log.wtf("DezethDeviceHolder.InitThread.run()", "send dmx result: " + result + " connection: " + getConnection() + " nem siker\ufffdlt elk\ufffdldeni a packetet " + MAX_TRY_COUNT + "x " + result + " buffer: " + Utils.unsignedArrayToString(packet));
						setConnected(false);
						return;
					}
					
					packetOffset -= thispacketsize;
					free -= thispacketsize;
					
					// fifo is full: wait until the device reports free space again
					while (getConnection() != null && lastonfree) {
						result = bulkTransfer(in, packet, 64, 25);
						if (result < 0) {
							Log.wtf("Dezethdeviceholder", "result < 0, free answer k\ufffdr\ufffdskor " + result + " buffer: " + Utils.unsignedArrayToString(packet));
						}
						
						// A reply not starting with either FIFO command ends the thread; after a
						// timeout byte 0 still holds CMD_WR_FIFO from the last chunk, so a timeout
						// alone passes this check.
						if (packet[0] != DUsbProtocol.CMD_WR_FIFO && packet[0] != DUsbProtocol.CMD_WR_FIFO2) {
							Log.wtf("DezethDeviceHolder.InitThread.run()", "Nem j\ufffd a packet eleje!!!! " + result + " buffer: " + Utils.unsignedArrayToString(packet));
							setConnected(false);
							return;
						}
						// After a timeout the buffer still holds the last OUT chunk: no free space is known.
						free = result < 0 ? 0 : Utils.byteArrayToShort_LowEndian(packet, 1);
						
						lastonfree = free == 0;
						
						// A valid reply with space exits the wait; a timeout or zero free sends
						// another size-0, flag-1 query and reads again.
						if (result >= 0 && !lastonfree)
							continue;
						
						packet[0] = DUsbProtocol.CMD_WR_FIFO;
						packet[1] = 0;
						packet[2] = 1;
						
						result = bulkTransfer(out, packet, 64, DMX_SEND_TIMEOUT);
						if (result < 0) {
							Log.wtf("DeviceHolder.InitThread.run()", "Nem tom a free-t " + result + " buffer: " + Utils.unsignedArrayToString(packet));
						}
						
					}
					
					
				}
				consumeTempDmx();
			}
			setConnected(false);
			
		}
		
		public boolean isConnected() {
			return connected;
		}
		
		/**
		 * Calls the callback unconditionally, so it must be non-null; the reported state reads
		 * this flag through the outer thread field, which points at this thread.
		 */
		public void setConnected(boolean connected) {
			this.connected = connected;
			DezethDeviceHolder.this.callback.connectionChanged(DezethDeviceHolder.this, getConnectionState());
		}
	}
	
}

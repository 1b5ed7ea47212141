/*
 * Holds one USB accessory and the streams over its file descriptor, opening them when permission
 * is granted and closing them when permission is withdrawn. start checks permission and, if it is
 * missing, asks UsbManager to broadcast ACTION_PERMISSION_GRANTED with the answer, which
 * setPermission then takes. Subclasses hook init after a successful open and destroy around each
 * teardown. The read and write helpers report failure through a false or -1 result and the debug
 * log instead of throwing, except the no-argument read, which throws.
 */
package com.norlevio.android.driver.usb.accessory;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wyvern.debug.DebugLog;

@TargetApi(12)
public abstract class AccessoryHolder implements Closeable{

	private final UsbManager manager;
	private final UsbAccessory accessory;
	private boolean hasPermission;
	private FileInputStream is;
	private FileOutputStream os;
	private ParcelFileDescriptor descriptor;

	public AccessoryHolder(UsbManager manager, UsbAccessory accessory) {
		this.manager = manager;
		this.accessory = accessory;
		is = null;
		os = null;
		descriptor = null;
	}

	public void start(Context context) {
		// If permission already exists, setPermission opens the accessory at once.
		setPermission(manager.hasPermission(accessory));
		if (!hasPermission) {
			// The intent carries only the action; UsbManager adds the accessory and granted extras
			// to the broadcast.
			manager.requestPermission(accessory, PendingIntent.getBroadcast(context, 0,
					new Intent(USBAccessoryDriver.ACTION_PERMISSION_GRANTED), 0));
		}
	}
	
	public boolean hasPermission(){
		return this.hasPermission;
	}

	public void setPermission(boolean granted) {
		hasPermission = granted;
		DebugLog.log("AccessoryHolder setPermission: " + granted);
		if (hasPermission) {
			// A grant while already open first closes the old descriptor and streams, then calls
			// destroy, before reopening.
			if (descriptor != null) {
				AccessoryHolder.destroyConnection(descriptor, is, os);
				destroy();
			}

			// openAccessory returns null on failure, which leaves both streams null so writes
			// return false.
			descriptor = manager.openAccessory(accessory);
			if (descriptor != null) {
				DebugLog.log("Accessory opened");
				FileDescriptor fd = descriptor.getFileDescriptor();
				is = new FileInputStream(fd);
				os = new FileOutputStream(fd);
				// init runs only once both streams exist, so subclasses can read and write inside
				// it.
				init();
			} else {
				DebugLog.log("Accessory couldnt be opened");
				is = null;
				os = null;
			}
		} else {
			// On revoke, destroy runs while the streams are still open, then every field is
			// cleared, so later reads and writes fail quietly.
			if (descriptor != null) {
				destroy();
				AccessoryHolder.destroyConnection(descriptor, is, os);
				descriptor = null;
				is = null;
				os = null;
			}
		}
	}

	protected abstract void init();

	protected abstract void destroy();

	/**
	 * Each close is tried separately so that one failure does not skip the rest; both streams
	 * share the descriptor's file descriptor.
	 */
	private static void destroyConnection(ParcelFileDescriptor descriptor, InputStream is,
			OutputStream os) {
		try {
			descriptor.close();
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.log(e);
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.log(e);
		}
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.log(e);
		}
		DebugLog.log("AccessoryHolder destroyConnection ");
	}

	public boolean write(byte[] b) {
		return write(b, 0, b.length);
	}

	public boolean write(byte[] b, int off, int len) {
		boolean res = false;
		// A missing stream is logged as an exception object but not thrown, and the call returns
		// false.
		if (os == null) {
			DebugLog.log(new RuntimeException("AccessoryHolder outputstream is null"));
		} else {
			
			try {
				os.write(b, off, len);
				res = true;
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.log(e);
			}
		}
		return res;
	}

	public boolean write(int b){
		boolean res = false;
		if (os == null) {
			DebugLog.log(new RuntimeException("AccessoryHolder outputstream is null"));
		} else {
			
			try {
				os.write(b);
				res = true;
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.log(e);
			}
		}
		return res;
	}
	
	/**
	 * Unlike the other reads, this one throws for a closed holder and for stream errors, and
	 * returns -1 at end of stream.
	 */
	public int read() throws IOException{
		if (is == null){
			throw new IOException("is == null");
		}
		return is.read();
	}
	
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int len){
		// -1 stands for both end of stream and any failure, so callers cannot tell them apart.
		int res = -1;
		if (is == null) {
			DebugLog.log(new RuntimeException("AccessoryHolder inputstream is null"));
		} else {
			try {
				res = is.read(b, off, len);
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.log(e);
			}
		}
		return res;
	}
	
	public boolean accessoryEquals(UsbAccessory accessory) {
		return this.accessory.equals(accessory);
	}

	/**
	 * Sets permission to false, which closes the connection.
	 */
	@Override
	public void close() {
		setPermission(false);
	}
}

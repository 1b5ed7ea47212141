package com.rennerex.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the two USB DMX interfaces the app drives as USB host (register with
 * {@code @Config(shadows = UsbDeviceConnectionStub.class)}): a custom shadow of UsbDeviceConnection
 * that hands each bulk transfer, by endpoint direction, to the device it was opened on.
 * HostInterface (VID 0x04D8 PID 0xFF91, two interrupt endpoints) answers the handshake and the
 * FIFO free-space requests and feeds its DMX FIFO; CdcInterface (PID 0xFA63, CDC class) takes
 * the DMX frames the app writes to its bulk OUT endpoint. Each keeps the frames it receives.
 * With nothing to answer, IN transfers return -1 (a timeout) at once.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceConnectionStub extends ShadowUsbDeviceConnection {
	private static final Map<String, Device> DEVICES = new ConcurrentHashMap<String, Device>();
	private static int count;

	@RealObject
	private UsbDeviceConnection realConnection;
	private volatile boolean closed;

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
		Device device = DEVICES.get(usbDevice.getDeviceName());
		if (device == null || closed)
			return -1;
		device.transfers++;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
			return device.in(buffer, offset, length, timeout);
		return device.out(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	/** A device on the USB bus; plug() shows it to the system, unplug() removes it. */
	public abstract static class Device {
		public final UsbDevice usbDevice;
		public volatile int transfers;

		Device(int vid, int pid, int deviceClass, UsbInterface... interfaces) {
			UsbConfiguration configuration = new UsbConfiguration(1, "DMX", 0x80, 50);
			configuration.setInterfaces(interfaces);
			usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vid, pid, deviceClass, 0, 0,
					"Stand-in", "USB DMX interface", "1.0", new UsbConfiguration[] { configuration }, "1",
					false, false, false, false, false).build(new IUsbSerialReader.Stub() {
						@Override
						public String getSerial(String packageName) {
							return "1";
						}
					});
		}

		/** Attaches the device; the app sees it in the device list (or gets the attach intent). */
		public Intent plug(boolean permission) {
			DEVICES.put(usbDevice.getDeviceName(), this);
			shadowManager().addOrUpdateUsbDevice(usbDevice, permission);
			return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
		}

		/** Pulls the plug: transfers fail from now on and the system broadcasts DETACHED. */
		public void unplug() {
			DEVICES.remove(usbDevice.getDeviceName());
			shadowManager().removeUsbDevice(usbDevice);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
		}

		abstract int out(byte[] data);

		int in(byte[] buffer, int offset, int length, int timeout) {
			return -1;
		}
	}

	static ShadowUsbManager shadowManager() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
		UsbInterface usbInterface = new UsbInterface(id, 0, "DMX", interfaceClass, 0, 0);
		usbInterface.setEndpoints(endpoints);
		return usbInterface;
	}

	/**
	 * The USB host interface: OUT [03] -> IN [03, product level]; OUT [01 mode ..] -> IN [01, 1];
	 * OUT [0A n flag data..n] puts n bytes into the FIFO and, when flag is 1, IN answers
	 * [0A free(LE16)]. A pure request (n = 0) is answered once a full chunk (61 bytes) is free.
	 * While its FIFO output is stalled it answers nothing. IN reads wait at most their timeout.
	 */
	public static class HostInterface extends Device {
		public final DmxFifo fifo = new DmxFifo();
		private final ArrayDeque<byte[]> answers = new ArrayDeque<byte[]>();
		private int request = -1;

		public HostInterface(int vid, int pid, int endpointType) {
			super(vid, pid, UsbConstants.USB_CLASS_PER_INTERFACE, usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC,
					new UsbEndpoint(0x81, endpointType, 64, 1), new UsbEndpoint(0x01, endpointType, 64, 1)));
		}

		@Override
		synchronized int out(byte[] data) {
			switch (data[0]) {
			case 0x03:
				answers.add(new byte[] { 0x03, 2 });
				break;
			case 0x01:
				answers.add(new byte[] { 0x01, 1 });
				break;
			case 0x0A:
				fifo.write(data, 3, data[1]);
				if (data[2] == 1)
					request = data[1];
				break;
			}
			return data.length;
		}

		@Override
		int in(byte[] buffer, int offset, int length, int timeout) {
			byte[] answer;
			synchronized (this) {
				answer = answers.poll();
				if (answer == null && (request < 0 || fifo.stalled() || request == 0 && !fifo.awaitFree(61, timeout)))
					return -1;
				if (answer == null) {
					int free = fifo.free();
					answer = new byte[] { 0x0A, (byte) free, (byte) (free >> 8) };
					request = -1;
				}
			}
			System.arraycopy(answer, 0, buffer, offset, answer.length);
			return answer.length;
		}
	}

	/**
	 * The CDC interface: its CDC data interface's bulk OUT endpoint takes the byte stream of frames
	 * 7E 06 len(LE16) data E7 (label 6 = DMX output, data = start code + channels) at the DMX line
	 * rate, and keeps each frame's data.
	 */
	public static class CdcInterface extends Device {
		public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
		private final byte[] frame = new byte[4 + 1024 + 1];
		private int frameLength;

		public CdcInterface(int vid, int pid, int deviceClass) {
			super(vid, pid, deviceClass,
					usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1)),
					usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
							new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
		}

		@Override
		int out(byte[] data) {
			LockSupport.parkNanos(data.length * DmxFifo.SLOT_NANOS);
			for (byte b : data) {
				if (frameLength == 0 && b != 0x7E)
					continue;
				frame[frameLength++] = b;
				int dataLength = frameLength >= 4 ? (frame[2] & 0xFF | (frame[3] & 0xFF) << 8) : -1;
				if (dataLength > 1024) {
					frameLength = 0;
				} else if (frameLength == 4 + dataLength + 1) {
					if (frame[1] == 6 && b == (byte) 0xE7)
						frames.add(Arrays.copyOfRange(frame, 4, 4 + dataLength));
					frameLength = 0;
				}
			}
			return data.length;
		}
	}
}

package com.rennerex.stubs;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB accessory DMX interface ("DMX/RDM USB INTERFACE", product id 0x6F), reached
 * through UsbManagerStub.openAccessory as one end of a UNIX-domain socket. It powers up in its
 * bootloader (with an application ready). After the 8 link-setup bytes it reads frames
 * 'D' 'U' len payload[len] 'X' 'Y' (other bytes, such as the FF after each FIFO frame, are skipped;
 * a frame without its 'X' 'Y' is dropped) and answers in the same framing, all answers to one read
 * in one write: [03] -> info (bootloader/application mode, versions); [01 mode..] -> [01];
 * [0A n 1 data..n] -> data into its DMX FIFO, [0A free(LE16)] (a pure request, n = 0, once a
 * 61-byte chunk is free); [04 ..] -> erases the application, [04];
 * [05 n data..n] -> appends a firmware record, [05] (a record whose n does not match is dropped);
 * the application is ready once the image is as long as its first 4 bytes (LE32) say;
 * [FA] -> starts a ready application, no answer; anything else -> [14 error]. While silent it
 * reads but answers nothing.
 */
public class DmxAccessoryStub implements Runnable {
	public static final int FIRMWARE_CODE = 0x21;
	public final UsbAccessory accessory = new UsbAccessory("DEZETH", "TSC", "USB DMX interface", "1.0", null, "1");
	public final DmxFifo fifo = new DmxFifo();
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	public volatile boolean bootloader, appok = true, silent;
	/** A faulty device: it stops answering once it has acknowledged TX mode. */
	public volatile boolean hangsInTxMode;
	/** Time from plugging in until it reads the link; what came meanwhile it answers together. */
	public volatile int bootMillis;
	public volatile int infoRequests, records, unanswered;
	private SocketChannel channel, appEnd;
	private Thread thread;

	/** Plugs the accessory in: the app finds it at start, or gets the returned attach intent. */
	public Intent plug() {
		bootloader = true;
		UsbManagerStub.accessory = this;
		UsbDeviceConnectionStub.shadowManager().setAttachedUsbAccessory(accessory);
		return new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
	}

	/** Pulls the plug: the link closes (the app reads end of stream) and the system broadcasts DETACHED. */
	public void unplug() throws Exception {
		UsbManagerStub.accessory = null;
		UsbDeviceConnectionStub.shadowManager().setAttachedUsbAccessory(null);
		if (channel != null) {
			channel.close();
			thread.join();
		}
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
	}

	ParcelFileDescriptor open() {
		try {
			Path path = Files.createTempDirectory("acc").resolve("s");
			ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			server.bind(UnixDomainSocketAddress.of(path));
			appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
			channel = server.accept();
			server.close();
			Files.delete(path);
			Files.delete(path.getParent());
			thread = new Thread(this, "DmxAccessoryStub");
			thread.start();
			return new ParcelFileDescriptor((FileDescriptor) ReflectionHelpers.getField(appEnd, "fd"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void run() {
		try {
			Thread.sleep(bootMillis);
			ByteBuffer in = ByteBuffer.allocate(8);
			while (in.hasRemaining())
				if (channel.read(in) < 0)
					return;
			in = ByteBuffer.allocate(4096);
			while (channel.read(in) >= 0) {
				in.flip();
				ByteArrayOutputStream answers = new ByteArrayOutputStream();
				while (true) {
					int p = in.position();
					while (in.remaining() >= 2 && !(in.get(p) == 'D' && in.get(p + 1) == 'U'))
						in.position(++p);
					if (in.remaining() < 3 || in.remaining() < 5 + (in.get(p + 2) & 0xFF))
						break;
					int length = in.get(p + 2) & 0xFF;
					in.position(p + 1);
					if (in.get(p + 3 + length) == 'X' && in.get(p + 4 + length) == 'Y') {
						byte[] payload = new byte[length];
						in.position(p + 3);
						in.get(payload);
						in.position(p + 5 + length);
						answer(payload, answers);
					}
				}
				in.compact();
				if (answers.size() > 0)
					channel.write(ByteBuffer.wrap(answers.toByteArray()));
			}
		} catch (IOException | InterruptedException e) {
			// unplugged
		}
	}

	private void answer(byte[] p, ByteArrayOutputStream out) {
		if (silent || p.length == 0) {
			unanswered++;
			return;
		}
		switch (p[0]) {
		case 0x03:
			infoRequests++;
			int[] boot = { 0x03, appok ? 1 : 0, bootloader ? 0 : 1, 0, 9, 0x6F, FIRMWARE_CODE, 1, 24, 5, 17, 1, 2, 24, 1, 10 };
			send(out, bootloader ? boot : concat(boot, 2, 3, 24, 6, 1));
			break;
		case 0x01:
			send(out, 0x01);
			silent = hangsInTxMode;
			break;
		case 0x0A:
			fifo.write(p, 3, p[1]);
			if (p[1] == 0)
				fifo.awaitFree(61, 1000);
			int free = fifo.free();
			send(out, 0x0A, free, free >> 8);
			break;
		case 0x04:
			firmware.reset();
			appok = false;
			send(out, 0x04);
			break;
		case 0x05:
			if (p.length < 2 || (p[1] & 0xFF) != p.length - 2)
				break;
			firmware.write(p, 2, p.length - 2);
			records++;
			byte[] image = firmware.toByteArray();
			appok = image.length >= 4 && (image[0] & 0xFF | (image[1] & 0xFF) << 8 | (image[2] & 0xFF) << 16 | image[3] << 24) == image.length;
			send(out, 0x05);
			break;
		case (byte) 0xFA:
			bootloader = !appok;
			break;
		default:
			send(out, 0x14, 0);
		}
	}

	private static int[] concat(int[] a, int... b) {
		int[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void send(ByteArrayOutputStream out, int... payload) {
		out.write('D');
		out.write('U');
		out.write(payload.length);
		for (int b : payload)
			out.write(b);
		out.write('X');
		out.write('Y');
	}
}

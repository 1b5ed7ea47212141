package com.rennerex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in for the Wi-Fi DMX interface (the "DEZETH" UDP device of specs/wifi-interface.md), so the app's
 * com.rennerex.library.udp code can run against it on this machine. Bound to 127.0.0.2:12346, it announces itself
 * to the app's port 12345 by loopback broadcast (127.255.255.255: every socket bound to that port hears it, as with
 * the device's multicast) as unconfigured, configured or software-required; stores a configuration it is sent and
 * then announces "configured"; accepts a connect (and checks each keepup) whose bytes are the RC4 encoding of its
 * password and the rndx; sends id-5 state messages every second while a client keeps up; answers reconfigure;
 * serves RDM for two devices (the second with sub-devices and personalities) that keep the values SET on them;
 * receives and acknowledges a firmware update; records the last DMX frame it gets.
 * Runs by itself: java com.rennerex.stubs.WifiInterfaceStub [unconfigured|configured|software_required] [label] [password]
 */
public class WifiInterfaceStub implements Closeable, Runnable {

	public enum Mode { UNCONFIGURED, CONFIGURED, SOFTWARE_REQUIRED }

	public static final short FIRMWARE_CODE = 0x0207;
	private static final String ADDRESS = "127.0.0.2";
	private static final int PORT = 12346, MAC = 0x0A1B2C3D, INIT_SEQ = 1000;
	private static final byte[] HEADER = "DEZETH".getBytes();
	private static final short VID = 0x1D50, PID = 0x0102;
	private static final InetSocketAddress APP = new InetSocketAddress("127.255.255.255", 12345);

	/** One RDM responder (or sub-device of one) that keeps the values SET on it. */
	public static class RdmDevice {
		final short manufacturer;
		final int id;
		final String model;
		final String[] personalities;
		final int[] footprints;
		public final RdmDevice[] subDevices;
		public volatile String label;
		public volatile int address, personality = 1;
		public volatile boolean identify;

		RdmDevice(int manufacturer, int id, String model, String label, int address, String[] personalities,
				int[] footprints, RdmDevice... subDevices) {
			this.manufacturer = (short) manufacturer;
			this.id = id;
			this.model = model;
			this.label = label;
			this.address = address;
			this.personalities = personalities;
			this.footprints = footprints;
			this.subDevices = subDevices;
		}

		void get(short pid, ByteBuffer in, ByteBuffer out) {
			switch (pid) {
				case 0x0060: // DEVICE_INFO
					out.putShort((short) 0x0100).putShort((short) id).putShort((short) 0x0101).putInt(0x00010000)
							.putShort((short) footprints[personality - 1]).put((byte) personality)
							.put((byte) personalities.length).putShort((short) address).putShort((short) subDevices.length);
					break;
				case 0x0080: out.put(model.getBytes()); break;
				case 0x0081: out.put("Stand-in Lighting".getBytes()); break;
				case 0x0082: // a responder with no label (null) does not support DEVICE_LABEL
					if (label != null) out.put(label.getBytes());
					else out.putShort(11, (short) 4);
					break;
				case 0x00C0: out.put("1.0 stand-in".getBytes()); break;
				case 0x1000: out.put((byte) (identify ? 1 : 0)); break;
				case 0x00E1:
					int n = in.get();
					out.put((byte) n).putShort((short) footprints[n - 1]).put(personalities[n - 1].getBytes());
					break;
				default: out.putShort(11, (short) 4); // unknown command
			}
		}

		void set(short pid, ByteBuffer in) {
			switch (pid) {
				case 0x0082: label = new String(in.array(), in.position(), in.remaining()); break;
				case 0x00E0: personality = in.get(); break;
				case 0x00F0: address = in.getShort(); break;
				case 0x1000: identify = in.get() != 0; break;
			}
		}
	}

	public volatile Mode mode;
	public volatile String label, password, ssid = "";
	public volatile int netMode = 4, security, dmxIn, dmxOut, merger;
	/** The connected app's socket, null while no client keeps up. */
	public volatile SocketAddress client;
	public volatile byte[] lastDmx;
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	public final RdmDevice[] rdm = {
		new RdmDevice(0x4D41, 1, "PAR 56 RGB", "Par left", 1, new String[] { "RGB" }, new int[] { 3 }),
		new RdmDevice(0x4D41, 2, "LED bar", "Bar", 20, new String[] { "8 channel", "4 channel", "3 channel" },
				new int[] { 8, 4, 3 },
				new RdmDevice(0x4D41, 2, "LED bar segment", "Segment 1", 20, new String[] { "RGB" }, new int[] { 3 }),
				new RdmDevice(0x4D41, 2, "LED bar segment", "Segment 2", 23, new String[] { "RGB" }, new int[] { 3 }))
	};

	private final DatagramSocket socket;
	private final Thread thread;
	private final Random random = new Random();
	private byte[] announcedRndx = new byte[16], stateRndx = new byte[16];
	private long nextAnnounce, nextState, lastKeepup, lastChunk;
	private int expectedSeq = INIT_SEQ, firstChunk, rdmPage;

	public WifiInterfaceStub(Mode mode, String label, String password) throws IOException {
		this.mode = mode;
		this.label = label;
		this.password = password;
		socket = new DatagramSocket(new InetSocketAddress(ADDRESS, PORT));
		socket.setSoTimeout(50);
		socket.setBroadcast(true);
		thread = new Thread(this, "wifi-interface-stub");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		Mode mode = args.length > 0 ? Mode.valueOf(args[0].toUpperCase()) : Mode.CONFIGURED;
		try (WifiInterfaceStub stub = new WifiInterfaceStub(mode, args.length > 1 ? args[1] : "TSC-IF",
				args.length > 2 ? args[2] : "secret")) {
			System.out.println("Wi-Fi DMX interface stand-in on " + ADDRESS + ":" + PORT + " (" + mode + "), Enter stops it");
			System.in.read();
		}
	}

	@Override
	public void close() {
		socket.close();
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				tick(System.currentTimeMillis());
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handle(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress(), System.currentTimeMillis());
			} catch (SocketTimeoutException e) {
				// time for the next tick
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	private void tick(long now) throws IOException {
		if (client != null && now - lastKeepup > 3000) client = null;
		if (client != null && now >= nextState) sendState(now);
		if (client == null && now >= nextAnnounce) {
			announce();
			nextAnnounce = now + 500;
		}
		if (lastChunk != 0 && now - lastChunk > 2000) { // the update ended: the new firmware starts unconfigured
			mode = Mode.UNCONFIGURED;
			lastChunk = 0;
		}
	}

	private static ByteBuffer message(int id, int capacity) {
		return ByteBuffer.allocate(capacity).put(HEADER).putShort((short) id);
	}

	private void send(ByteBuffer message, SocketAddress to) throws IOException {
		socket.send(new DatagramPacket(message.array(), message.position(), to));
	}

	private void announce() throws IOException {
		ByteBuffer out;
		if (mode == Mode.SOFTWARE_REQUIRED) {
			out = message(0x8000, 60).putShort((short) PORT).putInt(MAC).putInt(INIT_SEQ).putShort(VID).putShort(PID)
					.putShort(FIRMWARE_CODE).put(Arrays.copyOf(label.getBytes(), 32)).putShort((short) 3).putShort((short) 0x0101);
		} else {
			out = message(mode == Mode.CONFIGURED ? 3 : 1, 81).putShort((short) PORT).putInt(MAC).putShort(VID).putShort(PID)
					.putShort(FIRMWARE_CODE);
			if (mode == Mode.CONFIGURED) {
				random.nextBytes(announcedRndx);
				out.put(Arrays.copyOf(label.getBytes(), 32)).put(announcedRndx);
			}
			out.putShort((short) 0x0102).put(new byte[] { 26, 1, 15 }).putShort((short) 3).putShort((short) 0x0101)
					.put((byte) (netMode == 4 ? 3 : 1)).put((byte) dmxIn).put((byte) dmxOut).put((byte) merger);
		}
		send(out, APP);
	}

	private void sendState(long now) throws IOException {
		random.nextBytes(stateRndx);
		send(message(5, 24).put(stateRndx), client);
		nextState = now + 1000;
	}

	/** The spec's password encoding: RC4 keyed with password (16) and transformed rndx (16), 768 bytes dropped. */
	static byte[] encode(String password, byte[] rndx) {
		byte[] key = new byte[32];
		byte[] text = password.getBytes();
		System.arraycopy(text, 0, key, 0, Math.min(16, text.length));
		System.arraycopy(rndx, 0, key, 16, 16);
		key[18] ^= 0x47; // rndx transform for vid != 0x29AA: r[2] ^= 0x47, r[14] += 1
		key[30]++;
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + key[i % 32]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[16];
		for (int n = 0, i = 0, j = 0; n < 768 + 16; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			if (n >= 768) out[n - 768] = (byte) s[(s[i] + s[j]) & 0xFF];
		}
		return out;
	}

	private boolean encodedPassword(byte[] d, byte[] rndx) {
		return d.length >= 24 && Arrays.equals(Arrays.copyOfRange(d, 8, 24), encode(password, rndx));
	}

	private void handle(byte[] d, SocketAddress from, long now) throws IOException {
		if (d.length < 8 || !Arrays.equals(Arrays.copyOf(d, 6), HEADER)) return;
		ByteBuffer in = ByteBuffer.wrap(d, 8, d.length - 8);
		switch ((d[6] & 0xFF) << 8 | d[7] & 0xFF) {
			case 4: // connect
				if (mode == Mode.CONFIGURED && encodedPassword(d, announcedRndx)) {
					client = from;
					lastKeepup = now;
					sendState(now);
				}
				break;
			case 6: // keepup
				if (from.equals(client) && encodedPassword(d, stateRndx)) lastKeepup = now;
				break;
			case 9: // DMX
				if (d.length >= 521) lastDmx = d;
				break;
			case 0x12: // configure (sequence 0) or reconfigure from the client
				if (d[8] == 0 ? mode == Mode.UNCONFIGURED : from.equals(client)) configure(d, from, now);
				break;
			case 0x20:
				if (from.equals(client)) rdm(in, from);
				break;
			case 0x8001: // firmware data, acknowledged (again, if repeated)
				int seq = in.getInt();
				if (mode != Mode.SOFTWARE_REQUIRED || seq != expectedSeq && seq != expectedSeq - 1) break;
				if (seq == expectedSeq) {
					firmware.write(d, 12, d.length - 12);
					expectedSeq++;
					if (firstChunk == 0) firstChunk = d.length - 12;
					lastChunk = d.length - 12 < firstChunk ? 1 : now; // a short chunk is the last one
				}
				send(message(0x8002, 12).putInt(seq), from);
				break;
		}
	}

	private void configure(byte[] d, SocketAddress from, long now) throws IOException {
		netMode = d[10];
		security = d[12];
		int p = 14, end = zeroFrom(d, p);
		label = new String(d, p, end - p);
		p = end + 2;
		password = new String(d, p, Math.min(zeroFrom(d, p) - p, 16));
		p += 17;
		end = zeroFrom(d, p);
		ssid = new String(d, p, end - p);
		p = end + 1;
		if (security != 0) p += 2 + (d[p + 1] & 0xFF);
		dmxIn = d[p + 1];
		dmxOut = d[p + 2];
		merger = d[p + 3];
		if (d[8] == 0) {
			mode = Mode.CONFIGURED;
			nextAnnounce = now + 1000;
		} else {
			send(message(0x12, 9).put((byte) 0), from); // status 0: applied
		}
	}

	private static int zeroFrom(byte[] d, int p) {
		while (d[p] != 0) p++;
		return p;
	}

	private void rdm(ByteBuffer in, SocketAddress from) throws IOException {
		byte seq = in.get();
		short commandClass = in.getShort();
		ByteBuffer out = message(0x20, 512).put(seq).putShort(commandClass).putShort((short) 0);
		if (commandClass == 1) { // device list, one device a page
			rdmPage = in.get() == 1 ? 0 : rdmPage + 1;
			out.putShort((short) (rdmPage < rdm.length - 1 ? 1 : 0));
			if (rdmPage < rdm.length) {
				RdmDevice r = rdm[rdmPage];
				out.putShort(r.manufacturer).putInt(r.id).putShort((short) (r.subDevices.length > 0 ? 2 : 0))
						.putShort((short) r.id).putInt(0x00010000).putShort((short) r.subDevices.length).putShort((short) 0);
			}
		} else {
			short manufacturer = in.getShort();
			int id = in.getInt();
			short sub = in.getShort();
			short pid = in.getShort();
			RdmDevice r = null;
			for (RdmDevice root : rdm) {
				if (root.manufacturer == manufacturer && root.id == id && sub >= 0 && sub <= root.subDevices.length) {
					r = sub == 0 ? root : root.subDevices[sub - 1];
				}
			}
			if (r == null) {
				out.putShort(11, (short) 6); // general error
			} else if (commandClass == 3) {
				r.set(pid, in);
			} else {
				out.putShort(manufacturer).putInt(id).put((byte) 0).put((byte) 0).putShort(sub).put((byte) 0).putShort(pid);
				r.get(pid, in, out);
			}
		}
		send(out, from);
	}
}

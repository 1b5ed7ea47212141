package com.rennerex.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in part shared by the USB host interface and USB accessory stand-ins: the interface's DMX
 * output FIFO. FIFO commands put bytes in; the DMX line takes them out at 250 kbit/s (one slot per
 * 44 us). The bytes form blocks: a 3-byte header (token | label >>> 6, label << 2 | fa >>> 8, fa)
 * and fa slots (start code + channels); each complete block is one DMX frame, kept in frames.
 * Bytes that find the FIFO full are lost and counted in overrun. stall() holds the output a while.
 */
public class DmxFifo {
	public static final int CAPACITY = 512;
	static final long SLOT_NANOS = 44000;
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	public volatile int overrun;
	private int level;
	private long drainedAt = System.nanoTime();
	private final byte[] block = new byte[3 + 1024];
	private int blockLength;

	public synchronized int free() {
		long now = System.nanoTime();
		int out = (int) Math.min(level, Math.max(0, now - drainedAt) / SLOT_NANOS);
		level -= out;
		drainedAt = level == 0 ? Math.max(now, drainedAt) : drainedAt + out * SLOT_NANOS;
		return CAPACITY - level;
	}

	/** The line stops taking bytes for the given time (the interface is busy, e.g. with RDM). */
	public synchronized void stall(int millis) {
		free();
		drainedAt = System.nanoTime() + millis * 1000000L;
	}

	public synchronized boolean stalled() {
		return System.nanoTime() < drainedAt;
	}

	/** Waits up to millis for at least n free bytes (the line empties the FIFO meanwhile). */
	public boolean awaitFree(int n, int millis) {
		long deadline = System.nanoTime() + millis * 1000000L, wait;
		while ((wait = (n - free()) * SLOT_NANOS) > 0) {
			if (System.nanoTime() > deadline)
				return false;
			LockSupport.parkNanos(Math.min(wait, 1000000));
		}
		return true;
	}

	public synchronized void write(byte[] b, int off, int n) {
		int room = free();
		if (n > room) {
			overrun += n - room;
			n = room;
		}
		level += n;
		for (int i = off; i < off + n; i++) {
			block[blockLength++] = b[i];
			if (blockLength >= 3 && blockLength == 3 + ((block[1] & 3) << 8 | block[2] & 0xFF)) {
				frames.add(Arrays.copyOfRange(block, 3, blockLength));
				blockLength = 0;
			}
		}
	}

	public byte[] lastFrame() {
		synchronized (frames) {
			return frames.isEmpty() ? null : frames.get(frames.size() - 1);
		}
	}
}

package com.norlevio.driver.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class TCPClient extends Thread implements Closeable {
	public interface ClientCallback {
		/**
		 * Called when new data arrived.<br>
		 * <br>
		 * 
		 * The data can be read using {@link TCPClient#getFiFoBuffer()} and
		 * removed using {@link TCPClient#popFifoBuffer(int)}.
		 * 
		 * @param what
		 *            The sending {@link TCPClient} instance.
		 */
		public void dataArrived(TCPClient what);

		/**
		 * Called on some handled network errors.
		 * 
		 * @param what
		 *            The {@link TCPClient} instance that encountered the error.
		 * @param error
		 *            The type of network error.
		 */
		public void error(TCPClient what, int error);
	}

	private ClientCallback callback;

	public void setCallback(ClientCallback callback) {
		this.callback = callback;
	}

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	private int bufferSize = DEFAULT_BUFFER_SIZE;

	private final InputStream in;
	private final OutputStream out;

	private Socket socket;

	private byte[] fifoBuffer = new byte[DEFAULT_BUFFER_SIZE * 2];
	private int fifoBufSize = 0;

	public TCPClient(InetAddress address, int port, int timeout)
			throws java.io.IOException {
		SocketAddress adr = new InetSocketAddress(address, port);
		socket = new Socket();
		socket.connect(adr, timeout);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public TCPClient(Socket socket) throws java.io.IOException {
		this.socket = socket;
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public TCPClient(InetAddress address, int port) throws java.io.IOException {
		this(new Socket(address, port));
	}

	public InetAddress getInetAddress() {
		return isClosed() ? null : socket.getInetAddress();
	}

	/**
	 * @return The local port, or -1 once the client is closed.
	 */
	public int getLocalPort() {
		return isClosed() ? -1 : socket.getLocalPort();
	}

	/**
	 * @return The remote port, or 0 once the client is closed.
	 */
	public int getPort() {
		return isClosed() ? 0 : socket.getPort();
	}

	@Override
	public synchronized void start() {
		if (!isClosed())
			super.start();
	}

	public static final int ERROR_INPUT_READ = 1;
	public static final int ERROR_INPUT_EOF = 2;

	@Override
	public void run() {
		byte[] buffer = new byte[bufferSize];
		int read;
		while (!isClosed()) {
			try {
				read = in.read(buffer);
				if (read >= 0) {
					synchronized (this) {
						addToFiFoBuffer(buffer, read);
						if (callback != null)
							callback.dataArrived(this);
					}
				} else {
					if (callback != null && !isClosed())
						callback.error(this, ERROR_INPUT_EOF);
					break;
				}
			} catch (IOException e) {
				if (callback != null && !isClosed())
					callback.error(this, ERROR_INPUT_READ);
				break;
			}
		}
		close();
	}

	public void write(int oneByte) throws IOException {
		if (isClosed())
			throw new IOException("TCPClient is closed");
		out.write(oneByte);
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (isClosed())
			throw new IOException("TCPClient is closed");
		out.write(buffer, offset, count);
	}

	@Override
	public synchronized void close() {
		if (!isClosed())
			try {
				socket.close();
			} catch (IOException e) {
				System.err.println("Closing socket threw ");
				e.printStackTrace();
			}
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public String toString() {
		return "TCPClient " + (isClosed() ? "closed" : socket);
	}

	public int getReadBufferSize() {
		return bufferSize;
	}

	public void setReadBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Sets the size of the socket's receive buffer.
	 * 
	 * @param size
	 *            The receive buffer size in bytes.
	 * @return Whether the operation succeeded.
	 */
	public boolean setReceiveBufferSize(int size) {
		try {
			socket.setReceiveBufferSize(size);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sets the size of the socket's send buffer.
	 * 
	 * @param size
	 *            The send buffer size in bytes.
	 * @return Whether the operation succeeded.
	 */
	public boolean setSendBufferSize(int size) {
		try {
			socket.setSendBufferSize(size);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds the specified amount of bytes to the FiFo buffer.
	 * 
	 * @param data
	 *            The input data buffer.
	 * @param length
	 *            The number of bytes to add to the buffer, starting with the
	 *            first one.
	 */
	private synchronized void addToFiFoBuffer(byte[] data, int length) {
		if (fifoBufSize + length > fifoBuffer.length)
			fifoBuffer = Arrays.copyOf(fifoBuffer, Math.max(fifoBufSize + length, fifoBuffer.length * 2));
		System.arraycopy(data, 0, fifoBuffer, fifoBufSize, length);
		fifoBufSize += length;
	}

	/**
	 * @return The actual buffer used to store the FiFo data. Only the first
	 *         {@link #getFifoBufferSize()} bytes are valid. A fuller buffer
	 *         replaces it with a larger one, so fetch it again for new data.
	 */
	public synchronized byte[] getFiFoBuffer() {
		return fifoBuffer;
	}

	/**
	 * Remove the specified amount of bytes from the FiFo buffer.
	 * 
	 * @param noOfBytes
	 *            The number of bytes to remove.
	 */
	public synchronized void popFifoBuffer(int noOfBytes) {
		if (noOfBytes > fifoBufSize)
			clearFifoBuffer();
		else {
			fifoBufSize -= noOfBytes;
			System.arraycopy(fifoBuffer, noOfBytes, fifoBuffer, 0, fifoBufSize);
		}
	}

	/**
	 * Restores the specified bytes at the beginning of the FiFo buffer.
	 * 
	 * @param backup
	 *            The byte to restore.
	 * @param length
	 *            The number of bytes to copy, starting at the first one of the
	 *            input array.
	 */
	public synchronized void restoreFifoBuffer(byte[] backup, int length) {
		if (fifoBufSize + length > fifoBuffer.length)
			fifoBuffer = Arrays.copyOf(fifoBuffer, Math.max(fifoBufSize + length, fifoBuffer.length * 2));
		System.arraycopy(fifoBuffer, 0, fifoBuffer, length, fifoBufSize);
		fifoBufSize += length;
		System.arraycopy(backup, 0, fifoBuffer, 0, length);
	}

	public synchronized void clearFifoBuffer() {
		fifoBufSize = 0;
	}

	public synchronized int getFifoBufferSize() {
		return fifoBufSize;
	}
}

package com.rennerex.library.udp;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.norlevio.driver.udp.MessageCallback;
import com.norlevio.driver.udp.ReceiveThread;
import com.norlevio.general.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * InterfaceUpdater sends a firmware bin file to the device. This class takes
 * care of creating UDP packets from the bin file and resending data until it
 * is acknowledged. Callback can be assigned from outside to track the
 * progress.
 */
class InterfaceUpdater extends Thread implements MessageCallback
{
	/**
	 * Receives progress, completion and errors of the update.
	 */
	public interface UpdaterCallback
	{
		public void updateSentLengthChanged(InterfaceUpdater sender, int length);

		public void finishedUpdate(InterfaceUpdater sender,
				DevicePreference pref);

		public void errorDuringUpdate(InterfaceUpdater sender, int code);
	}

	private DevicePreference pref;
	private final InterfaceConfig config;
	private UpdaterCallback callback;
	private FileInputStream is;
	private ReceiveThread receive;
	private DatagramSocket socket;
	private boolean running = false;
	private long sent = 0;
	private long length;
	private final short packageSize;
	public static final int BUFFER_SIZE = 512;

	/**
	 * Constructor of the InterfaceUpdater. It reads the bin file header and
	 * compares its firmware code with the device preference to prevent
	 * updating the device with a wrong software version.
	 * 
	 * @param file
	 *            the bin file
	 * @param pref
	 *            preference of the device to update
	 * @param config
	 *            interface config providing the packet header
	 * @throws SocketException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public InterfaceUpdater(File file, DevicePreference pref, InterfaceConfig config)
			throws SocketException, FileNotFoundException, IOException
	{
		super();
		if (file == null || (this.length = file.length()) < 14)
		{
			throw new FileNotFoundException("file is null or too small");
		}
		this.pref = pref;
		this.config = config;

		this.is = new FileInputStream(file);
		byte header[] = new byte[14];
		this.is.read(header, 0, header.length);
		int headerlen = Utils.byteArrayToShort_BigEndian(header, 8);
		this.packageSize = Utils.byteArrayToShort_BigEndian(header, 10);
		short frmcode = Utils.byteArrayToShort_BigEndian(header, 12);
		Log.wtf("firmwarecode", frmcode + " " + pref.getFrmCode());
		if (!(new String(header).substring(0, 8).equals("DezETH10")))
		{
			this.is.close();
			throw new IOException("File header fail");
		}
		if (headerlen < 14 || frmcode != pref.getFrmCode())
		{
			this.is.close();
			throw new IOException("File header fail");
		}
		if (headerlen > 14)
		{
			this.is.skip(headerlen - 14);
		}
		this.socket = new DatagramSocket();
		this.receive = new ReceiveThread(this.socket, BUFFER_SIZE)
		{
			@Override
			public void run()
			{
				threadStart();
				super.run();
			}
		};
		this.receive.setCallback(this);
	}

	public void setCallback(UpdaterCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public synchronized void start()
	{
		this.running = true;
		this.pref.setActualSeq(pref.getInitSeq());
		this.receive.start();
	}

	private void threadStart()
	{
		super.start();
	}

	public static final int ACKNOWLEDGE_LIMIT = 10;
	public static final long ACK_TIMEOUT = 3000;
	
	private Object lock = new Object();

	/**
	 * Thread run method should not be called directly. Use start instead.
	 */
	@Override
	public void run()
	{
		super.run();
		try
		{
			byte data[] = Arrays.copyOf(this.config.header, this.packageSize
					+ 12);
			System.arraycopy(this.config.header, 0, data, 0, 6);
			// class level of the update data packet
			System.arraycopy(
					Utils.shortToByteArray_BigEndian(DezethUDPDriver.MID_SWDATA), 0,
					data, 6, 2);
			// abort() clears the field; a send after it fails on the closed socket.
			DatagramSocket socket = this.socket;
			DatagramPacket packet = new DatagramPacket(data, 0,
					this.pref.getAddress(), this.pref.getRemotePort());
			byte[] buffer = new byte[this.packageSize];
			sending:
			while (true)
			{
				int read;
				if (running && (read = this.is.read(buffer, 0, this.packageSize)) > 0)
				{
					int sendSeq = this.pref.getActualSeq();
					int trynum = 0;
					// sequence number at offset 8, file data after it
					System.arraycopy(Utils.intToByteArray_BigEndian(sendSeq), 0,
							data, 8, Integer.SIZE/8);
					System.arraycopy(buffer, 0, data, 12, read);
					packet.setLength(read + 12);
					while (running && sendSeq == this.pref.getActualSeq())
					{
						if (trynum == this.acknowledgeLimit)
						{
							if (this.callback != null)
							{
								this.callback
										.errorDuringUpdate(this,
												ERROR_ACKNOWLEDGE_MISSING);
							}
							break sending;
						}
						socket.send(packet);
						trynum++;

						try
						{
							synchronized (this.lock)
							{
								// An ack that came before this wait has already notified.
								if (sendSeq == this.pref.getActualSeq())
									this.lock.wait(ACK_TIMEOUT);
							}
							if (sendSeq != this.pref.getActualSeq())
							{
								trynum = 0;
								this.sent += read;
								if (this.callback != null)
								{
									this.callback.updateSentLengthChanged(this, (int) this.sent);
								}
							}
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} else
				{
					if (this.callback != null)
					{
						// The file is sent unless abort() stopped the loop.
						if (running)
						{
							this.callback.finishedUpdate(this, this.pref);
						} else
						{
							this.callback.errorDuringUpdate(this, ERROR_INTERRUPTED_EXCEPTION);
						}
					}
					break;
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			if (this.callback != null)
			{
				this.callback.errorDuringUpdate(this, ERROR_IO_EXCEPTION);
			}
		}
		this.running = false;
		close();
	}

	public void packetAcknowledged(int seq)
	{
		if (seq == this.pref.getActualSeq())
		{
			this.pref.setActualSeq(seq + 1);
			synchronized(lock)
			{
				this.lock.notify();
			}
		}
	}

	public void abort()
	{
		this.running = false;
		close();
	}

	public double getAcknowledgedPercent()
	{
		return (double) this.sent / (double) this.length;
	}

	public int getSentLength()
	{
		return (int) this.sent;
	}

	private void close()
	{
		if (this.receive != null)
		{
			this.receive.close();
			this.receive = null;
		}
		if (this.socket != null)
		{
			this.socket.close();
			this.socket = null;
		}
		try
		{
			this.is.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return TRUE if update started and hasn't yet finished.
	 */
	public boolean isRunning()
	{
		return this.running;
	}

	public int getAcknowledgeLimit()
	{
		return acknowledgeLimit;
	}

	public void setAcknowledgeLimit(int acknowledgeLimit)
	{
		this.acknowledgeLimit = acknowledgeLimit;
	}

	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_IO_EXCEPTION = 1;
	public static final int ERROR_ACKNOWLEDGE_MISSING = 2;
	public static final int ERROR_INTERRUPTED_EXCEPTION = 3;
	public static final int ERROR_HEADER_FAIL = 4;
	
	private int acknowledgeLimit = ACKNOWLEDGE_LIMIT;

	@Override
	public void messageReceived(DatagramPacket packet)
	{
		byte[] data = packet.getData();
		data = Arrays.copyOf(data, packet.getLength());
		if (data.length >= 12)
		{
			for (int i = 0; i < this.config.header.length; i++)
			{
				if (data[i] != this.config.header[i])
				{
					return;
				}
			}
			short classLevel = Utils.byteArrayToShort_BigEndian(data, 6);
			switch (classLevel)
			{
			// update acknowledge
			case DezethUDPDriver.MID_SWACK:
				int seq = Utils.byteArrayToInt_BigEndian(data, 8);	
				packetAcknowledged(seq);
				break;
			}
		}
		
	}
	
	public ProgressDialog getProgressDialog(Context owner)
	{
		ProgressDialog result = new ProgressDialog(owner);
		result.setCancelable(false);
		result.setMessage(owner.getResources().getString(
				R.string.update_dialog_progress_message));
		result.setTitle(R.string.update_dialog_progress_title);
		result.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		result.setProgress(0);
		result.setMax((int) this.length);
		return result;
	}
}

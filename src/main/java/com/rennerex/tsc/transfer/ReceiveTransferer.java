/*
 * Receives one file at a time over TCP and offers to import it. A background thread broadcasts a
 * UDP datagram holding a header and the TCP server's port. The first sender to connect is
 * accepted, and others are refused until it ends. Its stream opens with an 8-byte little-endian
 * length, and the bytes that follow go to the received file until that many have arrived. At that
 * point the progress dialog asks whether to import or rename the file. Progress dialog work is
 * posted to the handler, and dismissing the waiting dialog closes everything.
 */
package com.rennerex.tsc.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.rennerex.tsc.MainActivity;
import com.rennerex.tsc.R;
import com.rennerex.tsc.myApplication;
import com.norlevio.android.driver.udp.AndroidUDPDriver;
import com.norlevio.driver.tcp.TCPClient;
import com.norlevio.driver.tcp.TCPServer;
import com.norlevio.general.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiveTransferer extends AndroidUDPDriver
	implements TCPServer.ServerCallback, TCPClient.ClientCallback {
	private static final String DEFAULT_RECEIVED_NAME = "received";
	static final byte[] BROADCAST_HEADER = "CerRGBTransfer".getBytes();

	private TCPServer server;
	private MainActivity activity;
	private Handler handler;
	private AlertDialog dialog;
	
	private TCPClient client;
	/**
	 * Announced file length; zero means the next bytes on the connection are read as the 8-byte
	 * length header.
	 */
	private long filelength = 0;
	private long received = 0;
	private TransferProgressDialog progress;
	private FileOutputStream out;
	/**
	 * Destination of the incoming bytes; accept resets it because a rename replaces this field
	 * with the renamed file.
	 */
	private File file = new File(myApplication.TSC_DIRECTORY, DEFAULT_RECEIVED_NAME + myApplication.TSC_EXTENSION);

	public ReceiveTransferer(MainActivity activity, int port)
			throws IOException {
		super(activity, port);
		this.activity = activity;
		this.handler = new Handler();
		initBroadcast();
		
		server = new TCPServer();
		server.setCallback(this);
		
		showDialog(activity);
		
		start();
	}

	@Override
	public void start() {
		super.start();
		server.start();
		
		new Thread(broadcastRunnable).start();
	}

	@Override
	public void close() {
		super.close();
		server.close();
		if (client != null) {
			client.close();
			client = null;
		}
	}

	// Announces the TCP server port once a second until the driver is closed
	private final Runnable broadcastRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Layout: header bytes, then the server port as a 4-byte big-endian int, which is the
			// form SendTransferer decodes.
			byte buffer[] = new byte[BROADCAST_HEADER.length + 4];
			int pos = 0;
			System.arraycopy(BROADCAST_HEADER, 0, buffer, pos, 
				BROADCAST_HEADER.length);
			pos += BROADCAST_HEADER.length;
			Utils.intToByteArray_BigEndian(server.getPort(), buffer, pos);
			pos += 4;
			while (!isClosed()) {
				sendBroadcast(buffer, getLocalPort());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public boolean accept(TCPClient client) {
		// A second connection is refused while a client is held; completion or error clears the
		// field.
		if (this.client == null) {
			filelength = 0;
			file = new File(myApplication.TSC_DIRECTORY, DEFAULT_RECEIVED_NAME + myApplication.TSC_EXTENSION);
			this.client = client;
			client.setCallback(this);
			client.start();
			return true;
		} else {
			return false;
		}
	}
	
	private void showDialog(Context context) {
		dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.Receive_settings_via_wi_fi)
			.setNegativeButton(R.string.Close, null)
			.setMessage(R.string.Waiting_connection_)
			.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing, whether by Close or after an import, shuts down UDP, the server and
				// any client.
				close();
			}
		});
		dialog.show();
	}
	
	private void checkIsAllArrived() {
		// Runs after posted progress updates and when the progress dialog shows, so completion is
		// caught even if every byte arrived before the dialog appeared.
		if (filelength == received) {
			try {
				out.close();
				out = null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progress != null && progress.isShowing()) {
							progress.wantImportRename(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Dismissing the waiting dialog here also closes the driver
									// through its dismiss listener.
									activity.importFile(file);
									dialog.dismiss();
									progress.dismiss();
								}
							}, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									new RenameDialog(getContext(), DEFAULT_RECEIVED_NAME)
										.setRenameListener(new RenameDialog.RenameListener() {
											@Override
											public void renamed(RenameDialog dialog, String name) {
												// The new name gets the extension and stays in the
												// same directory; the field is updated so a later
												// Yes imports the renamed file.
												File newFile = new File(file.getParentFile(), name + myApplication.TSC_EXTENSION);
												file.renameTo(newFile);
												file = newFile;
											}
										}).show();
								}
							});
						}
					}
				});
				// Back to header mode, so the next connection's first 8 bytes are read as a new
				// length.
				filelength = 0;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection is dropped whether or not the stream closed cleanly, freeing
				// accept for the next sender.
				if (client != null) {
					client.close();
					client = null;
				}
			}
		}
	}
	
	@Override
	public void dataArrived(TCPClient client) {
		if (filelength > 0) {
			if (client.getFifoBufferSize() > 0) {
				try {
					int count = pendingBytes(client);
					if (count > 0) {
						out.write(client.getFiFoBuffer(), 0, count);
						received += count;
					}
					client.clearFifoBuffer();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Dialog changes run on the handler's thread; the check is skipped
							// when the bar already shows received.
							if (progress != null && progress.isShowing() && progress.getProgress() != (int)received) {
								progress.setProgress((int)received);
								checkIsAllArrived();							
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// The first 8 bytes carry the file length
			if (client.getFifoBufferSize() >= 8) {
				// Example: bytes 00 04 00 00 00 00 00 00 give 1024, since the lowest byte comes
				// first.
				filelength = Utils.byteArrayToLong_LowEndian(client.getFiFoBuffer(), 0);
				client.popFifoBuffer(8);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = new TransferProgressDialog(getContext(), (int)filelength);
						progress.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface dialog) {
								// Brings the new dialog up to date with bytes written before it
								// showed, and finishes if they were all.
								progress.setProgress((int)received);
								checkIsAllArrived();
							}
						});
						progress.show();
					}
				});
				received = 0;
				try {
					out = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					filelength = 0;
					e.printStackTrace();
				}
				// The chunk that carried the header may already hold file data, written here under
				// the same length cap.
				if (filelength > 0 && client.getFifoBufferSize() > 0) {
					try {
						int count = pendingBytes(client);
						if (count > 0) {
							out.write(client.getFiFoBuffer(), 0, count);
							received += count;
						}
						client.clearFifoBuffer();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Number of buffered bytes that still belong to the announced file length
	private int pendingBytes(TCPClient client) {
		// Example: filelength 1000, received 900 and 300 buffered bytes give min(300, 100) = 100;
		// the other 200 are then cleared unwritten.
		long remaining = filelength - received;
		if (remaining <= 0) {
			return 0;
		}
		return (int) Math.min(client.getFifoBufferSize(), remaining);
	}

	@Override
	public void error(TCPClient client, int errorCode) {
		// Clearing the field lets accept take the next connection, and the waiting text is
		// restored on the handler's thread.
		this.client = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.setMessage(getContext().getString(R.string.Waiting_connection_));
			}
		});
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return activity;
	}
}

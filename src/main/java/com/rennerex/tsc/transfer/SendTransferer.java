/*
 * Lists receivers found on the network and sends a chosen file to one of them over TCP. UDP
 * datagrams starting with ReceiveTransferer's header are parsed into an address and port and
 * merged into a peer list shown in the dialog. Tapping a peer opens a file chooser, and the chosen
 * file is streamed on a new thread as an 8-byte little-endian length followed by its bytes.
 * Dismissing the dialog closes the driver and any open connection.
 */
package com.rennerex.tsc.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennerex.tsc.R;
import com.rennerex.tsc.myApplication;
import com.norlevio.android.dialog.file.FileDialog;
import com.norlevio.android.dialog.file.FileSelectListener;
import com.norlevio.android.driver.udp.AndroidUDPDriver;
import com.norlevio.driver.tcp.TCPClient;
import com.norlevio.general.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendTransferer extends AndroidUDPDriver
	implements TCPClient.ClientCallback {

	private AlertDialog dialog;
	private Handler handler;
	private Context context;
	private TCPClient client;
	private ArrayList<TransferPeer> peers = new ArrayList<TransferPeer>();
	private PeerAdapter adapter;
	
	public SendTransferer(Context context, int port) throws IOException {
		super(context, port);
		this.context = context;
		this.handler = new Handler();
		
		showDialog(context);
		
		start();
	}
	
	@Override
	protected void onMessageReceived(DatagramPacket packet) {
		// Copied to the received length, so the header check ignores stale bytes left in the
		// packet buffer.
		final byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
		if (data.length >= ReceiveTransferer.BROADCAST_HEADER.length) {
			boolean fits = true;
			for (int i=0; i<ReceiveTransferer.BROADCAST_HEADER.length; i++) {
				if (data[i] != ReceiveTransferer.BROADCAST_HEADER[i]) {
					fits = false;
					break;
				}
			}
			if (!fits) {
				return;
			}
		} else {
			return;
		}
		
		int pos = ReceiveTransferer.BROADCAST_HEADER.length;
		// The port is the 4-byte big-endian int right after the header, as ReceiveTransferer
		// writes it.
		final TransferPeer peer = new TransferPeer(packet.getAddress(), Utils.byteArrayToInt_BigEndian(packet.getData(), pos));
		// The list is changed on the handler's thread, where its ListView reads it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean isNew = true;
				for (TransferPeer p : peers) {
					// Peers are keyed by address: a repeated announcement updates the port instead
					// of adding a row.
					if (p.address.equals(peer.address)) {
						p.port = peer.port;
						isNew = false;
						break;
					}
				}
				if (isNew) {
					peers.add(peer);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void close() {
		super.close();
		if (client != null) {
			client.close();
			client = null;
		}
	}

	private void showDialog(Context context) {
		adapter = new PeerAdapter(context, peers);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A transfer is under way while client is set; taps are ignored until it finishes
				// and clears the field.
				if (client != null) {
					return;
				}
				final TransferPeer peer = adapter.getItem(position);
				
				FileDialog dialog = new FileDialog(SendTransferer.this.dialog.getContext(), new File(myApplication.TSC_DIRECTORY));
				dialog.setFilter(new FileFilter() {
					
					@Override
					public boolean accept(File pathname) {
						// Only files passing myApplication.checkExtension are listed.
						return myApplication.checkExtension(pathname);
					}
				});
				dialog.setOnFileSelectedListener(new FileSelectListener() {
					@Override
					public boolean onFileSelected(final FileDialog dialog, final File file) {
						final long length = file.length();
						// The bar's maximum is the file size in bytes, matching the sent count
						// used below.
						final TransferProgressDialog progress = new TransferProgressDialog(getContext(), (int)length);
						progress.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									long sent = 0;
									FileInputStream in = null;
									client = new TCPClient(peer.address, peer.port);
									try {
										client.setCallback(SendTransferer.this);
										client.start();
										// Length goes first, as 8 little-endian bytes, because the
										// receiver reads that header before any file data.
										client.write(Utils.longToByteArray_LowEndian(length));
										in = new FileInputStream(file);
										byte buffer[] = new byte[512];
										int bytesRead;
										while ((bytesRead = in.read(buffer)) > 0) {
											client.write(buffer, 0, bytesRead);
											sent += bytesRead;
											progress.setProgress((int)sent);
										}
										// Switching the dialog to its finished state runs on the
										// handler's thread.
										handler.post(new Runnable() {
											@Override
											public void run() {
												progress.done();
											}
										});
										in.close();
									} finally {
										// Closed and released whether the copy finished or threw,
										// so the list accepts taps again.
										client.close();
										client = null;
										if (in != null) {
											in.close();
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
						return true;
					}
				}).show();
			}
		});
		
		dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.Send_settings_via_wi_fi)
		.setNegativeButton(R.string.Close, null)
		.setView(listView)
		.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				close();
			}
		});
		dialog.show();
	}
	
	/**
	 * The receiver sends nothing back, so incoming data and errors are ignored.
	 */
	@Override
	public void dataArrived(TCPClient client) {
	}

	@Override
	public void error(TCPClient client, int errorCode) {
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
	
	/**
	 * One announced receiver; port is mutable so a later announcement from the same address can
	 * replace it.
	 */
	private static class TransferPeer {
		InetAddress address;
		int port;
		
		public TransferPeer(InetAddress address, int port) {
			this.address = address;
			this.port = port;
		}
	}
	
	private static class PeerAdapter extends BaseAdapter {
		private Context context;
		private List<TransferPeer> data;

		public PeerAdapter(Context context, List<TransferPeer> data) {
			this.context = context;
			// Holds the same list instance as peers, so notifyDataSetChanged after a merge is
			// enough to refresh the view.
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public TransferPeer getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the row handed back by the ListView, building and styling a TextView only
			// when none is given.
			TextView text = (TextView)convertView;
			if (text == null) {
				text = new TextView(getContext());
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setTextColor(Color.WHITE);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				text.setPadding(7, 13, 7, 13);
			}
			TransferPeer peer = getItem(position);
			// Row text is the IP_address label followed by the peer's host address.
			text.setText(R.string.IP_address);
			text.append(": " + peer.address.getHostAddress());
			return text;
		}

		/**
		 * @return the context
		 */
		public Context getContext() {
			return context;
		}
	}
}

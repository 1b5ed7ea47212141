/*
 * Discovers devices on a UDP multicast group, keeps a list of them, shows that list in dialogs and
 * relays DMX data to the connected ones. Each received packet is checked against the configured
 * header and a per-message minimum length. It is then merged by MAC into the shared preference
 * list, on the handler's thread. The list drives the ListView adapter and the clicks that
 * configure, connect, update or forget a device. Device and updater callbacks come back here to
 * post toasts, refresh the list and report the combined connection state to the registered
 * callback. start() must run before packets arrive and close() ends everything, so the list can
 * also be saved to and restored from an object stream.
 */
package com.rennerex.library.udp;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.rennerex.library.udp.Device.DeviceCallback;
import com.rennerex.library.udp.Device.DeviceState;
import com.rennerex.library.udp.InterfaceUpdater.UpdaterCallback;
import com.rennerex.library.udp.PasswordDialog.PasswordListener;
import com.norlevio.android.dialog.file.FileDialog;
import com.norlevio.android.dialog.file.FileSelectListener;
import com.norlevio.android.driver.udp.AndroidMulticastUDPDriver;
import com.norlevio.android.list.ObjectAdapter;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;
import com.norlevio.general.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DezethUDPDriver extends AndroidMulticastUDPDriver implements UpdaterCallback, DeviceCallback,
		Connectable, UserAppCallback {
    /**
     * Port and receive buffer size that the public constructor passes to the superclass.
     */
    public static final int BROADCAST_PORT = 12345;
    public static final int BUFFER_SIZE = 4096;
    private final InterfaceConfig config;
    /**
     * Known devices, one entry per MAC. It is the same list the adapter displays, so it is sorted
     * and changed on the handler's thread.
     */
    private ArrayList<DevicePreference> prefs;
    /**
     * Non-null only while a device list view made by getUDPDialogView is in use; notifyAdapter
     * skips its refresh when it is null.
     */
    private ObjectAdapter adapter;

	/**
	 * Message ids read from bytes 6 and 7 of each packet; only MID_SWREQ, MID_BC_UNCONF and
	 * MID_BC_CONFED are decoded by announcementReceived.
	 */
	static final short MID_SWREQ = (short)0x8000;
	static final short MID_SWDATA = (short)0x8001;
	static final short MID_SWACK = (short)0x8002;
	
	static final short MID_RDM = (short)0x0020;

	static final short MID_BC_UNCONF   = (short)0x0001;
	static final short MID_BC_CONFED   = (short)0x0003;
	static final short MID_CONFIG      = (short)0x0002;
	static final short MID_CONFIG2     = (short)0x0012;
	static final short MID_CONNECT     = (short)0x0004;
	static final short MID_KEEPUP      = (short)0x0005;
	static final short MID_KEEPUP_ANS  = (short)0x0006;
	static final short MID_BOOT_BC     = (short)0x8010;
	
	private final Context applicationContext;
    /**
     * Created with the driver, so its posts run on the looper of the thread that built the driver.
     */
    private Handler handler = new Handler();
    private ConnectionCallback connectionCallback;
	
    public void setCallback(ConnectionCallback callback) {
		this.connectionCallback = callback;
	}
    
    private final InetAddress groupAddress;

	private ProgressDialog progressDialog;

	/**
	 * The list starts with one preference for a fixed MAC; load() replaces it. The group address
	 * is an IP literal, so getByName parses it without a name lookup.
	 */
	private DezethUDPDriver(final Context context, int port, int bufferSize, ConnectionCallback callback, InterfaceConfig config) throws IOException {
		super(context, port, bufferSize);
		this.applicationContext = context;
		connectionCallback = callback;
		prefs = new ArrayList<DevicePreference>();
		prefs.add(new DevicePreference(0x12D211, config));
		this.config = config;
		initBroadcast();
		groupAddress = InetAddress.getByName("230.0.0.121");
	}
	
	public DezethUDPDriver(Context context, ConnectionCallback callback, InterfaceConfig config) throws IOException {
		this(context, BROADCAST_PORT, BUFFER_SIZE, callback, config);
	}

	protected void onMessageReceived(DatagramPacket datagramPacket) {
		final byte[] data = Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());
		final InetAddress address = datagramPacket.getAddress();
		// The device list is changed on the handler's thread, where its ListView reads it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				announcementReceived(data, address);
			}
		});
	}

	/**
	 * Packet layout: configured header first, message id at bytes 6-7, remote port at 8-9, MAC at
	 * 10-13. Anything shorter than 14 bytes, with a different header or below its id's minimum
	 * length is dropped before the list is touched.
	 */
	private void announcementReceived(byte[] data, InetAddress address) {
		if (data.length < 14) {
			return;
		}
		for (int i = 0; i < config.header.length; i++) {
			if (data[i] != config.header[i]) {
				return;
			}
		}
		short mid = Utils.byteArrayToShort_BigEndian(data, 6);
		if (!hasRequiredLength(mid, data.length)) {
			return;
		}
		short remotePort = Utils.byteArrayToShort_BigEndian(data, 8);
		int mac = Utils.byteArrayToInt_BigEndian(data, 10);
		DevicePreference device = null;
		// Matching on MAC makes a repeated announcement update the existing entry instead of
		// adding a duplicate.
		for (DevicePreference p : prefs) {
			if (p.getMac() == mac) {
				device = p;
				break;
			}
        }
		if (device == null) {
			device = new DevicePreference(mac, config);
			prefs.add(device);
		}
		device.setAddress(address);
		device.setRemotePort(remotePort);
		device.setDiscovered(true);
		switch (mid) {
			// Software-request layout: init sequence at 14-17, VID/PID/firmware at 18-23. A
			// 32-byte label follows at 24-55 only if there are 56 bytes, and hardware and boot
			// versions at 56-59 only if there are 60.
			case MID_SWREQ: // UNKNOWN
				device.setStatus(DevicePreference.STATUS_SOFTWARE_REQUIRED);
				device.setInitSeq(Utils.byteArrayToInt_BigEndian(data, 14));
				device.setVid(Utils.byteArrayToShort_BigEndian(data, 18));
				device.setPid(Utils.byteArrayToShort_BigEndian(data, 20));
				device.setFirmwareCode(Utils.byteArrayToShort_BigEndian(data, 22));
				if (data.length < 56) {
					break;
				}
				device.setLabel(Arrays.copyOfRange(data, 24, 56));
				if (data.length < 60) {
					break;
				}
				device.setHwver(Utils.byteArrayToShort_BigEndian(data, 56));
				device.setBootswver(Utils.byteArrayToShort_BigEndian(data, 58));
				break;
			case MID_BC_UNCONF: // FREE
				device.setStatus(DevicePreference.STATUS_UNCONFIGURED);
				// Unconfigured layout: VID/PID/firmware at 14-19. The block 20-29 (app version,
				// date, hardware, boot, net type) needs 30 bytes, and the DMX in/out/merger bytes
				// at 30-32 need 33.
				device.setVid(Utils.byteArrayToShort_BigEndian(data, 14));
				device.setPid(Utils.byteArrayToShort_BigEndian(data, 16));
				device.setFirmwareCode(Utils.byteArrayToShort_BigEndian(data, 18));
				if (data.length < 30) {
					break;
				}
				device.setAppver(Utils.byteArrayToShort_BigEndian(data, 20));
				device.setYear(data[22]);
				device.setMonth(data[23]);
				device.setDay(data[24]);
				device.setHwver(Utils.byteArrayToShort_BigEndian(data, 25));
				device.setBootswver(Utils.byteArrayToShort_BigEndian(data, 27));
				device.setNetType(data[29]);
				if (data.length < 33) {
					break;
				}
				device.setDmxIn(data[30]);
				device.setDmxOut(data[31]);
				device.setMerger(data[32]);
				break;
			case MID_BC_CONFED: // CONNECT
				device.setStatus(DevicePreference.STATUS_CONFIGURED);
				device.setVid(Utils.byteArrayToShort_BigEndian(data, 14));
				device.setPid(Utils.byteArrayToShort_BigEndian(data, 16));
				device.setFirmwareCode(Utils.byteArrayToShort_BigEndian(data, 18));
				// Configured layout: label at 20-51, then a 16-byte block at 52-67.
				// Arrays.copyOfRange still returns 16 bytes when the packet ends earlier, because
				// the minimum length is only 52.
				device.setLabel(Arrays.copyOfRange(data, 20, 52));
				byte[] rndx = Arrays.copyOfRange(data, 52, 68);
				if (!((device.getVid() == 0x29aa))) {
					rndx[2] = (byte)(rndx[2] ^ 0x47);
					rndx[14] = (byte)(rndx[14] + 1);
				}
				device.setRndx(rndx);
				// Optional fields follow the same shape as the unconfigured case, shifted by 48:
				// version block at 68-77 needs 78 bytes, DMX bytes at 78-80 need 81.
				if (data.length >= 78) {
					device.setAppver(Utils.byteArrayToShort_BigEndian(data, 68));
					device.setYear(data[70]);
					device.setMonth(data[71]);
					device.setDay(data[72]);
					device.setHwver(Utils.byteArrayToShort_BigEndian(data, 73));
					device.setBootswver(Utils.byteArrayToShort_BigEndian(data, 75));
					device.setNetType(data[77]);
					if (data.length >= 81) {
						device.setDmxIn(data[78]);
						device.setDmxOut(data[79]);
						device.setMerger(data[80]);
					}
				}
				// The connect is posted rather than run inline so the list update and notify below
				// finish first. A failed connect clears auto-connect so later announcements do not
				// retry it.
				if (device.isAutoConnect()) {
					final DevicePreference preference = device;
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								preference.connect(applicationContext, DezethUDPDriver.this);
							} catch (IOException e) {
								e.printStackTrace();
								preference.setAutoConnect(false);
							}
						}
					});
				}
				break;
		}
		notifyAdapter();
		// Only one delayed refresh is ever pending: each announcement cancels the previous one. So
		// the list is refreshed once more DISCOVERED_REFRESH_RATE after the last packet heard.
		handler.removeCallbacks(notifyRunnable);
		handler.postAtTime(notifyRunnable, SystemClock.uptimeMillis() + DevicePreference.DISCOVERED_REFRESH_RATE);
	}

	/**
	 * Minimum total lengths for the fixed fields of each decoded id, e.g. 24 for a software
	 * request whose last fixed field ends at byte 23. Other ids only need the 14 bytes already
	 * checked.
	 */
	private static boolean hasRequiredLength(short mid, int length) {
		switch (mid) {
			case MID_SWREQ:
				return length >= 24;
			case MID_BC_UNCONF:
				return length >= 20;
			case MID_BC_CONFED:
				return length >= 52;
			default:
				return true;
		}
	}
	
	public void showUDPDialog(final Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.Devices)
			.setView(getUDPDialogView(context))
			.setPositiveButton(R.string.Cancel, null).show();
		// Clearing the adapter on dismiss stops notifyAdapter from sorting and refreshing a list
		// nobody sees.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adapter = null;
			}
		});
	}
	
	/**
	 * The adapter wraps prefs itself, not a copy, so sorting and later changes to prefs are what
	 * the ListView shows.
	 */
	public ListView getUDPDialogView(final Context context) {
		adapter = new ObjectAdapter(context, prefs);
		Collections.sort(prefs);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				final DevicePreference pref = (DevicePreference)adapter.getItem(pos);
				// A discovered device opens the action matching its last announced status. An
				// entry not heard since it was marked undiscovered can only be forgotten.
				if (pref.isDiscovered()) {
					switch (pref.getStatus()) {
						case DevicePreference.STATUS_UNCONFIGURED: // FREE
							configure(context, pref);
							return;                        
						case DevicePreference.STATUS_CONFIGURED: // CONNECT
							connect(context, pref);
							return;
						case DevicePreference.STATUS_SOFTWARE_REQUIRED: // UNKNOWN
							updateDevice(context, pref);
							return;
						case DevicePreference.STATUS_CONNECTED: // CONFED
							connectedDialog(context, pref);
							return;
						default:
							return;
					}
				} else {
					new Builder(context)
						.setTitle(R.string.Device_options)
						.setMessage(R.string.Do_you_want_to_forget_device$)
						.setNegativeButton(R.string.Cancel, null)
						.setPositiveButton(R.string.Forget,new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DezethUDPDriver.this.prefs.remove(pref);
								adapter.notifyDataSetChanged();
							}
						}).show();
				}
			}
		});
		return list;
	}
	
	public void connectedDialog(final Context context, final DevicePreference pref) {
		String[] items = new String[] { context.getString(R.string.Reconfigure), context.getString(R.string.Show_rdm_devices), context.getString(R.string.Disconnect) };
		new Builder(context)
			.setTitle(context.getString(R.string.Device_options) + ": " + pref.getStringLabel())
			.setNegativeButton("Back", null)
			.setItems(items, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Indexes follow the items array above: 0 reconfigure after the device
					// password is accepted, 1 RDM list, 2 disconnect.
					switch (which) {
						case 0:
							new PasswordDialog(context, pref.getStringPassword(), pref.getStringLabel()).setPasswordListener(new PasswordListener() {
								@Override
								public void OnCorrectPassword(PasswordDialog dialog) {
									pref.showConfigureDialog(context, new ConfigureCompletedListener() {
										@Override
										public void result(DevicePreference prefs, ConfigHolder result) {
											prefs.reconfigure(result);
										}
									});
								}
							}).show();
							return;
						case 1:
							pref.showRdmDialog(context);
							return;
						case 2:
							pref.disconnect();
							notifyAdapter();
							return;
						default:
							return;
					}
				}
			}).show();
	}
	
	/**
	 * Safe to call from any thread, because the sort and the data-set notification are both posted
	 * to the handler.
	 */
	public void notifyAdapter() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					Collections.sort(prefs);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	private void configure(Context context, DevicePreference pref) {
		pref.showConfigureDialog(context, new ConfigureCompletedListener() {
			@Override
			public void result(final DevicePreference prefs, ConfigHolder result) {
				System.out.println("NewDriver.configure(...).new ConfigureCompletedListener() {...}.saved()");
				prefs.setConfig(result);
				// The configure message goes out on a new thread, so the network send stays off
				// the handler's thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							prefs.sendConfigureMessage();
						} catch (SocketException e) {
							e.printStackTrace();
							makeToast(R.string.Configure_failed);
						}
						// The device is marked undiscovered whether the send worked or not, so it
						// shows as unavailable until it announces again.
						prefs.setDiscovered(false);
						notifyAdapter();
					}
				}).start();
			}
		});
	}
	
	private void updateDevice(final Context context, final DevicePreference pref) {
		File startDirectory = Environment.getExternalStorageDirectory();
		FileDialog fd = new FileDialog(context, startDirectory);
		// The listener's return value reports whether the selected file was accepted for the
		// update.
		FileDialog dialog = fd.setOnFileSelectedListener(new FileSelectListener() {
			@Override
			public boolean onFileSelected(FileDialog dialog, File file) {
				try {
					InterfaceUpdater updater = new InterfaceUpdater(file, pref, config);
					showProgressDialog(context, updater);
					updater.setCallback(DezethUDPDriver.this);
					updater.start();
					return true;
				} catch (SocketException e) {
					makeToast(R.string.Unknown_error_during_update);
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					makeToast(R.string.File_not_found);
					e.printStackTrace();
				} catch (IOException e) {
					makeToast(R.string.File_is_not_valid_update_file);
					e.printStackTrace();
				}
				return false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Only one progress dialog is kept; a still-showing one from an earlier update is dismissed
	 * before being replaced.
	 */
	private void showProgressDialog(Context context, InterfaceUpdater updater) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = updater.getProgressDialog(context);
		progressDialog.show();
	}

	private void connect(final Context context, final DevicePreference pref) {
		// Only configured devices get the password dialog; any other status does nothing here.
		switch (pref.getStatus()) {
			case DevicePreference.STATUS_CONFIGURED: // CONNECT
				String passfor = context.getString(R.string.Password_for$_);
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				
				TextView pwText = new TextView(context);
				pwText.setTextColor(Color.WHITE);
				pwText.setText("Password:");
			
				final EditText password = new EditText(context);
				password.setSelectAllOnFocus(true);
				password.setHint("Password");
				password.setSingleLine();
				password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				password.setMinWidth(200);
				password.setText(pref.getStringPassword());
				
				final CheckBox autocb = new CheckBox(context);
				autocb.setChecked(pref.isAutoConnect());
				autocb.setText(R.string.Connect_automatically);
			
				ll.addView(pwText, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.addView(password, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.addView(autocb, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
				
				new Builder(context)
					.setTitle(passfor + pref.getStringLabel())
					.setView(ll)
					.setNegativeButton(R.string.Cancel, null)
					.setPositiveButton(R.string.Connect, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The typed password is stored as bytes in the platform default
							// charset before connecting, and the checkbox's state is saved even if
							// the connect fails.
							pref.setPassword(password.getText().toString().getBytes());
							pref.setAutoConnect(autocb.isChecked());
							try {
								pref.connect(applicationContext, DezethUDPDriver.this);
							} catch (IOException e) {
								e.printStackTrace();
								pref.setAutoConnect(false);
								makeToast(R.string.Connection_failed);
							}
						}
					}).show();
				break;
		}
	}

	public void makeToast(final String text) {
		// Toasts are posted to the handler so updater, device and network threads can call this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void makeToast(final int textId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(applicationContext, textId, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void finishedUpdate(InterfaceUpdater updater, DevicePreference prefs) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		makeToast("UPDATE DONE");
		// After flashing, the device is marked undiscovered so the list waits for its next
		// announcement.
		prefs.setDiscovered(false);
		notifyAdapter();
	}

	@Override
	public void errorDuringUpdate(InterfaceUpdater updater, int error) {
		System.err.println("interface update error: "+error);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		makeToast(R.string.Unknown_error_during_update);
	}

	@Override
	public void updateSentLengthChanged(InterfaceUpdater updater, int sent) {
		// The progress dialog's value is the sent count as reported by the updater.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(sent);
		}
	}
	
	@Override
	public void start() {
		// A failure to join the group is only printed, and receiving still starts.
		try {
			joinMulticastGroup(groupAddress);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.start();
	}

	@Override
	public void close() {
		try {
			leaveMulticastGroup(groupAddress);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.close();

		// Each device is closed after the socket, and the list is emptied, so the driver keeps no
		// devices afterwards.
		for (DevicePreference p : prefs) {
			p.close();
		}
		prefs.clear();
	}

	@Override
	public void deviceStateCallback(Device device, DeviceState state) {
		switch (state) {
			case CONNECTED:
				makeToast(R.string.Connected);
				break;
			case CONNECTION_FAILED:
				makeToast(R.string.Connection_failed);
				device.prefs.setAutoConnect(false);
				device.prefs.setDiscovered(false);
				break;
			case TIMED_OUT:
				makeToast(R.string.Connection_lost);
				device.prefs.setDiscovered(false);
				break;
			case MANUAL_DISCONNECT:
				makeToast(R.string.Disconnected);
				device.prefs.setAutoConnect(false);
				device.prefs.setDiscovered(false);
				break;
			case CONFIGURE_CALLBACK_SUCCESS:
				makeToast(R.string.Reconfigured);
				break;
			case CONFIGURE_CALLBACK_FAILED:
				makeToast(R.string.Configure_failed);
				break;
			case CONFIGURE_CALLBACK_REBOOTING:
				makeToast(R.string.Reconfigured_device_rebooting);
				device.prefs.setDiscovered(false);
				break;
		}
		notifyAdapter();
		// The callback always gets the combined state from getConnectionState; a callback that is
		// also a UserAppCallback also gets the raw device state.
		if (connectionCallback != null) {
			connectionCallback.connectionChanged(this, getConnectionState());
		}
		if (connectionCallback instanceof UserAppCallback) {
			((UserAppCallback)connectionCallback).deviceStateCallback(device, state);
		}
	}
	
	/**
	 * Hands the packet to each known device.
	 */
	public void driverSend(byte[] array) {
		for (DevicePreference p : prefs) {
			p.driverSend(array);
		}
	}
	
	/**
	 * Builds the DMX packet: bytes 0-5 from the header, the DMX message id at 6-7, the parameter
	 * at 8 and the channel data from 9 on. For example, 512 channels give a 521-byte packet.
	 */
	public void sendDMX(byte[] dmx) {
		byte[] send = Arrays.copyOf(config.header, dmx.length + 9);
		int pos = 6;
		System.arraycopy(Utils.shortToByteArray_BigEndian(config.dmxMid), 0, send, pos, 2);
		pos += 2;
		send[pos++] = config.dmxParameter;
		System.arraycopy(dmx, 0, send, pos, dmx.length);
		driverSend(send);
	}
	
	/**
	 * Format is the device count followed by each device's own record; load() reads the same
	 * order.
	 */
	public void save(ObjectOutputStream os) throws IOException {
		os.writeInt(prefs.size());
		for (DevicePreference p : prefs) {
			p.write(os);
		}
	}
	
	public static DezethUDPDriver load(Context context, ConnectionCallback callback, ObjectInputStream is, InterfaceConfig config) throws IOException {
		DezethUDPDriver result = new DezethUDPDriver(context, callback, config);
		try {
			// The count is read before the list is cleared, so if this read fails the
			// constructor's entry stays.
			int count = is.readInt();
			result.prefs.clear(); // the saved list replaces the constructor's entry, which it holds unless forgotten
			for (int i = 0; i < count; i++) {
				DevicePreference loaded = DevicePreference.load(is, config);
				// Records that load as null are skipped, so the list can end up shorter than
				// count. A read error is printed and the devices read so far are kept.
				if (loaded != null) {
					result.prefs.add(loaded);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public ConnectionState getConnectionState() {
		ConnectionState result = ConnectionState.DISCONNECTED;
		for (DevicePreference p : prefs) {
			switch (p.getState()) {
				case CONNECTING:
					result = ConnectionState.CONNECTING;
					break;
				case CONNECTED:
					return ConnectionState.CONNECTED;
			}
		}
		return result;
	}

	@Override
	public void onUnknownPacketArrived(Device d, DatagramPacket packet) {
		if (connectionCallback instanceof UserAppCallback) {
			((UserAppCallback)connectionCallback).onUnknownPacketArrived(d, packet);
		}
	}

    /**
     * Delayed refresh scheduled by announcementReceived. It is a single instance, so
     * removeCallbacks can cancel the pending one.
     */
    private final Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			DezethUDPDriver.this.notifyAdapter();
		}
	};

}

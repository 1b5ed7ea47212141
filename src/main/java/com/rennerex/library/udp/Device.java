/*
 * Connects to one UDP-attached interface and keeps that link alive. It also pushes configuration
 * messages with retries and runs RDM exchanges to discover fixtures and to read or write their
 * parameters. Incoming datagrams enter onMessageReceived, are dropped unless they start with the
 * configured header, and are then dispatched on the 16-bit message id at offset 6. Connection
 * timeouts and config resends are scheduled on a Handler. RDM requests wait in a queue whose head
 * a background thread resends until a reply with the same sequence number removes it. Discovered
 * fixtures become RdmPreference entries shown in a list dialog, and state changes go to the
 * DeviceCallback.
 */
package com.rennerex.library.udp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.norlevio.android.driver.udp.AndroidUDPDriver;
import com.norlevio.android.list.Adapterable;
import com.norlevio.android.list.ObjectAdapter;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionState;
import com.norlevio.general.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * State moves from NOT_STARTED to CONNECTING in start(), then to CONNECTED on the first keep-up.
 * Missing replies lead to CONNECTION_FAILED or TIMED_OUT, and close()/disconnect() set
 * MANUAL_DISCONNECT. The three CONFIGURE_CALLBACK values are only passed to the callback and are
 * never stored in state.
 */
public class Device extends AndroidUDPDriver implements Connectable {
	/**
	 * Milliseconds the first keep-up may take after start() before the attempt is reported as
	 * CONNECTION_FAILED.
	 */
	public static final int CONNECTION_TIMEOUT = 3000;
	/**
	 * Milliseconds between resends of one configuration message.
	 */
	public static final int CONFIG_TIMEOUT = 500;
	/**
	 * Milliseconds allowed after each keep-up answer before the link is reported as TIMED_OUT.
	 */
	public static final int KEEPUP_TIMEOUT = 6000;
	
	/**
	 * Total number of sends for one configuration message. With CONFIG_TIMEOUT of 500 ms, five
	 * sends span about 2 s, and the failure callback fires in the same run as the fifth send.
	 */
	protected static final int MAX_CONFIG_TRIES = 5;
	/**
	 * Interval in ms at which the RDM sender thread resends the queue head while no matching reply
	 * has arrived.
	 */
	private static final int THREAD_FREQUENCY = 300;
	/**
	 * Longest idle wait in ms of the RDM sender thread before it queues a new discovery request.
	 */
	private static final int RDM_TIMEOUT = 10000;

	/* RDM PARAMETER IDS */
	private static final short DEVICE_INFO = 96;
	/**
	 * Parameter ids are written as the 16-bit parameter field of GET/SET messages and matched
	 * against the first two bytes of reply parameter data.
	 */
	private static final short DEVICE_MODEL_DESCRIPTION = 128;
	private static final short MANUFACTURER_LABEL = 129;
	private static final short DEVICE_LABEL = 130;
	private static final short SOFTWARE_VERSION_LABEL = 192;
	private static final short DMX_PERSONALITY = 224;
	private static final short DMX_PERSONALITY_DESCRIPTION = 225;
	private static final short DMX_START_ADDRESS = 240;
	private static final short IDENTIFY_DEVICE = 4096;

	/* NETWORK RDM COMMAND CLASSES */
	static final short NET_RDM_GETDEVLIST = 1;
	/**
	 * Command class is the 16-bit field at offsets 9-10 of every RDM message, after the 1-byte
	 * sequence number at offset 8.
	 */
	static final short NET_RDM_GET = 2;
	static final short NET_RDM_SET = 3;

	/* NETWORK ERROR CODES */
	static final short NET_ERROR_NONE = 0;
	/**
	 * Error code is the 16-bit field following the command class in replies. Only NET_ERROR_NONE
	 * changes data, and for device-list requests NET_ERROR_BUSY triggers a new request; other
	 * codes are ignored.
	 */
	static final short NET_ERROR_LENGTH = 1;
	static final short NET_ERROR_DATA_OUT_OF_RANGE = 2;
	static final short NET_ERROR_BUSY = 3;
	static final short NET_ERROR_UNKNOWN_COMMAND = 4;
	static final short NET_ERROR_TIMEOUT = 5;
	static final short NET_ERROR_GENERAL = 6;
	
	/**
	 * Receives both connection transitions and configuration results. For configuration results
	 * the state argument is not what getState() returns, because those results leave state
	 * unchanged.
	 */
	public static interface DeviceCallback {
		public void deviceStateCallback(final Device device, final DeviceState state);
	}
	
	public static enum DeviceState {
		NOT_STARTED,
		CONNECTING,
		CONNECTED,
		CONNECTION_FAILED,
		TIMED_OUT,
		MANUAL_DISCONNECT,
		CONFIGURE_CALLBACK_SUCCESS, 
		CONFIGURE_CALLBACK_FAILED,
		CONFIGURE_CALLBACK_REBOOTING
	}
	
	/**
	 * Supplies the target address and port for every send, and holds the rndx bytes used to encode
	 * connect and keep-up answers.
	 */
	public final DevicePreference prefs;
	
	/**
	 * Written only by start(), the keep-up branch, timeoutRunnable, close() and disconnect().
	 */
	private DeviceState state;
	
	private DeviceCallback callback;
	
	/**
	 * Number of sends of the current configuration message; reconfigure resets it to 0 and
	 * configRunnable increments it.
	 */
	private int configTry = 0;
	/**
	 * Written into byte 8 of every configuration send, so retries carry the same number until a
	 * reply advances it. Increments skip 0 when the byte wraps (127, -128, ..., -1, then 1).
	 */
	private byte configSeqNum = 1;
	/**
	 * Next RDM sequence number, placed in byte 8 of each RDM request and used to match replies to
	 * the queue head. It also skips 0 on wrap.
	 */
	private byte rdmSeqNum = 1;

	private final InterfaceConfig config;

	/**
	 * Builds the driver but sends nothing; start() must be called to begin connecting.
	 */
	public Device(final Context c, final DevicePreference prefs, final InterfaceConfig cfg) throws IOException {
		super(c, 0, 4096);
		this.prefs = prefs;
		this.state = DeviceState.NOT_STARTED;
		this.config = cfg;
	}

	@Override
	public void start() {
		super.start();

		state = DeviceState.CONNECTING;

		// Cancels a timeout left from an earlier start so only one is pending, armed for 3 s from
		// now.
		handler.removeCallbacks(timeoutRunnable);

		sendConnect();

		handler.postAtTime(timeoutRunnable, CONNECTION_TIMEOUT + SystemClock.uptimeMillis());
	}
	
	public void sendConnect() {
		/* CONNECT MESSAGE FORMATION */
		if (state == DeviceState.CONNECTING) {
			// The 24-byte connect message holds the configured header in the bytes before offset
			// 6, MID_CONNECT at offsets 6-7 and rndx-encoded data from offset 8. It is sent only
			// while CONNECTING, and each send reports CONNECTING to the callback.
			final byte[] send = new byte[24];

			/* INSERT BASIC HEADER */
			System.arraycopy(config.header, 0, send, 0, config.header.length);

			/* INSERT LEVEL */
			System.arraycopy(Utils.shortToByteArray_BigEndian(DezethUDPDriver.MID_CONNECT), 0, send, 6, 2);

			/* INSERT RANDOMX */
			prefs.rndxEncode(send, 8);

			/* SEND */
			send(send, prefs.getAddress(), prefs.getRemotePort());
			
			if (callback != null) callback.deviceStateCallback(Device.this, state);
		}
	}

	@Override
	protected void onMessageReceived(final DatagramPacket packet) {

		Log.v("Device", "onMessageReceived(): data in to device");

		// Trims the receive buffer to the datagram's real length so all later length checks
		// reflect what arrived.
		final byte[] packetData = Arrays.copyOf(packet.getData(),
				packet.getLength());

		/* FILTERING OUT INVALID MESSAGES */
		if (packetData.length >= 9) {
			// Nine bytes are the least that holds a 6-byte header, the 2-byte message id and the
			// result byte at offset 8. Any header byte mismatch drops the packet silently.
			for (int i = 0; i < config.header.length; i++) {
				if (packetData[i] != config.header[i]) {
					return;
				}
			}

			int offset = 6;
			final short level = Utils.byteArrayToShort_BigEndian(packetData,
					offset);
			offset += 2;

			/* FILTERING THROUGH LEVEL TYPES */
			switch (level) {
                /* CONFIGURATION CALLBACK */
                case DezethUDPDriver.MID_CONFIG2:
                    // Any MID_CONFIG2 reply stops the resends and advances the sequence number;
                    // the reply's own sequence byte is not compared.
                    handler.removeCallbacks(configRunnable);
                    configSeqNum++;
                    if (configSeqNum == 0)
                        configSeqNum++;
                    // Stores the holder last passed to reconfigure as the device's current
                    // configuration.
                    prefs.setConfig(configdata);

                    // Byte 8 carries the result. 0 reports success, while 1 closes prefs and
                    // reports rebooting; any other value gets no callback.
                    switch (packetData[8]) {
                    /* SUCCESSFUL SETTINGS SET */
                        case 0:
                            if (callback != null)
                                callback.deviceStateCallback(Device.this,
                                        DeviceState.CONFIGURE_CALLBACK_SUCCESS);
                            break;

                        /* DEVICE IS REBOOTING */
                        case 1:
                            prefs.close();
                            if (callback != null)
                                callback.deviceStateCallback(Device.this,
                                        DeviceState.CONFIGURE_CALLBACK_REBOOTING);
                            break;
                    }
                    break;

				/* CONNECTION STATE */
				case DezethUDPDriver.MID_KEEPUP:
					// Any keep-up cancels the pending timeout. It is armed again below only in
					// CONNECTED, so keep-ups arriving after a timeout or a manual disconnect are
					// ignored.
					handler.removeCallbacks(timeoutRunnable);

					// The first keep-up completes the connection and falls straight into the
					// CONNECTED branch, so it is answered in the same call.
					if (state == DeviceState.CONNECTING) {
						state = DeviceState.CONNECTED;
						prefs.setStatus(DevicePreference.STATUS_CONNECTED);
						if (callback != null)
							callback.deviceStateCallback(Device.this, state);
					}

					if (state == DeviceState.CONNECTED) {
						// UPDATE RNDX
						final byte[] rndx = Arrays.copyOfRange(packetData, 8, 24);

						// Bytes 8-23 are the new rndx, with copyOfRange padding zeros if the
						// packet is shorter than 24. For any vid other than 10666, byte 2 is XORed
						// with 'G' (0x10 becomes 0x57) and byte 14 is incremented with byte
						// wraparound before storing.
						if (prefs.getVid() != 10666) {
							rndx[2] ^= 'G';
							rndx[14] += 1;
						}

						prefs.setRndx(rndx);

						// SEND KEEPUP
						final byte[] send = Arrays.copyOf(config.header, 24);
						System.arraycopy(Utils
								.shortToByteArray_BigEndian(DezethUDPDriver.MID_KEEPUP_ANS), 0,
								send, 6, 2);
						prefs.rndxEncode(send, 8);
						send(send, prefs.getAddress(), prefs.getRemotePort());

						prefs.setDiscovered(true);

						// The next keep-up must arrive within KEEPUP_TIMEOUT, or timeoutRunnable
						// reports TIMED_OUT.
						handler.postAtTime(timeoutRunnable, KEEPUP_TIMEOUT
								+ SystemClock.uptimeMillis());
					}
					break;

					// RDM
				case DezethUDPDriver.MID_RDM:
					System.out.println("DEVICE RDM IN");
					
					// An RDM reply needs the sequence byte, command class and error code after the
					// id, so at least 13 bytes in total; shorter ones are ignored.
					if (packetData.length < offset + 5) break;
					
					final byte seqnum = packetData[offset++];
					// Returns the queued command only when its sequence number matches the queue
					// head. Otherwise the head stays queued and the sender thread keeps resending
					// it.
					final RdmCommand cmd = removeCommand(seqnum);
					final short cmdclass = Utils.byteArrayToShort_BigEndian(packetData, offset);
					offset += 2;
					final short errorcode = Utils.byteArrayToShort_BigEndian(packetData, offset);
					offset += 2;
					switch (cmdclass) {
						case NET_RDM_GETDEVLIST:
							switch (errorcode) {
								case NET_ERROR_NONE:
									// A device-list reply carries a 16-bit field and then 18-byte
									// records: manufacturer 2, product 4, control fields 2, model
									// 2, software 4, subdevice count 2 and 2 trailing bytes. A
									// partial record at the end is skipped by the loop condition.
									if (packetData.length < offset + 2) break;
									final short deversize = Utils.byteArrayToShort_BigEndian(packetData, offset);
									offset += 2;

									while (offset + 18 <= packetData.length) {
										short manid = Utils.byteArrayToShort_BigEndian(packetData, offset);
										offset += 2;
										final int prodid = Utils.byteArrayToInt_BigEndian(packetData, offset);
										offset += 4;
										

										// Reuses the existing entry for the same UID so labels and
										// info fetched earlier survive rediscovery.
										RdmPreference preference = null;
										for (final RdmPreference pref : rdms) {
											if (pref.uidEquals(manid, prodid)) {
												preference = pref;
												break;
											}
										}
										
										if (preference == null) preference = new RdmPreference(manid, prodid);
										
										// Records collect in rdms_temp across replies and replace
										// the shown list only when the collection ends.
										rdms_temp.add(preference);
										
										short controlfield = Utils.byteArrayToShort_BigEndian(packetData, offset);
										preference.setControlFields(controlfield);
										offset+=2;
										
										short deviceModelId = Utils.byteArrayToShort_BigEndian(packetData, offset);
										preference.setDeviceModelId(deviceModelId);
										offset+=2;
										
										int softwareId = Utils.byteArrayToInt_BigEndian(packetData, offset);
										preference.setSoftwareId(softwareId);
										offset+=4;
										
										short subdevicecnt = Utils.byteArrayToShort_BigEndian(packetData, offset);
										preference.setSubDeviceCount(subdevicecnt);
										offset+=2;

										// trailing field, not used
										Utils.byteArrayToShort_BigEndian(packetData, offset);
										offset += 2;
									}
									
									// A nonzero value in the leading field asks again with the
									// discovery flag off. Zero ends the collection and hands the
									// gathered records to the handler thread.
									if (deversize != 0) getRdmList(false);
									else {
										replaceTempList();
									}
									break;

								case NET_ERROR_BUSY:
									// The interface reported busy, so the request is queued again
									// without the discovery flag.
									getRdmList(false);
									break;
							}
							
							/* GETDEVLIST END */
							break;
						case NET_RDM_GET:
							// Handled only when the reply matches the queue head and carries at
							// least the 6-byte UID. The rest of the packet, from resource type on,
							// goes to RdmPreference.applyGetData.
							if (cmd != null && errorcode == NET_ERROR_NONE && packetData.length >= offset + 6) {
								final short manid = Utils.byteArrayToShort_BigEndian(packetData, offset);
								offset += 2;
								final int prodid = Utils.byteArrayToInt_BigEndian(packetData, offset);
								offset += 4;
								
								RdmPreference pref = null;

								for (final RdmPreference prefv : rdms) {
									if (prefv.uidEquals(manid, prodid)) {
										pref = prefv;
										break;
									}
								}
								// Replies for UIDs not in the shown list are dropped.
								if (pref != null) {
									pref.applyGetData(packetData, offset);
									notifyAdapter();
								}
								break;
							}
							
							break;
							
						case NET_RDM_SET:
							// The stored values come from the queued SET command, not from the
							// reply. After the 11-byte head its payload is manufacturer 2, product
							// 4, subdevice 2, parameter 2 and then the value, matching setInfo's
							// layout.
							if (cmd != null && errorcode == NET_ERROR_NONE) {
								// payload of the original set command, after the 11 byte message head
								final byte[] content = Arrays.copyOfRange(cmd.data, 11, cmd.data.length);
								int ct_offset = 0;
								short manid = Utils.byteArrayToShort_BigEndian(content, ct_offset);
								ct_offset += 2;
								final int prodid = Utils.byteArrayToInt_BigEndian(content, ct_offset);
								ct_offset += 4;
								final int subdevnr = Utils.byteArrayToShort_BigEndian(content, ct_offset);
								ct_offset += 2;
								final short setcommand = Utils.byteArrayToShort_BigEndian(content, ct_offset);
								ct_offset += 2;
								
								RdmPreference pref = null;

								for (final RdmPreference prefv : rdms) {
									if (prefv.uidEquals(manid, prodid)) {
										pref = prefv;
										break;
									}
								}
								// Subdevice 0 addresses the root device and 1..n address
								// subdevices[n-1]; other numbers are ignored.
								if (pref != null && subdevnr >= 0 && subdevnr <= pref.subdevices.size()) {
									RdmPreference.SubDevice dev;
									if (subdevnr == 0) {
										dev = pref.rootdevice;
									} else {
										dev = pref.subdevices.get(subdevnr-1);
									}
									switch (setcommand) {
										
										case DEVICE_LABEL:
											// The label is decoded from the sent bytes with the
											// platform default charset.
											dev.deviceLabel = new String(content, ct_offset, content.length-ct_offset);
											notifyAdapter();
											break;
										case DMX_PERSONALITY:
											if (dev.info != null) {
												// Personality numbers are 1-based. Setting
												// personality 2 copies the footprint of
												// personalityDesc[1] if that description has
												// arrived.
												dev.info.currentPersonality = 0xff & content[ct_offset];
												final int persIndex = dev.info.currentPersonality-1;
												if (dev.info.personalityDesc != null && persIndex >= 0 && persIndex < dev.info.personalityDesc.length
														&& dev.info.personalityDesc[persIndex] != null)
													dev.info.dmxFootprint = (short) dev.info.personalityDesc[persIndex].footprint;
											}
											break;
										case DMX_START_ADDRESS:
											// The start address is the 16-bit big-endian value
											// that was sent.
											if (dev.info != null) dev.info.dmxAddress = Utils.byteArrayToShort_BigEndian(content, ct_offset);
											break;
										case IDENTIFY_DEVICE:
											// Any nonzero byte means identify is on.
											dev.identify = content[ct_offset] != 0;
											break;
											
										default:
											break;
									}
								}
								Log.wtf("com.dezeth.library.udp.Device.onMessageReceived()", "set-et kaptunk az interfacet\ufffdl");
								break;
							}
							
							break;
					}
					break;
					
				/* CALLBACK FOR UNDEFINED PACKETS */
				default:
					// Messages with unknown ids go, with the original packet, to the callback only
					// when it is a UserAppCallback.
					if (callback != null
							&& callback instanceof UserAppCallback)
						((UserAppCallback) callback).onUnknownPacketArrived(this,
								packet);
					break;
			}
		}
	}

	/**
	 * Ignored unless CONNECTED. The message is built on a separate thread, and only then is
	 * configRunnable posted to the handler to start the send/retry cycle. An earlier cycle is
	 * cancelled first and configTry restarts at 0.
	 */
	public void reconfigure(final ConfigHolder holder) {
		if (state == DeviceState.CONNECTED) {
			handler.removeCallbacks(configRunnable);

			configTry = 0;
			configdata = holder;

			new Thread(new Runnable() {
				@Override
				public void run() {
					configMessage = configdata.getConfigMessage();
					handler.post(configRunnable);
				}
			}).start();
		}
	}

	/* CONFIG STUFF */
	private byte[] configMessage;
	
	/**
	 * The holder being sent; the config reply stores it into prefs.
	 */
	private ConfigHolder configdata;
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so that thread must
	 * have one. All timeouts, retries and list updates run there.
	 */
	private final Handler handler = new Handler();
	
	/* CONFIG RUNNABLE */
	private final Runnable configRunnable = new Runnable() {
		// Sends the configuration with the current sequence number in byte 8, then reschedules
		// itself every CONFIG_TIMEOUT until a reply removes it or MAX_CONFIG_TRIES sends have been
		// made.
		@Override
		public void run() {
			/* SEND */
			configMessage[8] = configSeqNum;
			// Overwriting byte 8 in place keeps the built message; only the sequence number
			// changes between sends.
			send(configMessage, prefs.getAddress(), prefs.getRemotePort());

			/* RETRY UNTIL ANSWERED OR OUT OF TRIES */
			configTry++;

			// After send n, configTry is n. Sends 1-4 schedule another attempt, and the fifth
			// reports CONFIGURE_CALLBACK_FAILED without rescheduling.
			if (configTry < MAX_CONFIG_TRIES) {
				handler.postAtTime(this, CONFIG_TIMEOUT
						+ SystemClock.uptimeMillis());
			} else {
				/* CALLBACK FAIL */
				if (callback != null)
					callback.deviceStateCallback(Device.this,
							DeviceState.CONFIGURE_CALLBACK_FAILED);
			}
		}
	};

	/* TIMEOUT RUNNABLE */
	private final Runnable timeoutRunnable = new Runnable() {
		// Fires when no keep-up arrived in time. CONNECTING becomes CONNECTION_FAILED and
		// CONNECTED becomes TIMED_OUT, each reported to the callback. Already-ended states change
		// nothing, NOT_STARTED and any other state throw, and every non-throwing case closes
		// prefs.
		@Override
		public void run() {
			/* CONNECTION HAS TIMED OUT. NO OTHER MESSAGE ARRIVED IN TIME. */
			switch (state) {
			case NOT_STARTED:
				throw new RuntimeException("NAGY ERROR, NOT STARTED \ufffdS TIMEOUTRUNNABLE com.norlevio.dezeth.udp.NewDevice");

			case CONNECTING:
				state = DeviceState.CONNECTION_FAILED;
				if (callback != null)
					callback.deviceStateCallback(Device.this, state);
				break;

			case CONNECTED:
				state = DeviceState.TIMED_OUT;
				if (callback != null)
					callback.deviceStateCallback(Device.this, state);
				break;

			case CONNECTION_FAILED:
				break;

			case TIMED_OUT:
				break;

			case MANUAL_DISCONNECT:
				break;

			default:
				throw new RuntimeException("NAGY ERROR, default case \ufffdS TIMEOUTRUNNABLE com.norlevio.dezeth.udp.NewDevice");
			}
			prefs.close();
		}
	};

	/**
	 * Cancels both scheduled runnables so no retry or timeout callback fires after the driver
	 * closes. It does not notify the callback.
	 */
	@Override
	public void close() {
		state = DeviceState.MANUAL_DISCONNECT;

		handler.removeCallbacks(timeoutRunnable);
		handler.removeCallbacks(configRunnable);

		super.close();
	}

	/**
	 * Same as close(), but also reports MANUAL_DISCONNECT to the callback.
	 */
	public void disconnect() {
		close();

		state = DeviceState.MANUAL_DISCONNECT;
		if (callback != null)
			callback.deviceStateCallback(Device.this, state);
	}

	/**
	 * Sends the bytes as given to the device's address and port, with no header or rndx added.
	 */
	public void driverSend(final byte[] msg) {
		send(msg, prefs.getAddress(), prefs.getRemotePort());
	}

	public DeviceState getState() {
		return state;
	}

	public void setCallback(DeviceCallback callback) {
		this.callback = callback;
	}

	/* RDM STUFF */
	private transient List<RdmPreference> rdms = new ArrayList<RdmPreference>();
	/**
	 * rdms is the list behind the dialog adapter, rewritten on the handler thread under its own
	 * monitor. rdms_temp gathers device-list records on the receive path until replaceTempList
	 * swaps them in.
	 */
	private transient List<RdmPreference> rdms_temp = new ArrayList<RdmPreference>();
	/**
	 * Wakes the sender thread from its idle wait when a command is queued or the driver closes.
	 */
	private final Object listLock = new Object();
	/**
	 * Non-null only while the RDM list dialog is open; rdmRunnable also uses it as its run
	 * condition.
	 */
	private ObjectAdapter adapter;

	/**
	 * FIFO of pending RDM requests. The head is the one being sent, and it leaves only through a
	 * matching reply or clearCommands.
	 */
	private transient List<RdmCommand> commands = new ArrayList<RdmCommand>();

	/**
	 * Sorting and refreshing happen on the handler thread, and nothing is posted while no dialog
	 * is open.
	 */
	private void notifyAdapter() {
		if (adapter != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (adapter != null) {
						synchronized (rdms) {
							Collections.sort(rdms);
						}
						adapter.notifyDataSetChanged();
					}
				}
				
			});
		}
	}

	/**
	 * Swaps in the collected list and queues GETs for every field still unknown. With no dialog
	 * open nothing is posted, so rdms_temp keeps its records until showRdmDialog clears it.
	 */
	private void replaceTempList() {
		if (adapter != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (adapter != null) {
						synchronized (rdms) {
							rdms.clear();
							rdms.addAll(rdms_temp);
							rdms_temp.clear();
							Collections.sort(rdms);
						
							checkQuery();
						}
						adapter.notifyDataSetChanged();
					}
				}
				
			});
		}
	}

	/**
	 * Builds a 12-byte request: header 6, MID_RDM 2, sequence 1, GETDEVLIST class 2 and a
	 * discovery flag byte. Being synchronized on the Device keeps sequence numbering consistent
	 * across the threads that queue requests.
	 */
	private synchronized void getRdmList(final boolean discovery) {
		final byte[] data = Arrays.copyOf(config.header, 12);
		
		final byte seqnum = rdmSeqNum;
		rdmSeqNum++;
		if (rdmSeqNum == 0) rdmSeqNum++;
		
		int offset = 6;

		Utils.shortToByteArray_BigEndian(DezethUDPDriver.MID_RDM, data, offset);
		offset += 2;
		data[offset++] = seqnum;
		Utils.shortToByteArray_BigEndian(NET_RDM_GETDEVLIST, data, offset);
		offset += 2;
		data[offset] = (byte) (discovery ? 1 : 0);

		addCommand(new RdmCommand(data, seqnum));
	}

	/**
	 * The request is 21 bytes plus options: header 6, id 2, sequence 1, class 2, manufacturer 2,
	 * product 4, subdevice index 2 and parameter 2. Options follow, such as the 1-based
	 * personality number for DMX_PERSONALITY_DESCRIPTION.
	 */
	private synchronized void getInfo(final RdmPreference.SubDevice device, final short command, final byte... option) {
		int msgsize = 21;
		
		msgsize += option != null ? option.length : 0;
		
		final byte[] data = Arrays.copyOf(config.header, msgsize);

		final byte seqnum = rdmSeqNum;
		rdmSeqNum++;
		if (rdmSeqNum == 0) rdmSeqNum++;
		
		int offset = 6;

		Utils.shortToByteArray_BigEndian(DezethUDPDriver.MID_RDM, data, offset);
		offset += 2;
		data[offset] = seqnum;
		offset++;
		Utils.shortToByteArray_BigEndian(NET_RDM_GET, data, offset);
		offset += 2;
		Utils.shortToByteArray_BigEndian(device.getUid().manufacturerId, data, offset);
		offset += 2;
		Utils.intToByteArray_BigEndian(device.getUid().pid, data, offset);
		offset += 4;
		Utils.shortToByteArray_BigEndian(device.deviceindex, data, offset);
		offset += 2;
		Utils.shortToByteArray_BigEndian(command, data, offset);
		offset += 2;
		if (option != null) {
			System.arraycopy(option, 0, data, offset, option.length);
		}
		
		addCommand(new RdmCommand(data, seqnum));
	}
	
	/**
	 * Uses the same layout as getInfo with the SET class. It is queued as a priority command so
	 * user changes go out before pending GETs.
	 */
	private synchronized void setInfo(final RdmPreference.SubDevice device, final short command, final byte... data) {
		int msgsize = 21;
		
		msgsize += data != null ? data.length : 0;
		
		final byte[] send = Arrays.copyOf(config.header, msgsize);

		final byte seqnum = rdmSeqNum;
		rdmSeqNum++;
		if (rdmSeqNum == 0) rdmSeqNum++;
		
		int offset = 6;

		Utils.shortToByteArray_BigEndian(DezethUDPDriver.MID_RDM, send, offset);
		offset += 2;
		send[offset] = seqnum;
		offset++;
		Utils.shortToByteArray_BigEndian(NET_RDM_SET, send, offset);
		offset += 2;
		Utils.shortToByteArray_BigEndian(device.getUid().manufacturerId, send, offset);
		offset += 2;
		Utils.intToByteArray_BigEndian(device.getUid().pid, send, offset);
		offset += 4;
		Utils.shortToByteArray_BigEndian(device.deviceindex, send, offset);
		offset += 2;
		Utils.shortToByteArray_BigEndian(command, send, offset);
		offset += 2;
		if (data != null) {
			System.arraycopy(data, 0, send, offset, data.length);
		}

		addPriorityCommand(new RdmCommand(send, seqnum));
	}
	
	/**
	 * The head may already be in flight awaiting its reply, so the new command goes to index 1 and
	 * is sent next. On an empty queue it becomes the head.
	 */
	private void addPriorityCommand(final RdmCommand command) {
		synchronized (commands) {
			if (commands.size() > 0) {
				commands.add(1, command);
			} else {
				commands.add(command);
			}
		}
		synchronized (listLock) {
			listLock.notify();
		}
	}
	
	/**
	 * Appends to the queue and wakes the sender thread if it is idling.
	 */
	private void addCommand(final RdmCommand command) {
		synchronized (commands) {
			commands.add(command);
		}
		synchronized (listLock) {
			listLock.notify();
		}

	}
	
	private final Runnable rdmRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs until the RDM dialog it was started for is dismissed or the driver closes, both of
			// which null the adapter; a reopened dialog's new adapter starts its own thread. The
			// head is resent every THREAD_FREQUENCY (300 ms) until its reply wakes cmdLock early and
			// removes it. Once the list is empty the loop waits up to RDM_TIMEOUT (10 s) for new
			// work, then queues a fresh discovery.
			final ObjectAdapter shown = adapter;
			while (adapter != null && adapter == shown) {
				// Both the queue-drain path and the discovery path run again until the adapter
				// changes.
				if (commands.size() > 0) {
					// sendCommand returns false once the queue is empty, ending this inner resend
					// loop.
					while (adapter != null && adapter == shown && sendCommand()) {
						Log.v("Send command", "Send command");
						synchronized (cmdLock) {
							try {
								cmdLock.wait(THREAD_FREQUENCY);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					synchronized (listLock) {
						try {
							listLock.wait(RDM_TIMEOUT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.v("discovery", "discovery");
					
					// The discovery request lands in the empty queue, so the next pass sends it.
					getRdmList(true);
				}
			}
		}

	};

	/**
	 * Notified by removeCommand so the sender thread moves to the next head at once instead of
	 * waiting out THREAD_FREQUENCY.
	 */
	private final Object cmdLock = new Object();

	/**
	 * Only the head is checked, and a reply matching any other queued sequence number returns
	 * null.
	 */
	private RdmCommand removeCommand(final byte seqnum) {
		RdmCommand cmd = null;
		synchronized (commands) {
			if (commands.size() > 0) {
				if (commands.get(0).seqEquals(seqnum)) {
					cmd = commands.remove(0);
					synchronized (cmdLock) {
						cmdLock.notify();
					}
				}
			}
		}
		return cmd;
	}

	/**
	 * Sends the head without removing it; removal happens only in removeCommand when the matching
	 * reply arrives.
	 */
	private boolean sendCommand() {
		boolean ret = false;
		
		synchronized (commands) {
			if (commands.size() > 0) {
				final RdmCommand cmd = commands.get(0);
				
				System.out.println(Utils.unsignedArrayToString(cmd.data));
				send(cmd.data, prefs.getAddress(), prefs.getRemotePort());
				ret = true;
			}
		}
		return ret;
	}

	private void clearCommands() {
		synchronized (commands) {
			commands.clear();
		}

	}
	
	
	/**
	 * Creates views, so it must run on a UI thread. The adapter shares rdms, so list updates made
	 * on the handler thread appear after notifyDataSetChanged. Dismissing clears the adapter and
	 * rdms, which ends the sender thread on its next check.
	 */
	public void showRdmDialog (final Context context) {
		final ListView list = new ListView(context);
		adapter = new ObjectAdapter(context, rdms);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final RdmPreference pref = (RdmPreference) adapter.getItem(position);
				
				// Tapping a fixture opens the details dialog of its root device.
				pref.showRootDialog(context);
			}
			
		});
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle("RDM devices")
		.setNegativeButton(R.string.Back, null)
		.setView(list)
		.create();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				adapter = null;
				rdms.clear();
			}
		});
		dialog.show();
		
		// Stale commands and a half-collected device list from an earlier dialog are dropped
		// before discovery restarts and the sender thread starts.
		clearCommands();
		rdms_temp.clear();
		getRdmList(true);
		new Thread(rdmRunnable).start();
	}

	/**
	 * Clearing the adapter and waking the idle wait lets the sender thread exit soon after the
	 * driver closes.
	 */
	@Override
	protected void onClosed() {
		adapter = null;
		synchronized (listLock) {
			listLock.notify();
		}
	}

	/**
	 * Called from replaceTempList while holding the rdms monitor. Each fixture queues GETs for its
	 * root and subdevice fields that are still null.
	 */
	private void checkQuery() {
		synchronized (rdms) {
			for (RdmPreference pref : rdms) {
				Log.v("device", "rdms: " + pref);
				pref.query();
			}
		}
		Log.v("query", "query " + commands.size());
	}

	/**
	 * Any state other than CONNECTED or CONNECTING maps to DISCONNECTED.
	 */
	@Override
	public ConnectionState getConnectionState() {
		return state == DeviceState.CONNECTED ? ConnectionState.CONNECTED
				: state == DeviceState.CONNECTING ? ConnectionState.CONNECTING : ConnectionState.DISCONNECTED;
	}
	
	/**
	 * One discovered RDM fixture keyed by its UID, with a root device at index 0 and subdevices
	 * 1..n. It is an inner class so its dialogs can queue requests through the enclosing Device.
	 */
	class RdmPreference implements Comparable<RdmPreference>, Adapterable {

	    /**
	     * Ids given to views built in getListView so a recycled row can find them with
	     * findViewById.
	     */
	    private final static int TEXT_A_ID = 1;
	    private final static int TEXT_B_ID = 2;
	    private final static int SUBDEVICE_LAYOUT_ID = 3;
		
	/**
	 * Bit value 2 is read by hasSubDevices.
	 */
	private short controlFields;
	private short deviceModelId;
	private int softwareId;
	private SubDevice rootdevice = new SubDevice((short) 0);
	private List<SubDevice> subdevices = new ArrayList<Device.RdmPreference.SubDevice>();
	
	private final UId uId;
	
	public RdmPreference(final short manufacturerId, final int prod_id) {
		uId = new UId(manufacturerId, prod_id);
	}
	
	/**
	 * A null field means the value was never received, so query() asks for it. deviceindex goes
	 * into every request as the subdevice field.
	 */
	class SubDevice {
		DeviceInfo info = null;
		String modelDesc = null;
		String manufacturerLabel = null;
		String deviceLabel = null;
		String swVersionLabel = null;
		/**
		 * Boolean rather than boolean so null can mark an unknown state.
		 */
		Boolean identify = null;
		
		public SubDevice(final short deviceindex) {
			this.deviceindex = deviceindex;
		}

		final short deviceindex;
		
		/**
		 * Queues one GET per missing field. Calling again before replies arrive queues duplicates,
		 * because fields are filled only by replies.
		 */
		public void query() {
			if (info == null) getInfo(this, DEVICE_INFO);
			if (modelDesc == null) getInfo(this, DEVICE_MODEL_DESCRIPTION);
			if (manufacturerLabel == null) getInfo(this, MANUFACTURER_LABEL);
			if (deviceLabel == null) getInfo(this, DEVICE_LABEL);
			if (swVersionLabel == null) getInfo(this, SOFTWARE_VERSION_LABEL);
			
			if (identify == null) getInfo(this, IDENTIFY_DEVICE);
		}
		
		private boolean validModelDesc () {
			return modelDesc != null && modelDesc.length() > 0;
		}
		
		private boolean validManufacturerLabel () {
			return manufacturerLabel != null && manufacturerLabel.length() > 0;
		}
		
		private boolean validDeviceLabel () {
			return deviceLabel != null && deviceLabel.length() > 0;
		}
		
		private boolean validSwVersionLabel () {
			return swVersionLabel != null && swVersionLabel.length() > 0;
		}
		
		private boolean validIdentify () {
			return identify != null;
		}


		/**
		 * Data at offset starts with the 16-bit parameter id, and the value runs to the end of the
		 * packet. Text values take all remaining bytes, decoded with the platform default charset.
		 */
		public void applyGetData(final byte[] data, int offset) {
			if (offset < 0 || offset + 2 > data.length) return;
			final short fr_command = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			switch (fr_command) {
			case SOFTWARE_VERSION_LABEL:
				swVersionLabel = new String(data, offset, data.length-offset);
				break;
			case DEVICE_LABEL:
				deviceLabel = new String(data, offset, data.length-offset);
				break;
			case MANUFACTURER_LABEL:
				manufacturerLabel = new String(data, offset, data.length-offset);
				break;
			case DEVICE_MODEL_DESCRIPTION:
				modelDesc = new String(data, offset, data.length-offset);
				break;
			case DMX_START_ADDRESS:
				if (info != null && offset + 2 <= data.length) {
					info.dmxAddress = Utils.byteArrayToShort_BigEndian(data, offset);
					offset+=2;
				}
				break;
			case DMX_PERSONALITY:
				if (info != null && offset + 2 <= data.length) {
					final short perinfo = Utils.byteArrayToShort_BigEndian(data, offset);
					offset+=2;
					// The high byte is the current personality and the low byte the count, so
					// 0x0203 gives current 2 of 3.
					info.currentPersonality = (perinfo >>> 8) & 0xff;
					info.personalityCount = (perinfo) & 0xff;
				}
				break;
			case DEVICE_INFO:
				// DEVICE_INFO needs the full 18 bytes that DeviceInfo's constructor reads.
				if (offset + 18 > data.length) break;
				info = new DeviceInfo(data, offset);
				
				// A fresh DeviceInfo always has no descriptions, so each DEVICE_INFO reply
				// requests personalities 1..count and allocates count empty slots that later
				// replies fill.
				if (info.personalityDesc == null) {
					for (int nr = 0; nr < info.personalityCount; nr++)
						getInfo(this, DMX_PERSONALITY_DESCRIPTION, (byte)(nr+1));
					info.personalityDesc = new DeviceInfo.DmxPersonality[info.personalityCount];
				}
				break;
			case DMX_PERSONALITY_DESCRIPTION:
				if (info != null && offset + 3 <= data.length) {
					// Index is the 1-based number minus one. The footprint is read as unsigned
					// 16-bit, and the remaining bytes are the title.
					final int index = (data[offset++]&0xff)-1;
					Log.v("dmx pers desc index: " + index, Utils.unsignedArrayToString(data));
					final int dmxFootprint = 0xffff & Utils.byteArrayToShort_BigEndian(data, offset);
					offset += 2;
					final String title = new String(data, offset, data.length-offset);
					if (info.personalityDesc != null && index >= 0 && index < info.personalityDesc.length) {
						info.personalityDesc[index] = new DeviceInfo.DmxPersonality(title, dmxFootprint);
						System.out.println("set personality: " + index + " " + title + " length: " + info.personalityDesc.length);
					}
				}
				break;
				
			case IDENTIFY_DEVICE:
				if (offset < data.length) identify = !(data[offset++] == 0);
				break;
				
			default:
				break;
			}
			
			Log.wtf("applydata in: "+ fr_command + " " + this, Utils.unsignedArrayToString(data, offset, data.length-offset));
		}

		@Override
		public String toString() {
			// Prefers a non-empty device label, then the model description, then the UID text.
			return validDeviceLabel() ? deviceLabel : validModelDesc() ? modelDesc : getUid().toString();
		}		
		
		public UId getUid() {
			return uId;
		}

		/**
		 * Shows known fields, an editable label of up to 32 characters, a DMX address field of up
		 * to 3 digits, a personality spinner and an identify toggle. Save queues a SET only for
		 * values that changed.
		 */
		public void showDialog(final Context context) {
			
			LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ScrollView scroll = new ScrollView(context);
			final TableLayout descLayout = new TableLayout(context);
			descLayout.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.CENTER_HORIZONTAL);
			scroll.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			content.addView(descLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			/* MAIN SETTINGS */
			/**
			 * Model desc
			 */
			if (validModelDesc()) {
				View view = inf.inflate(R.layout.rdm_detail_row, null);
				((TextView) view.findViewById(R.id.rdm_detail_text_a)).setText("Model description:");
				((TextView) view.findViewById(R.id.rdm_detail_text_b)).setText(modelDesc);
				descLayout.addView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			/**
			 * Manufacturer label
			 */
			if (validManufacturerLabel()) {
				View view = inf.inflate(R.layout.rdm_detail_row, null);
				((TextView) view.findViewById(R.id.rdm_detail_text_a)).setText("Manufacturer label:");
				((TextView) view.findViewById(R.id.rdm_detail_text_b)).setText(manufacturerLabel);
				descLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			
			/**
			 * Software version label
			 */
			if (validSwVersionLabel()) {
				View view = inf.inflate(R.layout.rdm_detail_row, null);
				((TextView) view.findViewById(R.id.rdm_detail_text_a)).setText("Software version:");
				((TextView) view.findViewById(R.id.rdm_detail_text_b)).setText(swVersionLabel);
				descLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			
			/**
			 * Device label
			 */	
			TableRow devLabelRow = (TableRow) inf.inflate(R.layout.rdm_detail_row, null);
			((TextView) devLabelRow.findViewById(R.id.rdm_detail_text_a)).setText("Device label:");
			// The second text view is replaced by an editor; the cast relies on rdm_detail_row's
			// root being a TableRow.
			devLabelRow.removeView(devLabelRow.findViewById(R.id.rdm_detail_text_b));
			
			final EditText devLabelEt = new EditText(context);
			devLabelEt.setSelectAllOnFocus(true);
			devLabelEt.setHint("Device label");
			devLabelEt.setSingleLine(true);
			devLabelEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			devLabelEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
			
			devLabelEt.setMinimumWidth(200);
			
			if (validDeviceLabel()) {
				devLabelEt.setText(deviceLabel);
			}
			
			devLabelRow.addView(devLabelEt);
			
			descLayout.addView(devLabelRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			/**
			 * DMX footprint
			 */
			
			if (info != null) {
				View view = inf.inflate(R.layout.rdm_detail_row, null);
				((TextView) view.findViewById(R.id.rdm_detail_text_a)).setText("DMX footprint:");
				((TextView) view.findViewById(R.id.rdm_detail_text_b)).setText(info.dmxFootprint+"");
				descLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			/**
			 * DMX address
			 */
			EditText dmxet = null;
			// The address row is shown when info is not known yet or the address is not -1, the
			// value a reported 0xFFFF reads as.
			if (info == null || info.dmxAddress != -1) {
				TableRow dmxRow = (TableRow) inf.inflate(R.layout.rdm_detail_row, null);
				((TextView) dmxRow.findViewById(R.id.rdm_detail_text_a)).setText("Dmx address:");
				dmxRow.removeView(dmxRow.findViewById(R.id.rdm_detail_text_b));
				
				dmxet = new EditText(context);
				dmxet.setSelectAllOnFocus(true);
				dmxet.setHint("DMX address");
				dmxet.setSingleLine(true);
				dmxet.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				dmxet.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
				
				dmxRow.addView(dmxet);
				
				descLayout.addView(dmxRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			/**
			 * DMX Personality
			 */
			Spinner persSpinner = null;
			if (info != null) {
				// The field is prefilled only once info is known; otherwise it starts empty.
				if (dmxet != null) dmxet.setText(info.dmxAddress+"");
				if (info.personalityDesc != null) {
					// the spinner is only shown once every personality description has arrived
					boolean complete = true;
					for (DeviceInfo.DmxPersonality per : info.personalityDesc) {
						if (per == null) {
							Log.v("IF", "IF BROKEN");
							complete = false;
							break;
						}
					}
					
					if (complete) {
						TableRow persRow = (TableRow) inf.inflate(R.layout.rdm_detail_row, null);
						((TextView) persRow.findViewById(R.id.rdm_detail_text_a)).setText("Dmx personality:");
						persRow.removeView(persRow.findViewById(R.id.rdm_detail_text_b));
						
						persSpinner = new Spinner(context, Spinner.MODE_DIALOG);
						persSpinner.setAdapter(new ArrayAdapter<DeviceInfo.DmxPersonality>(context, android.R.layout.simple_spinner_item, info.personalityDesc));
						// Personalities are 1-based and spinner positions 0-based, so personality
						// 3 selects position 2. Out-of-range values leave the default selection.
						if (info.currentPersonality >= 1 && info.currentPersonality <= info.personalityDesc.length)
							persSpinner.setSelection(info.currentPersonality-1);
						
						persRow.addView(persSpinner);
						
						descLayout.addView(persRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					}
				}
			}
			/**
			 * Identify
			 */
			final ToggleButton ident = new ToggleButton(context);
			ident.setTextOff("Identify");
			ident.setTextOn("Identify");
			// An unknown identify state shows as off.
			ident.setChecked(validIdentify() ? identify : false);
			
			ident.setMinimumWidth(200);
			
			ident.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The local value changes at once, and a priority SET is queued; its reply
					// writes the same value back.
					identify = isChecked;
					setInfo(SubDevice.this, IDENTIFY_DEVICE, (byte)(identify ? 1 : 0));
				}
			});
			
			content.addView(ident, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			final Spinner spinner = persSpinner;
			final EditText text = dmxet;
			
			final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle("RDM preference title")
			.setView(scroll)
			.setNegativeButton(R.string.Back, null)
			.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
				
				int dmxaddress;
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (spinner != null) {
						final int selectedpers = spinner.getSelectedItemPosition();
						// Sends only when the selected position differs from the current
						// personality, converting back to 1-based.
						if (selectedpers != -1 && selectedpers != info.currentPersonality-1) {
							setInfo(SubDevice.this, DMX_PERSONALITY, (byte)(selectedpers+1));
						}
					}
					
					
					final String devlabel = devLabelEt.getText().toString();
					// An unknown label compares as empty, so leaving the field blank sends
					// nothing. A changed label is sent as platform-default bytes.
					if (!devlabel.equals(validDeviceLabel() ? deviceLabel : "")) setInfo(SubDevice.this, DEVICE_LABEL , devlabel.getBytes());
					
					// Without an address field, "0" is used and clamped to 1 but never sent, since
					// the check below needs the field. An empty field means 1, and values are
					// clamped to 1..512, so "999" becomes 512.
					final String dmx = text != null ? text.getText().toString() : "0";
					dmxaddress = dmx.length() > 0 ? Integer.parseInt(dmx) : 1;
					if (dmxaddress > 512) dmxaddress = 512;
					else if (dmxaddress < 1) dmxaddress = 1;
					
					// Sent only when info is known, the field exists and the value differs from
					// the stored address.
					if (info != null && text != null) {
						if ( info.dmxAddress != this.dmxaddress) {
							setInfo(SubDevice.this, DMX_START_ADDRESS, Utils.shortToByteArray_BigEndian((short) dmxaddress));
						}
					}
				}
			}).create();
			dialog.show();
		}

	}

	/**
	 * Every pair compares equal, so Collections.sort, being stable, leaves fixtures in arrival
	 * order.
	 */
	@Override
	public int compareTo(RdmPreference another) {
		return 0;
	}

	public short getControlFields() {
		return controlFields;
	}

	public void setControlFields(final short controlFields) {
		this.controlFields = controlFields;
	}

	public short getDeviceModelId() {
		return deviceModelId;
	}

	public void setDeviceModelId(final short deviceModelId) {
		this.deviceModelId = deviceModelId;
	}

	public int getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(int softwareId) {
		this.softwareId = softwareId;
	}

	/**
	 * Counts the subdevice objects actually held, not a received value.
	 */
	public short getSubDeviceCount() {
		return (short) subdevices.size();
	}

	/**
	 * Growing appends new subdevices and keeps existing ones, so 2 becoming 4 adds indexes 3 and
	 * 4. Shrinking clears the list and rebuilds it, so 3 becoming 2 recreates 1 and 2 and drops
	 * their fetched data.
	 */
	public synchronized void setSubDeviceCount(final short subDeviceCount) {
		if (subDeviceCount < subdevices.size()) subdevices.clear();
		for (short i = getSubDeviceCount(); i < subDeviceCount; i++) {
			subdevices.add(new SubDevice((short) (i+1)));
		}
	}
	
	@Override
	public String toString() {
		// Shows the UID until the root model description is known, then the root's label or
		// description, plus " (DMX: n)" when the address is known and not -1.
		return rootdevice.modelDesc == null ? uId.toString() : rootdevice.toString() + (rootdevice.info != null && rootdevice.info.dmxAddress != -1 ? " (DMX: "+rootdevice.info.dmxAddress+")" : "");
	}
	
	public synchronized Iterable<SubDevice> getSubDevices() {
		return subdevices;
	}

	public UId getUId() {
		return uId;
	}

	public boolean uidEquals(final short manufacturerId, final int prod_id) {
		return uId.manufacturerId == manufacturerId && uId.pid == prod_id;
	}
	
	public boolean hasSubDevices() {
		// Bit value 2 of the control fields decides whether the row says "no subdevices".
		return (controlFields & 2) == 2;
	}

	/**
	 * Builds the row on first use and reuses its views afterwards. One clickable line per
	 * subdevice is kept, extra lines are hidden rather than removed, and missing ones are created.
	 */
	@Override
	public synchronized View getListView(final Context context, View row, ViewGroup parent) {
		LinearLayout layout = (LinearLayout) row;
		final TextView identity;
		final TextView subdeviceIndicator;
		final LinearLayout subdeviceLayout;
		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(7, 13, 7, 13);
			identity = new TextView(context);
			identity.setId(TEXT_A_ID);
			identity.setGravity(Gravity.CENTER_VERTICAL);
			identity.setTextColor(Color.WHITE);
			identity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			
			
			subdeviceIndicator = new TextView(context);
			subdeviceIndicator.setGravity(Gravity.CENTER_VERTICAL);
			subdeviceIndicator.setId(TEXT_B_ID);
			subdeviceIndicator.setTextColor(Color.WHITE);
			subdeviceIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			subdeviceLayout = new LinearLayout(context);
			subdeviceLayout.setOrientation(LinearLayout.VERTICAL);
			subdeviceLayout.setId(SUBDEVICE_LAYOUT_ID);
			
			layout.addView(identity, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layout.addView(subdeviceIndicator, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layout.addView(subdeviceLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
		} else {
			identity = (TextView) layout.findViewById(TEXT_A_ID);
			subdeviceIndicator = (TextView) layout.findViewById(TEXT_B_ID);
			subdeviceLayout = (LinearLayout) layout.findViewById(SUBDEVICE_LAYOUT_ID);
		}
		
		final int childcount = subdeviceLayout.getChildCount();
		final int subdeviceCount = getSubDeviceCount();
		
		for (int i = 0; i < childcount; i++) {
			// Lines beyond the current subdevice count are hidden so a recycled row does not show
			// stale entries.
			subdeviceLayout.getChildAt(i).setVisibility(i < subdeviceCount ? View.VISIBLE : View.GONE);
		}
		
		if (childcount < subdeviceCount) {
			for (int i = childcount; i < subdeviceCount; i++) {
				final TextView child = new TextView(context);
				// The tag keeps the 0-based index; the click looks it up in subdevices at click
				// time.
				child.setTag(i);
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						subdevices.get((Integer) v.getTag()).showDialog(v.getContext());
					}
				});
				child.setGravity(Gravity.CENTER_VERTICAL);
				child.setTextColor(Color.WHITE);
				child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				
				subdeviceLayout.addView(child, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
		}
		for (int i = 0; i < subdeviceCount; i++) {
			final TextView child = (TextView) subdeviceLayout.getChildAt(i);
			final SubDevice subdevice = subdevices.get(i);
			// Unnamed subdevices show their 1-based number, e.g. " - subdevice 2".
			child.setText(subdevice.validDeviceLabel() ? " - "+subdevice.deviceLabel : " - subdevice "+(i+1));
		}
		
		identity.setText(this.toString());
		if (hasSubDevices()) {
			subdeviceIndicator.setVisibility(View.GONE);
			subdeviceIndicator.setText("");
		} else {
			subdeviceIndicator.setText(" no subdevices");
			subdeviceIndicator.setVisibility(View.VISIBLE);
		}

		return layout;
	}

	public synchronized void applyGetData(final byte[] packetData, int offset) {
		// After the UID, a GET reply holds a resource type, port, 16-bit subdevice number, one
		// skipped byte and then the parameter data. At least 5 bytes are required, and only
		// resource type 0 is handled.
		if (offset < 0 || offset + 5 > packetData.length) return;
		final byte resourceType = packetData[offset++];
		if (resourceType == 0) {
			offset++; // skip port id
			final int subdevicenr = Utils.byteArrayToShort_BigEndian(packetData, offset);
			offset += 2;
			offset++; // skip one byte before the parameter data
			
			// Subdevice numbers past the current list are ignored.
			if (subdevicenr == 0) {
				rootdevice.applyGetData(packetData, offset);
			} else if (subdevicenr > 0 && subdevicenr <= subdevices.size()) {
				subdevices.get(subdevicenr-1).applyGetData(packetData, offset);
			}
		}	
	}
	
	private static final int NACK_REASON = 2;
	
	/**
	 * Queries the root first, then each subdevice in order.
	 */
	public void query () {
		rootdevice.query();
		
		for (SubDevice sub : subdevices) {
			sub.query();
		}
	}

	public void showRootDialog(Context context) {
		rootdevice.showDialog(context);
	}
}

	/**
	 * Two-part fixture id; equals and hashCode use both fields, so the same pair always compares
	 * equal.
	 */
	static class UId {
		private short manufacturerId;
		private int pid;
		public UId () {
		}
		public UId (final short mid, final int pid) {
			this.manufacturerId = mid;
			this.pid = pid;
		}
		@Override
		public String toString() {
			// Manufacturer as 4 hex digits and product as 8, e.g. 0x1234 and 0xABCDEF give
			// "1234:00abcdef".
			return String.format("%04x:%08x", manufacturerId, pid);
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + manufacturerId;
			result = prime * result + pid;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UId other = (UId) obj;
			if (manufacturerId != other.manufacturerId)
				return false;
			if (pid != other.pid)
				return false;
			return true;
		}
	}
	
	/**
	 * Fields parsed from a DEVICE_INFO reply, later updated by DMX_START_ADDRESS, DMX_PERSONALITY
	 * and their SET replies.
	 */
	static class DeviceInfo {
		
		static class DmxPersonality {
			String desc;
			int footprint;
			public DmxPersonality (final String desc, final int footprint) {
				this.desc = desc;
				this.footprint = footprint;
			}			
			
			@Override
			public String toString() {
				return desc;
			}
		}
		
		short rdmProtocolVersion;
		short deviceModelId;
		short productCategory;
		int swVersionId;
		short dmxFootprint;
		int currentPersonality;
		int personalityCount;
		DmxPersonality[] personalityDesc = null;
		/**
		 * -1 marks an address that is not known. The constructor overwrites it, and a reported
		 * 0xFFFF also reads as -1.
		 */
		short dmxAddress = -1;

		/**
		 * Reads 18 bytes in order: protocol 2, model 2, category 2, software 4, footprint 2,
		 * personality 2, address 2 and a trailing 2. Callers must check that length first.
		 */
		public DeviceInfo (final byte[] data, int offset) {
			rdmProtocolVersion = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			deviceModelId = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			productCategory = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			swVersionId = Utils.byteArrayToInt_BigEndian(data, offset);
			offset+=4;
			dmxFootprint = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			final short perinfo = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			// The high byte is the current personality and the low byte the count, as in the
			// DMX_PERSONALITY reply.
			currentPersonality = (perinfo >>> 8) & 0xff;
			personalityCount = (perinfo) & 0xff;
			dmxAddress = Utils.byteArrayToShort_BigEndian(data, offset);
			offset+=2;
			// trailing field, not used
			Utils.byteArrayToShort_BigEndian(data, offset);
		}
		
	}
}

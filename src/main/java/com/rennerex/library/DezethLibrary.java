/*
 * Wraps up to four DMX transport drivers (UDP, USB, USB accessory and CDC) behind one object that
 * is chosen by a bit mask at construction. Calls such as start, sendDMX, onNewIntent and close fan
 * out to every driver that exists, while send goes to UDP alone. Each driver reports back through
 * this object, which folds their states into one combined state before passing it to the single
 * registered callback. UDP settings can be saved to and restored from a private app file, which is
 * why load builds the UDP driver separately from the others.
 */
package com.rennerex.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennerex.library.udp.Device;
import com.rennerex.library.udp.DezethUDPDriver;
import com.rennerex.library.udp.UserAppCallback;
import com.rennerex.library.usb.CDCUsbDriver;
import com.rennerex.library.usb.DezethAccessoryDriver;
import com.rennerex.library.usb.DezethUSBDriver;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;

import static com.norlevio.connection.ConnectionState.CONNECTED;
import static com.norlevio.connection.ConnectionState.CONNECTING;
import static com.norlevio.connection.ConnectionState.DISCONNECTED;

public class DezethLibrary implements Connectable, ConnectionCallback, UserAppCallback {

	/**
	 * Each connection kind is its own bit, so several can be OR-ed into one mask; for example,
	 * CONNECTION_UDP | CONNECTION_CDC is 9.
	 */
	public static final int CONNECTION_NONE = 0;
	public static final int CONNECTION_UDP = 1;
	public static final int CONNECTION_USB = 1 << 1;
	public static final int CONNECTION_USB_ACCESSORY = 1 << 2;
	public static final int CONNECTION_CDC = 1 << 3;

	/**
	 * Holds only the bits whose driver was actually created, so it can differ from the mask passed
	 * in.
	 */
	private int connectionType = CONNECTION_NONE;

	private ConnectionCallback callback;
	private DezethUDPDriver udp;
	private DezethUSBDriver usb;
	private DezethAccessoryDriver acc;
    private CDCUsbDriver cdc;
	private final Context applicationContext;
	private final InterfaceConfig config;

	/** Set once start() has run. */
	private boolean started;

	public DezethLibrary(Context context, int type, InterfaceConfig config) {

		this.applicationContext = context;
		this.config = config;
		// If the UDP driver throws IOException, its bit stays clear and udp stays null, so all UDP
		// calls below become no-ops.
		if((type & CONNECTION_UDP) == CONNECTION_UDP) {
			try {
				udp = new DezethUDPDriver(applicationContext, this, config);
				connectionType |= CONNECTION_UDP;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if((type & CONNECTION_USB) == CONNECTION_USB) {
			usb = new DezethUSBDriver(context, this);
			connectionType |= CONNECTION_USB;
		}
		if((type & CONNECTION_USB_ACCESSORY) == CONNECTION_USB_ACCESSORY) {
			acc = new DezethAccessoryDriver(context, this, config);
			connectionType |= CONNECTION_USB_ACCESSORY;
		}
        if((type & CONNECTION_CDC) == CONNECTION_CDC) {
            cdc = new CDCUsbDriver(context,this);
            connectionType |= CONNECTION_CDC;
        }
	}

	/**
	 * The new callback is told the current combined state at once, so it does not have to wait for
	 * the next change.
	 */
	public void setCallback(ConnectionCallback callback) {
		if(callback == null) {
			throw new IllegalArgumentException("context or callback must not be null");
		}
		this.callback = callback;
		callback.connectionChanged(this, getConnectionState());
	}

	/**
	 * Starts all created drivers once.
	 */
	public void start() {
		// The flag is never cleared, so once start has run, later calls do nothing, including
		// calls made after close.
		if(!started) {
			started = true;
			if(udp != null) {
				udp.start();
			}
			if(usb != null) {
				usb.start();
			}
			if(acc != null) {
				acc.start();
			}
            if(cdc != null) {
                cdc.start();
            }
		}
	}


	/**
	 * Sends dmx packet over every created driver.
	 */
	public void sendDMX(byte[] dmx) {

		if(udp != null) {
			udp.sendDMX(dmx);
		}
		if(usb != null) {
			usb.sendDMX(dmx);
		}
		if(acc != null) {
			acc.sendDMX(dmx);
		}
        if(cdc != null) {
            cdc.sendDMX(dmx);
        }
	}

	/**
	 * Sends packet over UDP.
	 */
	public void send(byte[] packet) {

		if(udp != null) {
			udp.driverSend(packet);
		}
	}

	/**
	 * Closes all drivers.
	 */
	public void close() {
		// Each field is nulled after closing, so later sends, intents and is...Connected checks
		// skip that driver.
		if(udp != null) {
			udp.close();
			udp = null;
		}
		if(usb != null) {
			usb.close();
			usb = null;
		}
		if(acc != null) {
			acc.close();
			acc = null;
		}
        if(cdc != null) {
            cdc.close();
            cdc = null;
        }
	}

	public void onNewIntent(Intent intent) {
		if(usb != null) {
			usb.onNewIntent(intent);
		}
		if(acc != null) {
			acc.onNewIntent(intent);
		}
        if(cdc != null) {
            cdc.onNewIntent(intent);
        }
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void showDialog(final Context context) {

		String[] items = new String[2];
		items[0] = "Wi-Fi";
		items[1] = "USB";
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle("Connection manager")
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if(udp != null) {
						udp.showUDPDialog(context);
					}
					break;

				// The "USB" entry opens only the accessory driver's dialog; the plain USB and CDC
				// drivers are not reached from here.
				case 1:
					if(acc != null) {
						acc.showDialog(context);
					}
					else {
						new AlertDialog.Builder(context)
						.setTitle("Error")
						.setMessage("Usb mode not supported")
						.setNegativeButton("Ok", null)
						.show();
					}
					break;

				default:
					break;
				}
			}

		}).create();
		dialog.show();
	}

	public void save(String filename) {

		// Only UDP settings are saved; the other drivers have nothing written.
		if((connectionType & CONNECTION_UDP) == CONNECTION_UDP) {
			saveUDP(filename);
		}
	}

	public static DezethLibrary load(Context context, int typesToLoad, String filename, InterfaceConfig config) {

        // The UDP bit is masked out so that the constructor does not build a default UDP driver;
        // for example, typesToLoad 3 (UDP and USB) passes 2, and UDP is then built by loadUDP.
        DezethLibrary library = new DezethLibrary(context, (typesToLoad & (~CONNECTION_UDP)),config);


        if((typesToLoad & CONNECTION_UDP) == CONNECTION_UDP) {
			library.loadUDP(filename,config);
		}

		return library;
	}

	private void saveUDP(String filename) {

		if(udp != null) {
			ObjectOutputStream stream = null;
			try {
				// The file name gets the suffix "udp", which loadUDP uses as well, so both must
				// keep the same suffix.
				stream = new ObjectOutputStream(applicationContext.openFileOutput(filename + "udp", Context.MODE_PRIVATE));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				udp.save(stream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void loadUDP(String filename, InterfaceConfig config) {

		ObjectInputStream stream = null;
		FileInputStream file = null;
		try {
			file = applicationContext.openFileInput(filename + "udp");
			stream = new ObjectInputStream(file);
		} catch (IOException e) {
            e.printStackTrace();
			// If opening fails, a default UDP driver is created. If DezethUDPDriver.load later
			// throws, the early return leaves udp null and the UDP bit clear.
			try {
				// When there is no readable saved file, it is closed and a UDP driver with default
				// settings is created instead.
				if (file != null) file.close();
				udp = new DezethUDPDriver(applicationContext, this, config);
				connectionType |= CONNECTION_UDP;
			} catch (IOException f) {
				f.printStackTrace();
			}
			return;
		}
		try {
            udp = DezethUDPDriver.load(applicationContext, this, stream, config);
            connectionType |= CONNECTION_UDP;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			// The finally block closes the stream on both success and the early return.
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		connectionType |= CONNECTION_UDP;
	}

	/**
	 * Gets the interface config
	 * @return config
	 */
	public InterfaceConfig getConfig() {
		return config;
	}

    public boolean isUsbConnected() {
        return usb != null && usb.getConnectionState() != DISCONNECTED;
    }

    public boolean isUdpConnected() {
        return udp != null && udp.getConnectionState() != DISCONNECTED;
    }

    public boolean isAccessoryConnected() {
        return acc != null && acc.getConnectionState() != DISCONNECTED;
    }

    public boolean isCdcConnected() {
        return cdc != null && cdc.getConnectionState() != DISCONNECTED;
    }

    @Override
    public ConnectionState getConnectionState() {
        // Any driver that is CONNECTED makes the result CONNECTED. Otherwise any driver that is
        // CONNECTING makes it CONNECTING, and if none is, the result is DISCONNECTED. For example,
        // UDP DISCONNECTED, USB CONNECTING and CDC DISCONNECTED give CONNECTING.
        ConnectionState ret = DISCONNECTED;
        if (udp != null) {
            // The UDP state is taken as is, so the later drivers can only raise it to CONNECTING
            // or CONNECTED.
            ret = udp.getConnectionState();
            if(ret == CONNECTED)
                return CONNECTED;
        }
        if (usb != null){
            switch (usb.getConnectionState()){
                case CONNECTED:
                    return CONNECTED;
                case CONNECTING:
                    ret = CONNECTING;
                    break;
                case DISCONNECTED:
                    break;
            }
        }
        if (acc != null){
            switch (acc.getConnectionState()){
                case CONNECTED:
                    return CONNECTED;
                case CONNECTING:
                    ret = CONNECTING;
                    break;
                case DISCONNECTED:
                    break;
            }
        }
        if (cdc != null){
            switch (cdc.getConnectionState()){
                case CONNECTED:
                    // Since CDC is checked last, setting ret here gives the same result as
                    // returning at once.
                    ret = CONNECTED;
                    break;
                case CONNECTING:
                    ret = CONNECTING;
                    break;
                case DISCONNECTED:
                    break;
            }
        }
        return ret;
    }

    @Override
    public void connectionChanged(Connectable sender, ConnectionState state) {

        if(callback != null) {
            // The sender and its state are ignored; the combined state is recomputed and reported
            // with this object as the sender.
            callback.connectionChanged(this, getConnectionState());
        }
    }

    @Override
    public void deviceStateCallback(Device device, Device.DeviceState state) {

        // Device events are forwarded only when the registered callback also implements
        // Device.DeviceCallback; otherwise they are dropped.
        if(callback instanceof Device.DeviceCallback) {
            ((Device.DeviceCallback)callback).deviceStateCallback(device, state);
        }
    }

    @Override
    public void onUnknownPacketArrived(Device device, DatagramPacket packet) {

        // Unknown packets are forwarded only when the registered callback also implements
        // UserAppCallback.
        if(callback instanceof UserAppCallback) {
            ((UserAppCallback)callback).onUnknownPacketArrived(device, packet);
        }
    }
}

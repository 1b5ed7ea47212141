/*
 * Holds the app-wide lighting state and the link to the DMX library, and sends a 512-byte DMX
 * frame built from the zones every 40 ms. initConnection must run before startConnection, which
 * starts the library and posts a self-rescheduling task that calls getBuffer and sendDMX;
 * destroyConnection stops that task, then saves and closes the library. The zones, devices and
 * display flags are read once by load, from a private file or a given stream, and written back by
 * save in the same field order. A failed read falls back to built-in defaults.
 */
package com.rennerex.tsc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rennerex.library.DezethLibrary;
import com.rennerex.library.InterfaceConfig;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import wyvern.debug.DebugLog;

public class myApplication extends Application {
	
	// Private Fields
	private DezethLibrary lib;
	private static final String TSC_SHARED_PREFS = "TSC";
	private static final String SP_DMX_CONTI = "tsc_dmx_conti";
	private static final String SP_KEEP_ALIVE = "tsc_keep_alive";
	/**
	 * Set as soon as load starts, so a failed load still counts as loaded and later load calls do
	 * nothing until invalidateLoad clears it.
	 */
	private boolean isLoaded = false;
	
	/**
	 * Delay in milliseconds of uptime between two DMX frames; 40 ms gives 25 frames per second.
	 */
	private static int MESSAGE_INTERVAL = 40; 
	
	private final Handler dmxHandler = new Handler();
	
	/**
	 * Sends one frame and then schedules itself again, so it repeats until removeCallbacks is
	 * called; it reads lib and zones, so it must only be posted after initConnection and load.
	 */
	private final Runnable dmxWriteTask = new Runnable() {
		
		@Override
		public void run() {
			final byte[] b = getBuffer();
			System.out.println("myApplication.dmxWriteTask.new Runnable() {...}.run() " + Arrays.toString(b));
			lib.sendDMX(b);
			dmxHandler.postAtTime(this, MESSAGE_INTERVAL + SystemClock.uptimeMillis());
		}
	};
	
	// Public Constants
	public static final int DMX_LENGTH = 512;
	public static final int ZONE_COUNT = 4;
	public static final int DEVICE_COUNT = 5;
	public static final int MAX_PROGRAM_PER_ZONE = 6;
	public static final int MAX_SCENE_COUNT = 10;
	/**
	 * Folder on external storage for exported config files; onCreate creates it.
	 */
	public static final String TSC_DIRECTORY = Environment
			.getExternalStorageDirectory() + "/TSC";
	public static final String TSC_EXTENSION = ".tscconfig";
	public static final String DEZETH_LIB_FILENAME = "dezeth_lib_save";
	
	// Public Static Variables
	public static DisplayMetrics dm = new DisplayMetrics();
	public static String code = "";

	// Public Variables
	public Zone[] zones;
	public Device[] devices;
	public boolean dmxConti;
	public boolean showChannelValues;

	public boolean keepAlive;
	
	// Static Methods
	public static boolean checkExtension(File f) {
		// Lower-casing with a fixed locale makes the test case-insensitive in the same way on
		// every device, so "Show.TSCCONFIG" matches.
		return f.getName().toLowerCase(Locale.ENGLISH).endsWith(TSC_EXTENSION);
	}

	/**
	 * True when a non-empty code is set; code is saved and loaded together with the zones.
	 */
	public static boolean needCode() {
		return !code.equals("");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		final File tscDir = new File(TSC_DIRECTORY);
		// mkdir makes only the last folder and its result is ignored, so an existing folder is
		// fine.
		tscDir.mkdir();
	}
	
	public void initConnection() {
		// A screen restarted by Import goes on with the connection its predecessor kept.
		if(this.lib == null) {
			this.lib = DezethLibrary.load(getApplicationContext(), 15, DEZETH_LIB_FILENAME, InterfaceConfig.TSC);
		}
	}
	
	public void startConnection() {
		this.lib.start();
		// Removing first keeps a repeated start from posting a second copy of the write loop,
		// which would double the frame rate.
		this.dmxHandler.removeCallbacks(this.dmxWriteTask);
		this.dmxHandler.postAtTime(this.dmxWriteTask, MESSAGE_INTERVAL + SystemClock.uptimeMillis());
	}
	
	public void destroyConnection() {
		if(this.lib == null) {
			return;
		}
		// The loop is stopped before lib is closed and nulled, since its next run would otherwise
		// call sendDMX on it.
		this.dmxHandler.removeCallbacks(this.dmxWriteTask);
		this.lib.save(DEZETH_LIB_FILENAME);
		this.lib.close();
		// Clearing lib lets a later initConnection load a fresh instance and makes the
		// is...Connected checks return false.
		this.lib = null;
	}
	
	public void showUdpDialog(Context context) {
		this.lib.showDialog(context);
	}
	
	public void onNewIntent(Intent intent) {
		if(this.lib != null) {
			this.lib.onNewIntent(intent);
		}
		DebugLog.log("myApplication onNewIntent ");
	}
	
	public void setUdpCallback(ConnectionCallback callback) {
		// Like showUdpDialog, this needs initConnection to have run, because lib is used without a
		// null check.
		this.lib.setCallback(callback);
	}
	
	/**
	 * Builds a zeroed 512-byte frame and copies each zone's channel values into consecutive slots
	 * from its DMX address. Zones without a color leave their slots at 0, and a later zone
	 * overwrites an earlier one where ranges overlap. Writes stop at the frame end, so a 5-channel
	 * zone at address 510 fills only slots 510 and 511.
	 */
	public byte[] getBuffer() {
		final byte[] dmx = new byte[DMX_LENGTH];
		for (Zone z : zones) {
			if (z.color != null) {
				int[] color = z.color.getColorArray();

				// RGBW zones take the fifth value into the fourth slot. Dimmer types are matched
				// on the type with its low byte masked off, and they repeat the first value in
				// every slot.
				if (z.getType() == Zone.TYPE_RGBW)
					color[3] = color[4];
				else if ((z.getType() & 0xff00) == Zone.TYPE_DIMMER_1_ID)
					for (int i = 1; i < color.length; i++)
						color[i] = color[0];

				for (int i = 0; i < z.getTypeLength() && z.getDmxAddr() + i < DMX_LENGTH; i++)
					dmx[z.getDmxAddr() + i] = (byte) color[i];
			}
		}
		return dmx;
	}
	
	/**
	 * Saves to the app-private file tsc_sav that load() reads; if the file can't be opened, this
	 * is only logged.
	 */
	public void save(Zone[] zones, Device[] devices, boolean showChannelValues) {
		try {
			save(openFileOutput("tsc_sav", MODE_PRIVATE), zones, devices, showChannelValues);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fields in a fixed order that load reads back one for one, so both methods must
	 * change together. Closing out also closes fos; on any error fos is closed and the error is
	 * only logged.
	 */
	public void save(OutputStream fos, Zone[] zones, Device[] devices,
			boolean showChannelValues) {
		try {
			Log.wtf("Saving...", "Saving...");
			ObjectOutput out = new ObjectOutputStream(fos);
			out.writeObject(zones);
			out.writeObject(devices);
			out.writeBoolean(showChannelValues);
			out.writeBoolean(SliderView.isShowAsPercent());
			out.writeObject(code);
			out.writeBoolean(dmxConti);
			out.writeBoolean(keepAlive);
			out.close();
			Log.v("Saved", "Saved");
		} catch (Exception e) {
			e.printStackTrace();
			Log.wtf("Save error", e.getMessage());
			try {
				fos.close();
			} catch (IOException closeException) {
			}
		}
	}

	/**
	 * Reads the fields in the order save writes them, then calls load on every zone. Any failure
	 * outside the inner try logs the error, closes fis and resets everything to the loadFailed
	 * defaults, even fields already read.
	 */
	public void load(InputStream fis) {
		if (!isLoaded) { 
			isLoaded = true;
			try {
				Log.wtf("Loading..", "Loading..");
				ObjectInput in = new ObjectInputStream(fis);
				this.zones = (Zone[]) in.readObject();
				this.devices = (Device[]) in.readObject();
				this.showChannelValues = in.readBoolean();
				SliderView.setShowAsPercent(in.readBoolean());
				code = (String) in.readObject();
				// A stream that ends after code throws here; dmxConti and keepAlive then come from
				// the TSC shared preferences, defaulting to true and false.
				try {
					this.dmxConti = in.readBoolean();
					this.keepAlive = in.readBoolean();
				} catch (IOException e) {
					SharedPreferences s = getSharedPreferences(TSC_SHARED_PREFS, MODE_PRIVATE);
					this.dmxConti = s.getBoolean(SP_DMX_CONTI, true);
					this.keepAlive = s.getBoolean(SP_KEEP_ALIVE, false);
				}	
				in.close();
				for (Zone z : zones)
					z.load();
				Log.v("Loading..", "Successfully loaded");
			} catch (Exception e) {
				e.printStackTrace();
				Log.wtf("Load error", e.getMessage());
				try {
					fis.close();
				} catch (IOException closeException) {
				}
				loadFailed();
			}
		}
	}
	
	/**
	 * Default setup: four RGBAW zones ZONE-1 to ZONE-4 at DMX addresses 0, 5, 10 and 15, five
	 * devices, values shown without percent, continuous DMX on and keep-alive off. code keeps its
	 * current value.
	 */
	private void loadFailed() {
		this.zones = new Zone[ZONE_COUNT];
		for (int i = 0; i < this.zones.length; i++)
			this.zones[i] = new Zone("ZONE-" + (i + 1), i,
					i * 5, Zone.TYPE_RGBAW);
		this.devices = new Device[DEVICE_COUNT];
		for (int i = 0; i < this.devices.length; i++)
			this.devices[i] = new Device("DEVICE-" + (i + 1));
		this.showChannelValues = false;
		SliderView.setShowAsPercent(false);
		this.dmxConti = true;
		this.keepAlive = false;
	}
	
	public void load() {
		try {
			// If tsc_sav doesn't exist yet, the defaults are used directly, and that path leaves
			// isLoaded unchanged.
			load(openFileInput("tsc_sav"));
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
			loadFailed();
			
		}
	}
	
	/**
	 * Lets the next load call read the stream again instead of keeping the current state.
	 */
	public void invalidateLoad() {
		this.isLoaded = false;
	}
	
	public boolean isLoaded() {
		return this.isLoaded;
	}
	
	public ConnectionState getConnectionState() {
		// Reports DISCONNECTED while no library is loaded, before initConnection or after
		// destroyConnection; the four checks below likewise return false then.
		return this.lib != null ? this.lib.getConnectionState() : ConnectionState.DISCONNECTED;
	}
	
	public boolean isUsbConnected() {
		return this.lib != null && this.lib.isUsbConnected();
	}

	public boolean isUdpConnected() {
		return this.lib != null && this.lib.isUdpConnected();
	}

	public boolean isAccessoryConnected() {
		return this.lib != null && this.lib.isAccessoryConnected();
	}

	public boolean isCdcConnected() {
		return this.lib != null && this.lib.isCdcConnected();
	}
	
}

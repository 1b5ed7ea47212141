/*
 * Holds one network device's saved settings (MAC, network mode, security, label, password, SSID,
 * auto-connect flag, security key) together with transient discovery and runtime data, and acts as
 * the front for a Device connection object. The settings round-trip through write and load as a
 * tag-length-value byte stream, and the configuration dialog and the list row view both read the
 * current fields. showConfigureDialog collects edits into a ConfigHolder and passes it to a
 * listener, and setConfig copies a holder back into these fields. Connection calls (connect,
 * reconfigure, driverSend, close, disconnect) forward to the Device only while one exists, and
 * getState reports NOT_STARTED when there is none.
 */
package com.rennerex.library.udp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.norlevio.android.list.Adapterable;
import com.norlevio.driver.udp.UDPDriver;
import com.norlevio.general.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Instances sort for display through compareTo and render themselves as list rows through
 * getListView. Only the non-transient fields are written by write and read back by load; every
 * transient field is rebuilt at run time.
 */
class DevicePreference implements Comparable<DevicePreference>, Adapterable{
	
	/**
	 * Tags of the persisted tag-length-value stream: each record is one tag byte, a two-byte
	 * big-endian length, then that many value bytes. OUT_END is a lone byte that closes the
	 * stream.
	 */
	public final static byte OUT_END = 0;
	public final static byte OUT_MAC = 1;
	public final static byte OUT_NMODE = 2;
	public final static byte OUT_SMODE = 3;
	public final static byte OUT_SSID = 4;
	public final static byte OUT_LABEL = 5;
	public final static byte OUT_PASSWORD = 6;
	public final static byte OUT_AUTOCONNECT = 7;
	public final static byte OUT_SECKEY = 8;
	
	/**
	 * Merger values stored in merger; getIndexForMerger maps them one to one onto positions 0 to 2
	 * of MERGER_LABELS.
	 */
	public final static byte MODE_MERGER_NWPRIOR = 0;
	public final static byte MODE_MERGER_DMXINPRIOR = 1;
	public final static byte MODE_MERGER_WIFI_MERGED_DMX = 2;
	
	/**
	 * Values of mode, which the dialog's Soft-AP switch chooses between; they are not consecutive,
	 * so never use them as array indexes.
	 */
	public final static byte MODE_SOFTAP = 4;
	public final static byte MODE_INFRASTRUCTURE = 1;
	
	/**
	 * Only OPEN and WPAAUTO appear in SECURITY_LABELS, so the dialog can choose only those two;
	 * the WEP values are never offered.
	 */
	public final static byte SECURITY_OPEN = 0;
	public final static byte SECURITY_WEP40 = 1;
	public final static byte SECURITY_WEP104 = 2;
	public final static byte SECURITY_WPAAUTO = 7;
	
	/**
	 * Written as the auto-connect value when false; load treats any other byte as true.
	 */
	public final static byte BOOL_FALSE = 0;
	
	public final static byte MODE_DMXIN_ARTNET = 0;
	public final static byte MODE_DMXIN_DMXOUT = 1;
	
	/**
	 * DMX output modes, mapped one to one onto positions 0 to 3 of DMXOUT_LABELS.
	 */
	public static final byte MODE_DMXOUT_NWCONT_DICONT = 0;
	public static final byte MODE_DMXOUT_NWLEG_DICONT = 1;
	public static final byte MODE_DMXOUT_NWCONT_DILEG = 2;
	public static final byte MODE_DMXOUT_NWLEG_DILEG = 3;
	

	public static final long DISCOVERED_REFRESH_RATE = 3500;
	
	/**
	 * isDiscovered reports true only within this many milliseconds after the last
	 * setDiscovered(true).
	 */
	private final static long DISCOVER_VALIDATION_TIME = 2500;
	
	/**
	 * isConfigured tests bit 0, which is set in CONFIGURED (1) and CONNECTED (3) but clear in
	 * UNCONFIGURED (0) and SOFTWARE_REQUIRED (2).
	 */
	public final static int STATUS_UNCONFIGURED = 0;
	public final static int STATUS_CONFIGURED = 1;
	public final static int STATUS_SOFTWARE_REQUIRED = 2;
	public final static int STATUS_CONNECTED = 3;
	
	/**
	 * Spinner texts; a value's position in each array is the index that the getIndexFor and
	 * ForIndex helpers convert to and from.
	 */
	private static final String[] SECURITY_LABELS = {
		"OPEN",
		"WPAAUTO"
		};
	
	private static final String[] DMXIN_LABELS = {
		"DMX in -> ART-Net",
		"DMX in -> DMX out"
	};
	
	private static final String[] DMXOUT_LABELS = {
		"Network: controller, DMX in: controller",
		"Network: effect generator, DMX in: controller",
		"Network: controller, DMX in: effect generator",
		"Network: effect generator, DMX in: effect generator"
	};
	
	private static final String[] MERGER_LABELS = {
		"Wifi priority against DMX input",
		"DMX input priority against WiFi",
		"WiFi merged DMX Input"
	};
	
	/**
	 * Limits enforced both by the dialog's LengthFilters and by the setters, which truncate
	 * anything longer. RNDX_LENGTH is also the number of bytes rndxEncode encodes.
	 */
	private static final int LABEL_MAX_LENGTH = 31;
	static final int PASSWORD_MAX_LENGTH = 16;
	private static final int SSID_MAX_LENGTH = 32;
	private static final int RNDX_LENGTH = 16;
	
	/**
	 * View ids given to the two TextViews of each list row.
	 */
	private static final int TEXT_A_ID = 1;
	private static final int TEXT_B_ID = 2;
	
	/**
	 * Persisted by write and restored by load.
	 */
	private byte mode;
	private byte security;
	private byte[] label;
	private byte[] password;
	private byte[] ssid;
	
	private boolean autoConnect;
	
	private String secKey;
	
	private int mac;
	
	/**
	 * Build date bytes, kept signed here and read back unsigned by their getters.
	 */
	private transient byte day;
	private transient byte month;
	private transient byte year;
	
	/**
	 * Time in milliseconds of the last setDiscovered(true); 0 means not discovered.
	 */
	private transient long discovered;
	
	private transient int status;
	private transient InetAddress address;
	private transient int remotePort;
	
	/**
	 * Sequence counters kept here for the connection code; nothing in this class reads them.
	 */
	private transient int actualSeq;
	private transient int initSeq;
	
	private transient short vid;
	private transient short pid;
	private transient short firmwareCode;
	private transient short appver;
	private transient short hwver;
	private transient short bootswver;
	
	/**
	 * Always holds a copy of what setRndx received; it starts as RNDX_LENGTH zero bytes.
	 */
	private transient byte[] rndx;
	
	/**
	 * netType starts at -1, which has every bit set, so canSoftap and isEthernet both report true
	 * until setNetType stores a real value.
	 */
	private transient byte netType, dmxIn, merger, dmxOut;
	
	/**
	 * Created lazily by the first rndxEncode call and reused afterwards.
	 */
	private transient Rndx rndxEncoder;
	
	private final transient InterfaceConfig config;
	
	/**
	 * Non-null only between connect and close or disconnect; every forwarding method checks it or
	 * checks getState first.
	 */
	private transient Device device;
		
	/**
	 * Input filter that drops every character outside printable ASCII 32 to 126, used on the label
	 * and SSID fields.
	 */
	public static final InputFilter ASCII_CHAR_FILTER = new InputFilter () {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			
			// An editable SpannableStringBuilder is edited in place. The loop runs from end back
			// to start so each deletion leaves the indexes still to be visited unchanged.
			if(source instanceof SpannableStringBuilder){
				final SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
			    for (int i = end - 1; i >= start; i--) { 
			    	char currentChar = source.charAt(i);
			        if ((currentChar < 32) || (currentChar > 126)) {
			            sourceAsSpannableBuilder.delete(i, i+1);
			        }
			    }
			    return source;
			}
			
			// Other sources get a new String holding only the printable characters; returning it
			// makes the framework use it in place of the typed text.
			StringBuilder filteredStringBuilder = new StringBuilder();

			for (int i = 0; i < end; i++) { 
			        char currentChar = source.charAt(i);
			        if ((currentChar >= 32) && (currentChar <= 126)) { 
			            filteredStringBuilder.append(currentChar);
			        }
			}

			return filteredStringBuilder.toString();
		}
	};
	
	/**
	 * Sets the defaults: Soft-AP mode, open security, unconfigured status, zero sequences and ids,
	 * a zeroed rndx, and empty label, password, SSID and key, so that the getters never see null
	 * arrays. load uses this constructor directly and relies on its mac of 0 to spot a stream that
	 * never set one.
	 */
	private DevicePreference(InterfaceConfig config){
		this.mode = MODE_SOFTAP;
		this.security = SECURITY_OPEN;
		this.autoConnect = false;
		
		this.discovered = 0;
		
		this.status = STATUS_UNCONFIGURED;
		this.address = null;
		this.remotePort = 0;
		
		this.actualSeq =  0;
		this.initSeq =  0;
		
		this.vid =  0;
		this.pid =  0;
		this.firmwareCode =  0;
		
		this.rndx = new byte[RNDX_LENGTH];
		
		this.netType = -1;
		this.dmxIn = MODE_DMXIN_ARTNET;
		this.merger = MODE_MERGER_NWPRIOR;
		this.dmxOut = MODE_DMXOUT_NWCONT_DICONT;
		this.rndxEncoder = null;
		this.device = null;
		
		this.config = config;
		
		// mac still has its default 0 here, so this line keeps it 0; the public constructor then
		// stores the real value.
		this.setMac(mac);
		this.setAddress(null);
		this.setRemotePort(0);
		
		// Empty arrays go through the normal setters so truncation and copying follow the same
		// path as real values. No Device exists yet, so setPassword cannot trigger sendConnect
		// here.
		this.setPassword("".getBytes());
		this.setLabel("".getBytes());
		this.setSSID("".getBytes());
		this.setSecKey("".getBytes());
	}
	
	/**
	 * Main constructor: applies the defaults and then stores the given MAC.
	 */
	public DevicePreference(int mac, InterfaceConfig config){
		this(config);
		
		this.setMac(mac);		
	}
	
	/**
	 * Converts a security byte into its SECURITY_LABELS position, for example WPAAUTO (7) gives 1.
	 * Values without a label, such as the WEP codes, give -1.
	 */
	private static final int getIndexForSecurity(byte security){
		int securityIndex = -1;
		switch(security){
			case SECURITY_OPEN:
				securityIndex = 0;
				break;
			case SECURITY_WPAAUTO:
				securityIndex = 1;
				break;
			default:
				break;
		}
		return securityIndex;
	}
	
	/**
	 * Reverse of getIndexForSecurity: position 1 gives WPAAUTO (7). Any position other than 0 or 1
	 * yields the byte -1.
	 */
	private static final byte getSecurityForIndex(int securityIndex){
		int security = -1;
		switch(securityIndex){
			case 0:
				security = SECURITY_OPEN;
				break;
			case 1:
				security = SECURITY_WPAAUTO;
				break;
			default:
				break;
		}
		return (byte) security;
	}
	
	/**
	 * Each DMX output value maps to the same-numbered DMXOUT_LABELS position; unknown values give
	 * -1.
	 */
	private static final int getIndexForDmxOut(byte dmxOut){
		int dmxOutIndex = -1;
		
		switch(dmxOut){
			case MODE_DMXOUT_NWCONT_DICONT:
				dmxOutIndex = 0;
				break;
			case MODE_DMXOUT_NWLEG_DICONT:
				dmxOutIndex = 1;
				break;
			case MODE_DMXOUT_NWCONT_DILEG:
				dmxOutIndex = 2;
				break;
			case MODE_DMXOUT_NWLEG_DILEG:
				dmxOutIndex = 3;
				break;
		}
		return dmxOutIndex;
	}
	
	/**
	 * Reverse mapping from a spinner position back to the DMX output byte; positions outside 0 to
	 * 3 give the byte -1.
	 */
	private static final byte getDmxOutForIndex(int dmxOutIndex){
		int dmxOut = -1;
		switch(dmxOutIndex){
		case 0:
			dmxOut = MODE_DMXOUT_NWCONT_DICONT;
			break;
		case 1:
			dmxOut = MODE_DMXOUT_NWLEG_DICONT;
			break;
		case 2:
			dmxOut = MODE_DMXOUT_NWCONT_DILEG;
			break;
		case 3:
			dmxOut = MODE_DMXOUT_NWLEG_DILEG;
			break;
		}
		return (byte) dmxOut;
	}
	
	/**
	 * DMX-in values map to DMXIN_LABELS positions 0 and 1; anything else gives -1.
	 */
	private static final int getIndexForDmxIn(byte dmxIn){
		int dmxInIndex = -1;
		
		switch(dmxIn){
			case MODE_DMXIN_ARTNET:
				dmxInIndex = 0;
				break;
			case MODE_DMXIN_DMXOUT:
				dmxInIndex = 1;
				break;

		}
		return dmxInIndex;
	}
	
	/**
	 * Spinner position back to the DMX-in byte; unknown positions give the byte -1.
	 */
	private static final byte getDmxInForIndex(int dmxInIndex){
		int dmxIn = -1;
		switch(dmxInIndex){
		case 0:
			dmxIn = MODE_DMXIN_ARTNET;
			break;
		case 1:
			dmxIn = MODE_DMXIN_DMXOUT;
			break;
		}
		return (byte) dmxIn;
	}
	
	/**
	 * Merger values 0 to 2 map to the same MERGER_LABELS positions; anything else gives -1.
	 */
	private static final int getIndexForMerger(byte merger){
		int mergerIndex = -1;
		
		switch(merger){
			case MODE_MERGER_NWPRIOR:
				mergerIndex = 0;
				break;
			case MODE_MERGER_DMXINPRIOR:
				mergerIndex = 1;
				break;
			case MODE_MERGER_WIFI_MERGED_DMX:
				mergerIndex = 2;
				break;

		}
		return mergerIndex;
	}
	
	/**
	 * Spinner position back to the merger byte; unknown positions give the byte -1.
	 */
	private static final byte getMergerForIndex(int mergerIndex){
		int merger = -1;
		switch(mergerIndex){
		case 0:
			merger = MODE_MERGER_NWPRIOR;
			break;
		case 1:
			merger = MODE_MERGER_DMXINPRIOR;
			break;
		case 2:
			merger = MODE_MERGER_WIFI_MERGED_DMX;
			break;
		}
		return (byte) merger;
	}
	
	/**
	 * Builds the configuration form in code, pre-filled from the current fields, and validates it
	 * only when Save is pressed. A valid form is packed into a ConfigHolder and handed to
	 * listener.result. This object's own fields are left unchanged; applying the holder is up to
	 * the listener, for example through setConfig or reconfigure.
	 */
	public void showConfigureDialog(final Context context, final ConfigureCompletedListener listener){
		ScrollView scroll = new ScrollView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final Switch mode = new Switch(context);
		mode.setTextOn("Soft-AP");
		mode.setTextOff("Infrastructure");
		mode.setText(R.string.Mode$);
		// Devices without the Soft-AP capability bit get a switch the user cannot change, so their
		// mode stays Infrastructure.
		mode.setEnabled(this.canSoftap());
		
		final TextView labelText = new TextView(context);
		labelText.setTextColor(Color.WHITE);
		labelText.setText(R.string.Label$);
		
		final EditText labelet = new EditText(context);
		labelet.setSelectAllOnFocus(true);
		labelet.setSingleLine();
		labelet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		labelet.setMinWidth(200);
		labelet.setHint(R.string.Label);
		labelet.setText(this.getStringLabel());
		labelet.setFilters(new InputFilter[] {new InputFilter.LengthFilter(LABEL_MAX_LENGTH), ASCII_CHAR_FILTER});
		
		final TextView pwText = new TextView(context);
		pwText.setTextColor(Color.WHITE);
		pwText.setText(R.string.Password$);
		
		final EditText passwordet = new EditText(context);
		passwordet.setSelectAllOnFocus(true);
		passwordet.setHint(R.string.Password);
		passwordet.setSingleLine();
		passwordet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordet.setMinWidth(200);
		passwordet.setText(this.getStringPassword());
		passwordet.setFilters(new InputFilter[] {new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH)});
		
		final TextView againText = new TextView(context);
		againText.setTextColor(Color.WHITE);
		againText.setText(R.string.Password_again$);
		
		final EditText againet = new EditText(context);
		againet.setSelectAllOnFocus(true);
		againet.setHint(R.string.Password_again);
		againet.setSingleLine();
		againet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		againet.setMinWidth(200);
		againet.setText(this.getStringPassword());
		againet.setFilters(new InputFilter[] {new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH)});
		
		//Infrastructure settings
		final TextView ssidText = new TextView(context);
		ssidText.setTextColor(Color.WHITE);
		ssidText.setText("SSID:");
		
		final EditText ssidet = new EditText(context);
		ssidet.setSelectAllOnFocus(true);
		ssidet.setHint("SSID");
		ssidet.setSingleLine();
		ssidet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ssidet.setMinWidth(200);
		ssidet.setText(this.getStringSSID());
		ssidet.setFilters(new InputFilter[] {new InputFilter.LengthFilter(SSID_MAX_LENGTH), ASCII_CHAR_FILTER});
				
		final CheckBox autocb = new CheckBox(context);
		autocb.setChecked(this.autoConnect);
		autocb.setText(R.string.Connect_automatically);
		
		final TextView secText = new TextView(context);
		secText.setTextColor(Color.WHITE);
		secText.setText(R.string.Security$);
		
		// Only two security choices exist, so the selected position always maps back through
		// getSecurityForIndex to OPEN or WPAAUTO.
		final Spinner securitysp = new Spinner(context, Spinner.MODE_DIALOG);
		securitysp.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, SECURITY_LABELS));
		securitysp.setMinimumWidth(200);
		securitysp.setSelection(getIndexForSecurity(this.security));
		
		final TextView seckeyText = new TextView(context);
		seckeyText.setTextColor(Color.WHITE);
		seckeyText.setText(R.string.Security_key$);
		
		final EditText seckeyet = new EditText(context);
		seckeyet.setSelectAllOnFocus(true);
		seckeyet.setHint(R.string.Security_key);
		seckeyet.setSingleLine();
		seckeyet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		seckeyet.setMinWidth(200);
		seckeyet.setText(this.getSecKey());
		
		//ETHERNET DON'T NEED THIS PARAMETERS
		if(isEthernet()){
			// Hidden views are removed from layout entirely (GONE), and the spinner is forced to
			// OPEN so the saved holder carries open security for Ethernet.
			ssidet.setVisibility(View.GONE);
			ssidText.setVisibility(View.GONE);
			secText.setVisibility(View.GONE);
			securitysp.setVisibility(View.GONE);
			seckeyText.setVisibility(View.GONE);
			seckeyet.setVisibility(View.GONE);
			securitysp.setSelection(getIndexForSecurity(SECURITY_OPEN));
		}
		
		//add all elements to the layout	
		layout.addView(mode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(labelText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(labelet, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(pwText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(passwordet, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(againText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(againet, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(ssidText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(ssidet, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(autocb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(secText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(securitysp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(seckeyText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(seckeyet, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Spinner dmxinSpinner, dmxoutSpinner, mergerSpinner;

		// The three mode spinners exist only when special settings are on. Otherwise they stay
		// null, and the Save handler reads them only under the same flag.
		if(config.specialSettingsEnabled){
			TextView dmxinLabel = new TextView(context);
			dmxinLabel.setTextColor(Color.WHITE);
			dmxinLabel.setText("DMX input mode:");
			layout.addView(dmxinLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dmxinSpinner = new Spinner(context);
			dmxinSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, DMXIN_LABELS));
			dmxinSpinner.setMinimumWidth(200);
			dmxinSpinner.setSelection(getIndexForDmxIn(dmxIn));
			layout.addView(dmxinSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			TextView dmxoutLabel = new TextView(context);
			dmxoutLabel.setTextColor(Color.WHITE);
			dmxoutLabel.setText("DMX output mode:");
			layout.addView(dmxoutLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dmxoutSpinner = new Spinner(context);
			dmxoutSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, DMXOUT_LABELS));
			dmxoutSpinner.setMinimumWidth(200);
			dmxoutSpinner.setSelection(getIndexForDmxOut(dmxOut));
			layout.addView(dmxoutSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			TextView mergerLabel = new TextView(context);
			mergerLabel.setTextColor(Color.WHITE);
			mergerLabel.setText("Merger/router mode:");
			layout.addView(mergerLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mergerSpinner = new Spinner(context);
			mergerSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, MERGER_LABELS));
			mergerSpinner.setMinimumWidth(200);
			mergerSpinner.setSelection(getIndexForMerger(merger));
			layout.addView(mergerSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else{
			dmxinSpinner = null;
			dmxoutSpinner = null;
			mergerSpinner = null;
		}
	
		scroll.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Shows the security views for Infrastructure and hides them for Soft-AP, using INVISIBLE
		// so the layout keeps its height. This listener is registered before the switch's initial
		// setChecked so a preselected Soft-AP hides them at once. A Switch starts unchecked, so an
		// initial false fires no event and the views stay visible as Infrastructure needs.
		mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ethernet keeps its security fields hidden either way
				if(isEthernet()){
					return;
				}
				if(isChecked){
					// don't request Security when Softap is requested
					
					securitysp.setVisibility(View.INVISIBLE);
					secText.setVisibility(View.INVISIBLE);
					seckeyText.setVisibility(View.INVISIBLE);
					seckeyet.setVisibility(View.INVISIBLE);
				}
				else{
					//need Security
					
					securitysp.setVisibility(View.VISIBLE);
					secText.setVisibility(View.VISIBLE);
					seckeyText.setVisibility(View.VISIBLE);
					seckeyet.setVisibility(View.VISIBLE);
				}
			}
		});
		// Soft-AP can only be preselected on devices that support it
		mode.setChecked(this.canSoftap() ? (this.getMode() == DevicePreference.MODE_SOFTAP) : false);
		//show AlertDialog
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.Configure_device).setView(scroll)
					.setNegativeButton(R.string.Cancel, null)
					.setPositiveButton(R.string.Save, null)
					.create();
		
		// The Save click handler is replaced once the dialog is shown. With the builder's own
		// handler an AlertDialog always dismisses on click, but this handler dismisses only after
		// validation passes, so a Toast can report a bad field while the form stays open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface d) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Snapshot of every field at click time; the checks below work only on
						// these local values.
						byte nmode = mode.isChecked() ? DevicePreference.MODE_SOFTAP : DevicePreference.MODE_INFRASTRUCTURE;
						String pw = passwordet.getText().toString();
						String again = againet.getText().toString();
						String ssidstring = ssidet.getText().toString();
						byte security = DevicePreference.getSecurityForIndex(securitysp.getSelectedItemPosition());
						String seckey = seckeyet.getText().toString();
						
						// Soft-AP never uses security, so whatever the spinner shows is overridden
						// to OPEN before validation and saving.
						if(nmode == DevicePreference.MODE_SOFTAP){
							security = DevicePreference.SECURITY_OPEN;
						}
						
						// Both password fields must match; this is the first check, so a mismatch
						// is reported even when other fields are also invalid.
						if(pw.equals(again)){
							// Ethernet skips the SSID and security-key checks, because those
							// fields are hidden and their values are not needed.
							if(isEthernet()){
								//ETH module doesn't need this infos
								if(listener != null){
									ConfigHolder holder;
									if(config.specialSettingsEnabled)
										holder = new ConfigHolder(config, nmode, security, labelet.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey, getDmxInForIndex(dmxinSpinner.getSelectedItemPosition()), getMergerForIndex(mergerSpinner.getSelectedItemPosition()), getDmxOutForIndex(dmxoutSpinner.getSelectedItemPosition()));
									else
										holder = new ConfigHolder(config, nmode, security, labelet.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey);
									listener.result(DevicePreference.this, holder);
								}
								dialog.dismiss();
							}
							else{
								// Infrastructure needs a non-empty SSID. Then any security other
								// than OPEN needs a non-empty key, so WPAAUTO with an empty key
								// shows the key Toast.
								if(nmode == DevicePreference.MODE_SOFTAP || ssidstring.length() > 0){
									if(security == DevicePreference.SECURITY_OPEN || seckey.length() > 0){
										if(listener != null){
											ConfigHolder holder;
											if(config.specialSettingsEnabled)
												holder = new ConfigHolder(config, nmode, security, labelet.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey, getDmxInForIndex(dmxinSpinner.getSelectedItemPosition()), getMergerForIndex(mergerSpinner.getSelectedItemPosition()), getDmxOutForIndex(dmxoutSpinner.getSelectedItemPosition()));
											else
												holder = new ConfigHolder(config, nmode, security, labelet.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey);
											listener.result(DevicePreference.this, holder);
										}
										dialog.dismiss();
									}
									else{
										Toast.makeText(context, "Must specify security key", Toast.LENGTH_SHORT).show();
									}
								}
								else{
									Toast.makeText(context, "Must specify ssid", Toast.LENGTH_SHORT).show();
								}
							}
						}
						else{
							Toast.makeText(context, R.string.Passwords_doesnt_match, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		dialog.show();
	}

	public void setMac(int mac){
		this.mac = mac;
	}
	
	public void setMac(byte[] mac){
		// Reads the four bytes as a big-endian int, the same order getMacArray and write produce.
		this.mac = Utils.byteArrayToInt_BigEndian(mac);
	}
	
	public int getMac(){
		return this.mac;
	}
	
	/**
	 * Four bytes, most significant first; getListView formats them as the colon-separated MAC
	 * text.
	 */
	public byte[] getMacArray(){
		
		return Utils.intToByteArray_BigEndian(this.mac);
	}
	
	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public short getVid() {
		return vid;
	}

	public void setVid(short vid) {
		this.vid = vid;
	}

	public short getPid() {
		return pid;
	}

	public void setPid(short pid) {
		this.pid = pid;
	}

	public short getFrmCode() {
		return firmwareCode;
	}

	public void setFirmwareCode(short frmCode) {
		this.firmwareCode = frmCode;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
	
	/**
	 * Stores a private copy, so later changes to the caller's array do not affect it. While a
	 * connection attempt is in progress, the connect message is sent again so the device gets the
	 * new value.
	 */
	public void setRndx(byte[] rndx){
		this.rndx = Arrays.copyOf(rndx, rndx.length);
		if(this.getState() == Device.DeviceState.CONNECTING){//if the Device is connecting, send to it this new rndx
			this.device.sendConnect();
		}
	}

	public byte[] getLabel() {
		return label;
	}
	
	public String getStringLabel(){
		return new String(this.label);
	}

	/**
	 * Cuts the array at its first NUL byte, then stores at most LABEL_MAX_LENGTH bytes. A 40-byte
	 * label without NUL is stored as its first 31 bytes.
	 */
	public void setLabel(byte[] label) {
		setLabel(label, getStringLength(label));
	}
	
	/**
	 * Copies exactly min(length, 31) bytes. load uses this overload with the record length, so NUL
	 * bytes inside a record are kept.
	 */
	public void setLabel(byte[] label, int length){
		this.label = Arrays.copyOf(label, (length > LABEL_MAX_LENGTH ? LABEL_MAX_LENGTH : length));
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}	
	
	/**
	 * For example status 3 (CONNECTED): 3 & 1 is 1, so it counts as configured; status 2 gives 0,
	 * so it does not.
	 */
	public boolean isConfigured(){
		return ((status & STATUS_CONFIGURED) == STATUS_CONFIGURED);
	}
	
	public byte getMode() {
		return mode;
	}


	public void setMode(byte mode) {
		this.mode = mode;
	}


	public byte[] getPassword() {
		return password;
	}
	
	public String getStringPassword(){
		return new String(this.password);
	}

	/**
	 * Cuts at the first NUL and keeps at most PASSWORD_MAX_LENGTH (16) bytes.
	 */
	public void setPassword(byte[] password) {
		setPassword(password, getStringLength(password));
	}
	
	/**
	 * The password feeds both the configure message and rndxEncode. Sending the connect again
	 * while CONNECTING lets the running attempt use the new password.
	 */
	public void setPassword(byte[] password, int length){
		this.password = Arrays.copyOf(password, (length > PASSWORD_MAX_LENGTH ? PASSWORD_MAX_LENGTH : length));
		if(this.getState() == Device.DeviceState.CONNECTING){//if Device is connecting, send to it a Connect Message with new password
			this.device.sendConnect();
		}
	}


	public byte[] getSSID() {
		return ssid;
	}
	
	public String getStringSSID(){
		return new String(this.ssid);
	}

	public void setSSID(byte[] ssid) {
		setSSID(ssid, getStringLength(ssid));
	}
	
	/**
	 * Keeps at most SSID_MAX_LENGTH (32) bytes of the given length.
	 */
	public void setSSID(byte[] ssid, int length){
		this.ssid = Arrays.copyOf(ssid, (length > SSID_MAX_LENGTH ? SSID_MAX_LENGTH : length));
	}


	public byte getSecurity() {
		return security;
	}


	public void setSecurity(byte security) {
		this.security = security;
	}

	public int getActualSeq() {
		return actualSeq;
	}

	public void setActualSeq(int actualSeq) {
		this.actualSeq = actualSeq;
	}
	
	public int getInitSeq() {
		return initSeq;
	}

	public void setInitSeq(int initSeq) {
		this.initSeq = initSeq;
	}
	
	/**
	 * False whenever no Device exists, because getState then reports NOT_STARTED.
	 */
	public boolean isConnected(){
		return getState() == Device.DeviceState.CONNECTED;
	}
	
	/**
	 * Reuses a Device that is still connecting and just sends its connect message again. Any other
	 * existing Device is closed and replaced by a new started one with the given callback, and a
	 * first call simply creates and starts one.
	 */
	public void connect(Context context, Device.DeviceCallback callback) throws IOException{
		if(this.device != null){ // device started, try to connect
			if(this.device.getState() == Device.DeviceState.CONNECTING){//if it's connecting, reuse the running device to send the connect again
				this.device.sendConnect();
			}
			else{ //otherwise close and recreate the device thread
				this.device.close();
				this.device = new Device(context, this,config);
				this.device.setCallback(callback);
				this.device.start();
			}
		}
		else{ //if we never created a connector thread, create new and connect
			this.device = new Device(context, this, config);
			this.device.setCallback(callback);
			this.device.start();
		}
	}
	
	/**
	 * NOT_STARTED stands for "no Device"; every other state comes from the live Device.
	 */
	public Device.DeviceState getState(){
		return device != null ? device.getState() : Device.DeviceState.NOT_STARTED;
	}
	
	/**
	 * Forwarded only while connected; otherwise the holder is dropped without effect.
	 */
	public void reconfigure(ConfigHolder holder){
		if(isConnected()){
			device.reconfigure(holder);
		}
	}
	
	/**
	 * close and disconnect both drop the Device reference, so the next connect builds a fresh one;
	 * they differ only in which Device method ends it.
	 */
	public void close(){	
		if(device != null){
			device.close();	
			device = null;
		}
	}
	
	public void disconnect(){	
		if(device != null){
			device.disconnect();
			device = null;
		}
	}
	
	/**
	 * Messages are forwarded only while connected; otherwise they are discarded.
	 */
	public void driverSend(byte[] msg){
		if(isConnected()){
			device.driverSend(msg);
		}
	}
	
	/**
	 * Builds the configure packet from the current fields, including the transient DMX and merger
	 * modes, and sends it over UDP to the address and port. setAddress and setRemotePort must have
	 * been called first; the constructor leaves them null and 0.
	 */
	public void sendConfigureMessage() throws SocketException{
		byte[] send = ConfigHolder.getConfigMessage(config, mode, security, label, password, ssid, secKey, dmxIn, merger, dmxOut);
		
		UDPDriver.sendData(send, getAddress(), getRemotePort());
	}
	
	/**
	 * The encoder is keyed with the current password and rndx on every call; after the first call
	 * the existing object is re-keyed through rc4_init instead of being rebuilt. Then RNDX_LENGTH
	 * (16) bytes of data from start onward are encoded.
	 */
	public void rndxEncode(byte[] data, int start){
		if(rndxEncoder == null)
			rndxEncoder = new Rndx(this.password, this.rndx);
		else
			rndxEncoder.rc4_init(this.password, this.rndx);
		
		rndxEncoder.getEncoded(data, start, RNDX_LENGTH);
	}
	
	public boolean isAutoConnect(){
		return autoConnect;
	}
	
	public void setAutoConnect(boolean autoConnect){
		this.autoConnect = autoConnect;
	}
	
	/**
	 * For example setDiscovered(true) at time T gives true until T+2499 ms. setDiscovered(false)
	 * stores 0, so the difference is the whole current time and the result is false.
	 */
	public boolean isDiscovered() {
		return (System.currentTimeMillis() - discovered) < DISCOVER_VALIDATION_TIME;
	}
	
	public void setDiscovered(boolean discovered){
		this.discovered = discovered ? System.currentTimeMillis() : 0;
	}
	
	/**
	 * Copies every field of the holder. The setters apply their usual truncation, and setPassword
	 * may resend the connect message while CONNECTING.
	 */
	public void setConfig(ConfigHolder holder){
		this.setMode(holder.mode);
		this.setSecurity(holder.security);
		this.setLabel(holder.label);
		this.setPassword(holder.password);
		this.setSSID(holder.ssid);
		this.setAutoConnect(holder.autoconnect);
		this.setSecKey(holder.secKey);
		this.setDmxIn(holder.dmxIn);
		this.setDmxOut(holder.dmxOut);
		this.setMerger(holder.merger);
	}

	public String getSecKey() {
		return secKey;
	}

	/**
	 * Unlike the label, password and SSID setters, this overload keeps the whole array, including
	 * any NUL bytes, and applies no length limit.
	 */
	public void setSecKey(byte[] secKey) {
		this.setSecKey(secKey, secKey.length);
	}
	
	/**
	 * The bytes are turned into a String with the platform default charset; write turns it back
	 * into bytes with getBytes.
	 */
	public void setSecKey(byte[] secKey, int length){
		this.secKey = new String(Arrays.copyOf(secKey, length));
	}

	public void setSecKey(String secKey) {
		this.secKey = secKey;
	}

	public short getAppver() {
		return appver;
	}

	public void setAppver(short appver) {
		this.appver = appver;
	}

	/**
	 * The byte is masked to 0..255, so a stored -1 reads back as 255.
	 */
	public int getDay() {
		return day & 0xFF;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public int getMonth() {
		return month & 0xFF;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public int getYear() {
		return year & 0xFF;
	}

	public void setYear(byte year) {
		this.year = year;
	}

	/**
	 * The short is masked to 0..65535, so stored negative values read back as large positive
	 * numbers.
	 */
	public int getHwver() {
		return hwver & 0xFFFF;
	}

	public void setHwver(short hwver) {
		this.hwver = hwver;
	}

	public int getBootswver() {
		return bootswver & 0xFFFF;
	}

	public void setBootswver(short bootswver) {
		this.bootswver = bootswver;
	}
	
	public byte getNetType(){
		return this.netType;
	}
	
	/**
	 * Bits used here: 0x01 allows Soft-AP, 0x02 asks for Soft-AP, 0x04 marks Ethernet. The mode is
	 * reset each time. For example 0x03 selects Soft-AP, while 0x02 alone selects Infrastructure
	 * because bit 0x01 is missing.
	 */
	public void setNetType(byte netType){
		this.netType = netType;
		//setMode automatically depend in netType
		if(this.canSoftap() && (netType & 0x02) == 0x02){
			this.setMode(DevicePreference.MODE_SOFTAP);
		}
		else{
			//else use infrastructure
			this.setMode(DevicePreference.MODE_INFRASTRUCTURE);
		}
	}
	
	public boolean canSoftap(){
		return (this.netType & 0x01) == 0x01;
	}
	
	public boolean isEthernet(){
		return (this.netType & 0x04) == 0x04;
	}
	
	public void showRdmDialog(Context context){
		if(device != null){
			device.showRdmDialog(context);
		}
	}
	
	/**
	 * Writes each persisted field as one record: the tag, a two-byte big-endian length, then the
	 * value, and closes the stream with OUT_END. load expects this exact layout; the order of the
	 * records does not matter to it.
	 */
	public void write(OutputStream os) throws IOException{
		
		os.write(OUT_MAC);
		os.write(Utils.shortToByteArray_BigEndian((short)4));
		os.write(Utils.intToByteArray_BigEndian(this.mac));
		
		os.write(OUT_NMODE);
		os.write(Utils.shortToByteArray_BigEndian((short)1));
		os.write(this.mode);
		
		os.write(OUT_SMODE);
		os.write(Utils.shortToByteArray_BigEndian((short)1));
		os.write(this.security);
		
		os.write(OUT_PASSWORD);
		os.write(Utils.shortToByteArray_BigEndian((short)this.password.length));
		os.write(this.password);
		
		os.write(OUT_LABEL);
		os.write(Utils.shortToByteArray_BigEndian((short)this.label.length));
		os.write(this.label);
		
		os.write(OUT_SSID);
		os.write(Utils.shortToByteArray_BigEndian((short)this.ssid.length));
		os.write(this.ssid);
		
		os.write(OUT_AUTOCONNECT);
		os.write(Utils.shortToByteArray_BigEndian((short)1));
		// The boolean is stored as one byte: 0 for false and 1 for true.
		os.write(!this.autoConnect ? BOOL_FALSE : 1);
		
		os.write(OUT_SECKEY);
		byte[] skey = this.secKey.getBytes();
		os.write(Utils.shortToByteArray_BigEndian((short)skey.length));
		os.write(skey);
		
		// A lone end tag with no length bytes; load stops as soon as it reads it.
		os.write(OUT_END);
	}
	
	/**
	 * Reads records until OUT_END and applies each known tag to a freshly built instance. It
	 * returns null when no non-zero MAC was read, and throws EOFException when the stream ends
	 * before OUT_END.
	 */
	public static DevicePreference load(InputStream is, InterfaceConfig config) throws IOException{
		DevicePreference result = new DevicePreference(config);
		byte current;
		
		do{
			
			int read = is.read();
			// A stream that ends before its end marker is cut short.
			if(read < 0){
				throw new EOFException();
			}
			// Every tag value is below 128, so casting the 0..255 read result to byte leaves it
			// unchanged.
			current = (byte) read;
			if(current == OUT_END){
				// A stream that never set a MAC, or set it to 0, yields null rather than an
				// instance.
				return result.getMac() == 0 ? null : result;
			}
			
			// A new buffer is made for each record; values go through it and the setters copy out
			// only the record length.
			byte[] buffer = new byte[1024];
			
			// The two length bytes come first in every record except OUT_END, which is why OUT_END
			// is tested before this read.
			is.read(buffer, 0, 2);
			int len = Utils.byteArrayToShort_BigEndian(buffer);
			
			switch(current){
				case OUT_MAC:
					is.read(buffer, 0, len);
					result.setMac(Utils.byteArrayToInt_BigEndian(buffer));
					break;
				case OUT_NMODE:
					// Single-byte records are read with one read() call, and the length field is
					// not used for them.
					result.setMode((byte) is.read());
					break;
				case OUT_SMODE:
					result.setSecurity((byte) is.read());
					break;
				case OUT_PASSWORD:
					is.read(buffer, 0, len);
					result.setPassword(buffer, len);
					break;
				case OUT_LABEL:
					is.read(buffer, 0, len);
					result.setLabel(buffer, len);
					break;
				case OUT_SSID:
					is.read(buffer, 0, len);
					result.setSSID(buffer, len);
					break;
				case OUT_AUTOCONNECT:
					result.setAutoConnect((byte)is.read() != BOOL_FALSE);
					break;
				case OUT_SECKEY:
					is.read(buffer, 0, len);
					result.setSecKey(buffer, len);
					break;
				// Unknown tags are skipped by reading their declared length, so streams with extra
				// record types still load.
				default: //skip the value bytes
					is.read(buffer, 0, len);
					break;
			}
			
		}
		while(current != OUT_END);
		
		// Reached only if the loop ends without returning, which the in-loop OUT_END return rules
		// out.
		return null;
	}
	
	/**
	 * Counts the bytes before the first NUL, or all bytes if there is none. For example
	 * {'a','b',0,'c'} gives 2.
	 */
	public static int getStringLength(final byte[] data){
		int length = 0;
		while(length < data.length && data[length] != '\0'){
			length++;
		}
		return length;
	}

	/**
	 * Orders discovered devices before undiscovered ones. Within each group, CONFIGURED or
	 * CONNECTED come before UNCONFIGURED or SOFTWARE_REQUIRED. Configured devices are sorted by
	 * label text and the rest by MAC as a signed int. Status values outside 0 to 3 compare as
	 * equal (0).
	 */
	@Override
	public int compareTo(DevicePreference another) {
		int ret = 0;
		// When both devices share the same discovery state, only status, label and MAC decide the
		// order; the rules match the undiscovered branch below.
		if(isDiscovered() && another.isDiscovered()){
			switch(this.getStatus()){
				case DevicePreference.STATUS_CONFIGURED:
				case DevicePreference.STATUS_CONNECTED:
					
					switch(another.getStatus()){
						
						case DevicePreference.STATUS_CONFIGURED:
						case DevicePreference.STATUS_CONNECTED:
							ret = this.getStringLabel().compareTo(another.getStringLabel());
							break;
							
						case DevicePreference.STATUS_SOFTWARE_REQUIRED:
						case DevicePreference.STATUS_UNCONFIGURED:
							ret = -1;
							break;
					}
					break;
					
				case DevicePreference.STATUS_SOFTWARE_REQUIRED:
				case DevicePreference.STATUS_UNCONFIGURED :

					switch(another.getStatus()){
						
						case DevicePreference.STATUS_CONFIGURED:
						case DevicePreference.STATUS_CONNECTED:
							ret = 1;
							break;
							
						case DevicePreference.STATUS_SOFTWARE_REQUIRED:
						case DevicePreference.STATUS_UNCONFIGURED:
							ret = Integer.compare(getMac(), another.getMac());
							break;
					}
					break;
			}
		}
		else{
			// A discovered device always sorts first against an undiscovered one, whatever their
			// status.
			if(this.isDiscovered()){
				return -1;
			}
			if(another.isDiscovered()){
				return 1;
			}
			
			// Same status rules as the discovered branch, applied when neither device is
			// discovered.
			switch(this.getStatus()){
			case DevicePreference.STATUS_CONFIGURED:
			case DevicePreference.STATUS_CONNECTED:
				
				switch(another.getStatus()){
					
					case DevicePreference.STATUS_CONFIGURED:
					case DevicePreference.STATUS_CONNECTED:
						ret = this.getStringLabel().compareTo(another.getStringLabel());
						break;
						
					case DevicePreference.STATUS_SOFTWARE_REQUIRED:
					case DevicePreference.STATUS_UNCONFIGURED:
						ret = -1;
						break;
				}
				break;
				
			case DevicePreference.STATUS_SOFTWARE_REQUIRED:
			case DevicePreference.STATUS_UNCONFIGURED:

				switch(another.getStatus()){
					
					case DevicePreference.STATUS_CONFIGURED:
					case DevicePreference.STATUS_CONNECTED:
						ret = 1;
						break;
						
					case DevicePreference.STATUS_SOFTWARE_REQUIRED:
					case DevicePreference.STATUS_UNCONFIGURED:
						ret = Integer.compare(getMac(), another.getMac());
						break;
				}
				break;
		}
			
			
		}
		
		return ret;
	}

	/**
	 * Builds a fresh row on every call and ignores convertView. Configured and connected rows show
	 * the label, and the other rows show the MAC. An undiscovered device is greyed out and its
	 * text is replaced with the MAC and not-visible notes, whatever its status.
	 */
	@Override
	public View getListView(final Context context, View convertView, ViewGroup parent) {
		// item
		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setPadding(7, 13, 7, 13);
		
		TextView textA = new TextView(context);
		textA.setId(TEXT_A_ID);
		textA.setGravity(Gravity.CENTER_VERTICAL);
		textA.setTextColor(Color.WHITE);
		textA.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
		
		TextView textB = new TextView(context);
		textB.setGravity(Gravity.CENTER_VERTICAL);
		textB.setId(TEXT_B_ID);
		textB.setTextColor(Color.WHITE);
		textB.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		
		itemLayout.addView(textA, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		itemLayout.addView(textB, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
		// The leading space separates the label from the localized "Label" prefix.
		String labelName = " " + getStringLabel();
		
		byte[] macArray = getMacArray();
		// Formats the four MAC bytes as uppercase hex pairs, for example 0x0A0B0C0D becomes
		// "0A:0B:0C:0D". The & 0xFF keeps bytes from being sign-extended in %X.
		String macLabel = String.format ("%02X:%02X:%02X:%02X",macArray[0]&0xFF,macArray[1]&0xFF ,macArray[2]&0xFF, macArray[3]&0xFF);
		
		switch(getStatus()){
		case DevicePreference.STATUS_CONFIGURED:
			textA.setText(context.getString(R.string.Label$) + labelName);
			// Version shorts are split into a major high byte and a minor low byte, for example
			// appver 0x0102 prints as "v.1.2".
			textB.setText(
				context.getString(R.string.Status$_) + 
				context.getString(R.string.Configured) + 
				String.format("\nASW: v.%d.%d     HW: v.%d     BSW: v.%d.%d", getAppver() >>> 8, getAppver() & 0xFF, getHwver(), getBootswver() >>> 8, getBootswver() & 0xFF)
			);
			break;
		case DevicePreference.STATUS_CONNECTED:
			textA.setText(context.getString(R.string.Label$ )+ labelName);
			textB.setText(
				context.getString(R.string.Status$_) + 
				context.getString(R.string.Connected)
			);
			break;
			
		case DevicePreference.STATUS_SOFTWARE_REQUIRED:
			textA.setText("MAC: " + macLabel);
			textB.setText(
				context.getString(R.string.Status$_) + 
				context.getString(R.string.Software_required) + 
				String.format(Locale.getDefault(), "\nFRM: %d     HW: v.%d     BSW: v.%d.%d", getFrmCode(), getHwver(), getBootswver() >>> 8, getBootswver() & 0xFF)
			);
			break;
			
		case DevicePreference.STATUS_UNCONFIGURED:
			textA.setText("MAC: " + macLabel);
			textB.setText(
					context.getString(R.string.Status$_) + 
					context.getString(R.string.Unconfigured) +
					String.format("\nASW: v.%d.%d     HW: v.%d     BSW: v.%d.%d", getAppver() >>> 8, getAppver() & 0xFF, getHwver(), getBootswver() >>> 8, getBootswver() & 0xFF)
			);
			break;			
			
		// An unknown status leaves textA empty and shows only a placeholder status line.
		default:
			textB.setText(context.getString(R.string.Status$_) + "Unknown status");
			break;
		}
		
		// The "tap to connect" hint is added only for rows that are discovered and configured.
		if(this.isDiscovered()){
			textA.setTextColor(Color.WHITE);
			textB.setTextColor(Color.WHITE);
			
			if(getStatus() == DevicePreference.STATUS_CONFIGURED){
				textB.append("\n" + context.getString(R.string.Tap_to_connect));
			}
		}
		else{
			// The MAC text replaces any label set above, since an undiscovered device is
			// identified only by its MAC.
			textA.setTextColor(Color.GRAY);
			textB.setTextColor(Color.GRAY);
			textA.setText("MAC: " + macLabel);
			
			textB.setText(R.string.not_visible);
			textB.append("\n" + context.getString(R.string.Delete_from_list));
		}
		
		return itemLayout;
	}

	/**
	 * These three values are transient: the configure message uses them, but write never stores
	 * them.
	 */
	public void setDmxIn(byte dmxIn) {
		this.dmxIn = dmxIn;		
	}
	
	public void setMerger(byte merger){
		this.merger = merger;
	}
	
	public void setDmxOut(byte dmxOut){
		this.dmxOut = dmxOut;
	}
}

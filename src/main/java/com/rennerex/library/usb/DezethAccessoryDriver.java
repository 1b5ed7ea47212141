/*
 * Wraps each attached USB accessory in a DezethAccessoryHolder that shares the callback and the
 * InterfaceConfig, passes channel data and permission results to the holders, and combines their
 * states into one. The config's waitForUserApp flag lives in private shared preferences: the
 * constructor reads it, and each change of the dialog's check box writes it. showDialog builds a
 * status dialog for a single accessory with update, launch and restart actions. shownDialog and
 * dialogDevice record an open dialog so that a detach or close can dismiss it.
 */
package com.rennerex.library.usb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.norlevio.android.dialog.file.FileDialog;
import com.norlevio.android.dialog.file.FileSelectListener;
import com.norlevio.android.driver.usb.accessory.USBAccessoryDriver;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import wyvern.debug.DebugLog;

public class DezethAccessoryDriver extends USBAccessoryDriver implements Connectable{
    
    private ArrayList<DezethAccessoryHolder> devices 
		= new ArrayList<DezethAccessoryHolder>();
 
    private final ConnectionCallback callback;
    
    private final InterfaceConfig config;
    private final SharedPreferences prefs;
    
    private static final String DEZETH_USB_SHARED_PREFS_NAME = "dezeth_usb_prefs";
    
    private AlertDialog shownDialog;
    private DezethAccessoryHolder dialogDevice;

    public DezethAccessoryDriver(Context context, ConnectionCallback callback, InterfaceConfig config) {
        super(context);

        // Only the callback is checked, but config must not be null either, since its flag is set
        // below.
        if(callback == null)
	    throw new IllegalArgumentException("callback == null");
        this.callback = callback;
	this.config = config;
	this.prefs = context.getSharedPreferences(DEZETH_USB_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	config.waitForUserApp = prefs.getBoolean(SHARED_WAIT_FOR_USER_APP, false);
	shownDialog = null;
    }
    
    
    
    public void sendDMX(byte[] dmx){
	for(DezethAccessoryHolder holder : devices)
	    holder.setDmx(dmx);
    }

    @Override
    protected void attached(UsbAccessory device) {
	DezethAccessoryHolder holder = new DezethAccessoryHolder(getManager(), device, callback, config);
	devices.add(holder);
	holder.start(getContext());
    }

    @Override
    protected void detached(UsbAccessory device) {
        for (int i = 0; i < devices.size(); i++) {
            DezethAccessoryHolder holder = devices.get(i);
            if (holder.accessoryEquals(device)) {
                holder.close();
                devices.remove(i);
		// The tracked dialog is dismissed only when it was opened for the holder being removed,
		// and only the application-mode update button sets dialogDevice.
		if(holder == dialogDevice)
		    if(shownDialog!=null){
			shownDialog.dismiss();
			shownDialog = null;
			dialogDevice=null;
		    }
                break;
            }
        }
    }

    @Override
    protected void permissionGranted(UsbAccessory device, boolean granted) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).accessoryEquals(device)) {
                devices.get(i).setPermission(granted);
                break;
            }
        }
    }
    
    @Override
    public void close(){
	super.close();
	if(shownDialog!=null){
	    shownDialog.dismiss();
	    shownDialog = null;
	    dialogDevice = null;
	}
	for(DezethAccessoryHolder device : devices)
	    device.close();
    }
    
    @Override
    public ConnectionState getConnectionState() {
	// A CONNECTED holder wins at once; otherwise any CONNECTING holder makes the result
	// CONNECTING. For example, states CONNECTING then DISCONNECTED give CONNECTING, and no holders
	// give DISCONNECTED.
	ConnectionState s = ConnectionState.DISCONNECTED;
	for(DezethAccessoryHolder holder : devices){
	    switch(holder.getConnectionState()){
		case CONNECTING:
		    s = ConnectionState.CONNECTING;
		    break;
		case CONNECTED:
		    return ConnectionState.CONNECTED;
	    }
	}
	return s;
    }
    
    private static final String SHARED_WAIT_FOR_USER_APP = "dez_wfua";
    
    public void showDialog(Context context){
	
	
	AlertDialog.Builder mainDialog = new AlertDialog.Builder(context)
	.setPositiveButton("Ok", null);
	
	
	LinearLayout l = new LinearLayout(context);
	l.setOrientation(LinearLayout.VERTICAL);
	l.setGravity(Gravity.CENTER_HORIZONTAL);
	
	TextView text = new TextView(context);
	text.setTextColor(Color.WHITE);
	
	text.setText("");
	text.setGravity(Gravity.CENTER);
	
	final CheckBox check = new CheckBox(context);
	check.setText("Launch manually");
	check.setChecked(config.waitForUserApp);
	// Any change of the box, by hand or through the setChecked calls below, updates config and
	// commits the value at once.
	check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView,
		    boolean isChecked) {
		config.waitForUserApp = isChecked;
		prefs.edit().putBoolean(SHARED_WAIT_FOR_USER_APP, 
			isChecked).commit();
	    }
	});

	l.addView(text, new ViewGroup.LayoutParams(
		    ViewGroup.LayoutParams.WRAP_CONTENT, 
		    ViewGroup.LayoutParams.WRAP_CONTENT));
	
	l.addView(check, new ViewGroup.LayoutParams(
		    ViewGroup.LayoutParams.WRAP_CONTENT, 
		    ViewGroup.LayoutParams.WRAP_CONTENT));

	mainDialog.setView(l);
	
	
	// With no accessories the dialog shows only a notice; with more than one it shows just a
	// title, with the text left empty and the check box still present.
	if(devices.size() == 0){
	    
	    mainDialog.setTitle("Usb device");
	    text.append("No device found");
	}else if(devices.size() == 1){
	    final DezethAccessoryHolder device = devices.get(0);
	    
	    mainDialog.setTitle(device.getDeviceName());
	    
	    // In bootloader mode the update button picks a firmware file, and a launch button is added
	    // when the application is reported ready.
	    if(device.isBootloader()){
		
		text.append("In bootloader mode "+device.getBootSwVer());
		
		mainDialog.setNegativeButton("Update device", new DialogInterface.OnClickListener(){

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			FileDialog fd = new FileDialog(context, Environment.getExternalStorageDirectory())
			.setOnFileSelectedListener(new FileSelectListener(){

			    @Override
			    public boolean onFileSelected(FileDialog dialog, File f) {
				boolean result = false;
				DebugLog.log("FILE: " + f);
				try {
				    // When the holder accepts the file, the box is unchecked, which clears
				    // waitForUserApp and stores it. On an IOException the box is left as it is, a
				    // toast appears and false is returned.
				    device.setSendFile(f, context);
				    check.setChecked(false);
				    result = true;
				} catch (IOException ex) {
				    DebugLog.log(ex);
				    Toast.makeText(context, "File not valid", Toast.LENGTH_SHORT).show();
				}
				
				return result;
			    }
			});
			fd.show();
		    }

		});

		if(device.isAppok()){

		    text.append("\nApplication is ready "+device.getAppSwVer());

		    mainDialog.setNeutralButton("Launch app", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    device.goApp();
			}
		    });
		}else{

		    text.append("\nNeeds update");

		}
	    }else{
		// In application mode the update button turns waitForUserApp on through the check box and
		// asks the user to restart the interface. It also records this device, so a detach can
		// dismiss the notice.
		text.append("In application mode "+device.getAppSwVer());

		mainDialog.setNegativeButton("Update device", new DialogInterface.OnClickListener(){

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			check.setChecked(true);
			dialogDevice = device;
			shownDialog = new AlertDialog.Builder(context).setTitle("Notification")
			    .setMessage("Please restart interface")
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
				    // Pressing Ok on the notice clears both tracking fields, so a later detach no
				    // longer touches it.
				    shownDialog = null;
				    dialogDevice = null;
				} 
				
			    })
			    .show();
			
		    }

		    
		});
	    }
	    
	}else{
	    mainDialog.setTitle("Usb device");
	}
		
	// The main dialog replaces whatever dialog reference was tracked, and its Ok button has no
	// listener, so it only closes the dialog.
	shownDialog = mainDialog.show();
	
    }

}

/*
 * Turns USB accessory intents into calls on subclass hooks for attach, detach and the permission
 * answer. start reports each accessory already connected through attached, so subclasses also see
 * accessories that were present before any intent arrived. The context and UsbManager are fixed at
 * construction and exposed to subclasses; close does nothing here.
 */
package com.norlevio.android.driver.usb.accessory;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.Closeable;

import wyvern.debug.DebugLog;

@TargetApi(12)
public abstract class USBAccessoryDriver implements Closeable {

	/**
	 * AccessoryHolder.start puts this action in its permission PendingIntent, and onNewIntent
	 * matches it to route the answer.
	 */
	public static final String ACTION_PERMISSION_GRANTED = "com.norlevio.android.driver.usb.accessory.USB_PERMISSION_GRANTED";

	private Context context;
	private UsbManager manager;

	public USBAccessoryDriver(Context context) {
		this.context = context;
		this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void onNewIntent(Intent intent) {
		// The action may be null, so each equals is called on the constant.
		String action = intent.getAction();
		DebugLog.log("UsbAccessoryDriver onNewIntent(): " + intent);
		// Only these three actions are handled; any other intent, or one without an action, is
		// ignored.
		if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
			// If the accessory extra is absent, the hook receives null.
			UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			attached(accessory);
		} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
			UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			detached(accessory);
		} else if (ACTION_PERMISSION_GRANTED.equals(action)) {
			UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			// A missing granted extra counts as a denial.
			boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			permissionGranted(accessory, granted);
		}
	}

	public void start() {
		DebugLog.log("UsbAccessoryDriver start(): devices: ");

		// getAccessoryList returns null when no accessory is attached, so there is nothing to
		// report.
		UsbAccessory[] accessories = manager.getAccessoryList();
		if (accessories == null) {
			return;
		}

		for (UsbAccessory accessory : accessories) {
			attached(accessory);
			DebugLog.log("UsbAccessoryDriver: " + accessory);
		}
	}

	@Override
	public void close() {

	}

	protected abstract void permissionGranted(UsbAccessory accessory, boolean granted);

	protected abstract void detached(UsbAccessory accessory);

	protected abstract void attached(UsbAccessory accessory);

	protected Context getContext(){
		return this.context;
	}
	
	protected UsbManager getManager(){
		return this.manager;
	}
}

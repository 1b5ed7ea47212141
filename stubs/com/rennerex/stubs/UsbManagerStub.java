package com.rennerex.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB service around the USB DMX interfaces (register with
 * {@code @Config(shadows = UsbManagerStub.class)}): a custom shadow of UsbManager whose
 * openAccessory hands the app a socket to the plugged-in DmxAccessoryStub, and whose
 * requestPermission keeps the app's request until answer() plays the user's choice in the
 * system's permission dialog (sent as the system does: the app's PendingIntent filled in with
 * the device or accessory and EXTRA_PERMISSION_GRANTED).
 */
@Implements(UsbManager.class)
public class UsbManagerStub extends ShadowUsbManager {
	static DmxAccessoryStub accessory;
	private static PendingIntent request;
	private static Object requested;

	@Resetter
	public static void reset() {
		ShadowUsbManager.reset();
		accessory = null;
		request = null;
		requested = null;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
		requested = device;
		request = pendingIntent;
	}

	@Implementation
	protected void requestPermission(UsbAccessory usbAccessory, PendingIntent pendingIntent) {
		requested = usbAccessory;
		request = pendingIntent;
	}

	@Implementation
	protected ParcelFileDescriptor openAccessory(UsbAccessory usbAccessory) {
		return accessory != null && accessory.accessory.equals(usbAccessory) ? accessory.open() : null;
	}

	/** True while the app waits for the user's answer. */
	public static boolean asked() {
		return request != null;
	}

	/** The user's answer in the permission dialog. */
	public static void answer(boolean granted) throws PendingIntent.CanceledException {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Intent result = new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		if (requested instanceof UsbDevice) {
			if (granted)
				manager.grantPermission((UsbDevice) requested);
			result.putExtra(UsbManager.EXTRA_DEVICE, (UsbDevice) requested);
		} else {
			if (granted)
				UsbDeviceConnectionStub.shadowManager().grantPermission((UsbAccessory) requested);
			result.putExtra(UsbManager.EXTRA_ACCESSORY, (UsbAccessory) requested);
		}
		PendingIntent pendingIntent = request;
		request = null;
		pendingIntent.send(context, 0, result);
	}
}

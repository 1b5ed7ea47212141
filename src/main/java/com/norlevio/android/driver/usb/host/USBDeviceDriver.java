package com.norlevio.android.driver.usb.host;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.Closeable;

/**
 * USBDriver is used to find USB devices connected via Android Host
 */
@TargetApi(12)
public abstract class USBDeviceDriver implements Closeable {

    /**
     * This is the action of the broadcast that DeviceHolder.start requests. It is sent whether the
     * user allows or denies access, and EXTRA_PERMISSION_GRANTED tells which. A missing extra
     * counts as denied.
     */
    public static final String ACTION_PERMISSION_GRANTED = "com.norlevio.android.driver.usb.host.USB_PERMISSION_GRANTED";
    private Context context;
    private UsbManager manager;

    public USBDeviceDriver(Context context) {
        super();
        this.context = context;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * When onNewIntent is called in the activity onNewIntent(Intent intent) call this method to detect the USB device
     * @param intent Intent object to detect the USB device
     */
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Log.i("USBDriver", "onNewIntent(): " + intent);
        // Only these three actions are handled; any other intent, or one without an action, is
        // logged and ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            attached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            detached(device);
        } else if (ACTION_PERMISSION_GRANTED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            permissionGranted(device, granted);
        }
    }

    /**
     * Call in the onResume method of your activity
     */
    public void start() {
        Log.d("USBDriver", "start(): devices:");
        // Reports every device already attached, so one plugged in before the activity resumed is
        // seen. This runs on each resume, so attached() may receive a device it already knows.
        for (UsbDevice device:manager.getDeviceList().values()) {
            attached(device);
            Log.d("USBDriver", "start(): " + device);
        }
    }

    /**
     * Call in the onDestroy method of your activity
     */
    @Override
    public void close() {
    }

    protected abstract void attached(UsbDevice device);
    protected abstract void detached(UsbDevice device);
    protected abstract void permissionGranted(UsbDevice device, boolean granted);

    protected Context getContext() {
        return context;
    }

    protected UsbManager getManager() {
        return manager;
    }
}

package com.norlevio.android.driver.usb.host;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * DeviceHolder is the object with the device and the USB connection
 */
@TargetApi(12)
public abstract class DeviceHolder implements Closeable {

    /**
     * The connection is non-null only while permission is held and openDevice succeeded. init()
     * runs right after it opens, and destroy() runs before it closes.
     */
    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private boolean hasPermission;

    public DeviceHolder(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    /**
     * Call when the device is connected
     * @param context Activity context
     */
    public void start(Context context) {
        // The current permission is read again so a device that is already allowed opens at once.
        // Otherwise the answer arrives as a broadcast with ACTION_PERMISSION_GRANTED, which
        // USBDeviceDriver.onNewIntent passes to permissionGranted().
        setPermission(manager.hasPermission(device));
        if (!hasPermission()) {
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(USBDeviceDriver.ACTION_PERMISSION_GRANTED), 0));
        }
    }

    /**
     * True if the current application has permission to open the USB device.
     * <p>In order to prevent unwanted USB device connections from unknown applications,
     * this permission must be granted by the user before an application can open a {@link UsbDeviceConnection}
     * @param hasPermission True if permission is granted
     */
    public void setPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
        // Granting while already connected reopens the device. The old connection is torn down
        // first, so init() never runs twice on one live connection.
        if (hasPermission) {
            if (connection != null) {
                // destroy() runs before the interfaces are released, so subclass routines can stop
                // while they still hold them.
                destroy();
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    connection.releaseInterface(device.getInterface(i));
                }
                connection.close();
            }
            // If openDevice returns null, hasPermission stays true but there is no connection, and
            // every transfer method returns -1 or false.
            connection = manager.openDevice(device);
            if (connection != null) {
                init();
            }
        } else if (connection != null) {
            // This is the same teardown as above. The connection is then set to null so later
            // calls see no device.
            destroy();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                connection.releaseInterface(device.getInterface(i));
            }
            connection.close();
            connection = null;
        }
    }

    protected boolean claim(UsbInterface intf) {
        // force=true lets the platform detach a kernel driver that holds the interface. Returns
        // false when no connection is open.
        return connection != null && connection.claimInterface(intf, true);
    }

    protected boolean release(UsbInterface intf) {
        return connection != null && connection.releaseInterface(intf);
    }

    /**
     * Call when the device is pulg out
     */
    @Override
    public void close() {
        // Unplugging is treated as losing permission: the connection is torn down and
        // hasPermission() becomes false.
        setPermission(false);
    }


    /**
     * Performs a bulk transaction on the given endpoint. The direction of the endpoint is determined by {@link UsbEndpoint#getDirection()}.
     * @param endpoint Endpoint with which to do transaction.
     * @param buffer  Buffer for data.
     * @param length  Length to read or write.
     * @param timeout Timeout for read/write operation.
     * @return Actual transfer size.
     */
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Returns -1 without a connection, the same negative result the platform gives for a
        // failed transfer.
        return connection != null ? connection.bulkTransfer(endpoint, buffer, length, timeout) : -1;
    }

    /**
     * Performs a control transaction on endpoint number.
     * @param requestType requestType.
     * @param request     Request ID for transaction.
     * @param value       Value of the transaction.
     * @param index       Index of the transaction.
     * @param buffer      Buffer for data.
     * @param length      Length to read or write.
     * @param timeout     Timeout for read/write operation.
     * @return Actual transfer size.
     */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return connection != null ? connection.controlTransfer(requestType, request, value, index, buffer, length, timeout) : -1;
    }

    /**
     * Performs a control transaction on endpoint number 0, the endpoint with which
     * all USB devices are configured.
     * @param requestType Request type.
     * @param request     Request ID for transaction.
     * @param value       Value of the transaction.
     * @param index       Index of the transaction.
     * @param buffer      Buffer for data.
     * @param length      Length to read or write.
     * @param timeout     Timeout for read/write operation.
     * @return Actual transfer size.
     */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return connection != null ? connection.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout) : -1;
    }

    /**
     * Queues a USB request on the given endpoint.  The direction of the
     * endpoint is set by the {@link UsbEndpoint#getDirection()} and should
     * match the direction in {@link UsbRequest#initialize}
     * @param request The {@link UsbRequest} to queue.
     * @param buffer The buffer to send or recieve data.
     * @param length Length to read or write.
     * @return True the request was queued.
     */
    public boolean makeRequest(UsbRequest request, ByteBuffer buffer, int length) {
        boolean retVal = false;
        if (connection == null) {
            System.out.println("connection is null");
        } else {
            System.out.println("queuing");
            retVal = request.queue(buffer, length);
            System.out.println("queue " + retVal);
            if (retVal) {
                System.out.println("waiting for request");
                // requestWait blocks until any queued request on this connection completes. If a
                // different request finishes first, it is consumed here and this call returns
                // false.
                UsbRequest r = connection.requestWait();
                retVal = false;
                if (r == request) {
                    retVal = true;
                }
                System.out.println("done returned: " + r + " " + retVal);
            }
        }
        return retVal;
    }

    /**
     * @return True if the current application has permission to open the USB device.
     */
    public boolean hasPermission() {
        return hasPermission;
    }

    @Override
    public boolean equals(Object x) {
        // A holder also equals the UsbDevice it wraps, checked as holder.equals(device);
        // deviceEquals compares the device alone.
        return super.equals(x) || device.equals(x);
    }

    public boolean deviceEquals(UsbDevice d) {
        return device.equals(d);
    }

    @Override
    public String toString() {
        return "DeviceHolder: " + device.toString();
    }

    protected UsbDeviceConnection getConnection() {
        return connection;
    }

    public int getInterfaceCount() {
        return device.getInterfaceCount();
    }

    public UsbInterface getInterface(int i) {
        return device.getInterface(i);
    }

    /**
     * Call if the USB is connected and routines for permission are needed
     */
    protected abstract void init();

    /**
     * Call in order to destroy USB routines
     */
    protected abstract void destroy();
}

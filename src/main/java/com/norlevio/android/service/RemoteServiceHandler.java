package com.norlevio.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * RemoteServiceHandler is used to connect and send messages to a RemoteService.
 * There is a simple example:
 *
 * {@code
public class ServiceExampleHandler extends RemoteServiceHandler {

    // The text received to place in this TextView
    private TextView messageView;

    @Override
    public void handleMessage(Message msg) {
    	switch (msg.what) {
    	case ServiceExample.MSG_RETURN:
    		messageView.setText((String)msg.obj);
    	break;
    	}
    }
}
}
 */
public abstract class RemoteServiceHandler {

    private Messenger remoteMessenger;
    private Messenger localMessenger;

    /**
     * Binding is asynchronous. remoteMessenger stays null until onServiceConnected, and
     * sendMessage returns false until then.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // This is called when the service process is lost, not after unbindService.
            remoteMessenger = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteMessenger = new Messenger(service);
        }
    };
    
    /**
     * Starts a remote service.
     * @param context Activity or application context
     * @param intent Intent intent to connect with the service
     */
    public boolean startService(Context context, Intent intent) {
        // BIND_AUTO_CREATE starts the service if it is not running. The reply handler uses the
        // calling thread's Looper, so call this from a thread that has one, usually the main
        // thread.
        boolean retval = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (retval) {
            localMessenger = new Messenger(new IncomingHandler(this));
        }
        return retval;
    }

    /**
     * Stops a remote service.
     * @param context Activity or application context
     */
    public void stopService(Context context) {
        context.unbindService(connection);
        // onServiceDisconnected is not called after unbindService, so sendMessage stops here.
        remoteMessenger = null;
    }

    /**
     * When the service replies a message, handleMessage() is calling.
     * @param msg Message received from the remote service
     */
    public abstract void handleMessage(Message msg);

    /**
     * Send a message to the connected RemoteService
     * @param msg Message with the information needed
     * @return True, if message is send
     */
    public boolean sendMessage(Message msg) {
        if (remoteMessenger != null) {
            try {
                // Overwrites any replyTo the caller set, so replies always reach this object's
                // handleMessage.
                msg.replyTo = localMessenger;
                remoteMessenger.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The handler is held weakly, like on the service side. Replies that arrive after this object
     * is collected are dropped.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<RemoteServiceHandler> weakHandler;

        public IncomingHandler(RemoteServiceHandler handler) {
            weakHandler = new WeakReference<RemoteServiceHandler>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteServiceHandler handler = weakHandler.get();
            if (handler != null) {
                handler.handleMessage(msg);
            }
        }
    }   
}

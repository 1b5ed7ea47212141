package com.norlevio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

/**
 * RemoteService is used to communicate with background services. The simplest
 * way to implement a service is this:
 *
 * {@code
public class ServiceExample extends RemoteService {

    // Message id to get the text, used to identify the message
    public final static int MSG_GET = 1;
    // Message id to return the text, used to identify the message
    public final static int MSG_RETURN = 1;

    public ServiceExample() {
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_GET:
            Message retMsg = Message.obtain(null, MSG_RETURN, 0, "This is a demo.");
            msg.replyTo.send(retMsg);
            break;
        }
    }
}
}
 *
 * The service must be declared in your manifest file:
 *
 * {@code
<application ... >

    ...

    <service
        android:name=".ServiceExample"
        android:enabled="true"
        android:exported="true" >
    </service>

</application>
}
 */
public abstract class RemoteService extends Service {

    private Messenger messenger;

    public RemoteService() {
        super();
    }

    /**
     * When the service receives a message, handleMessage() is calling. In order
     * to response to a message, the calling application has to implement a handler.
     * @param msg Message received from another application
     */
    protected abstract void handleMessage(Message msg);

    @Override
    public IBinder onBind(Intent intent) {
        // There is one Messenger per service instance. Every client that binds gets the same
        // binder, and all messages reach one handler on the main thread, where onBind runs.
        if (messenger == null) {
            messenger = new Messenger(new IncomingHandler(this));
        }
        return messenger.getBinder();
    }

    /**
     * The handler is static and holds the service weakly, so queued messages do not keep a
     * destroyed service alive. Once the service is collected, they are dropped.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<RemoteService> weakService;
        
        public IncomingHandler(RemoteService service) {
            weakService = new WeakReference<RemoteService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteService service = weakService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }
}

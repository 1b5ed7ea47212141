/*
 * Runs as a remote service that loads the app state, opens and starts the DMX connection, and
 * relays connection changes to one client over Messenger. A client registers with
 * MSG_REGISTER_CLIENT and its replyTo Messenger. It then gets MSG_REGISTER_CLIENT_SUCCESS carrying
 * the current state as an int under EXTRA_CONNECTION_STATE, and later MSG_CONNECTION_CHANGED
 * messages in the same form. Only one client is kept: a second registration is refused with
 * MSG_REGISTER_CLIENT_FAILED until MSG_UNREGISTER_CLIENT or a failed send clears the slot.
 */
package com.rennerex.tsc.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.rennerex.tsc.myApplication;
import com.norlevio.android.service.RemoteService;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

public class TscService extends RemoteService implements ConnectionCallback {

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_REGISTER_CLIENT_SUCCESS = 3;
	public static final int MSG_REGISTER_CLIENT_FAILED = 4;
	public static final int MSG_CONNECTION_CHANGED = 5;

	public static final int CONNECTION_DISCONNECTED = 0;
	public static final int CONNECTION_CONNECTING = 1;
	public static final int CONNECTION_CONNECTED = 2;

	public static final String EXTRA_CONNECTION_STATE = "connection_state";

	private myApplication app;

	private Messenger client = null;

	/**
	 * Maps CONNECTING and CONNECTED to their codes; every other state is reported as
	 * CONNECTION_DISCONNECTED.
	 */
	public static int getIntForConnectionState(ConnectionState state) {
		int value = CONNECTION_DISCONNECTED;
		switch (state) {
		case CONNECTING:
			value = CONNECTION_CONNECTING;
			break;
		case CONNECTED:
			value = CONNECTION_CONNECTED;
			break;
		}
		return value;
	}

	@Override
	protected void handleMessage(Message msg_in) {
		System.out.println("TscService.handleMessage()");
		System.out.println("service in: " + msg_in + " client: " + client);
		switch (msg_in.what) {
		case MSG_REGISTER_CLIENT:
			if (this.client == null) {
				registerClient(msg_in.replyTo);
				System.out.println("registered " + this.client);
			} else {
				try {
					msg_in.replyTo.send(Message.obtain(null,
							MSG_REGISTER_CLIENT_FAILED));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				System.out
						.println("register failed, current client: " + client);
			}
			break;
		case MSG_UNREGISTER_CLIENT:
			// Clears the slot whoever sends the message; the sender is not compared to client.
			client = null;
			break;
		}
		System.out.println("client: " + client);
	}

	@Override
	public void onCreate() {
		System.out.println("TscService.onCreate()");
		super.onCreate();

		this.client = null;
		this.app = (myApplication) getApplication();
		// Order matters: state is loaded before the write loop starts reading zones, and
		// initConnection must create the library before startConnection and setUdpCallback use it.
		this.app.load();
		this.app.initConnection();
		this.app.startConnection();
		this.app.setUdpCallback(this);
	}

	@Override
	public void onDestroy() {
		System.out.println("TscService.onDestroy()");
		super.onDestroy();
		// Stops the DMX loop, then saves and closes the library.
		this.app.destroyConnection();
		this.client = null;
	}

	@Override
	public void connectionChanged(Connectable sender, ConnectionState state) {
		System.out.println("TscService.connectionChanged()");
		Message send = Message.obtain(null, MSG_CONNECTION_CHANGED);

		Bundle b = new Bundle();
		b.putInt(EXTRA_CONNECTION_STATE, getIntForConnectionState(state));

		send.setData(b);

		sendMessage(send);
	}

	private void sendMessage(Message msg) {
		if (this.client != null) {
			try {
				this.client.send(msg);
			} catch (RemoteException e) {
				// A failed send drops the client, so a new one can register.
				this.client = null;
				e.printStackTrace();
			}
		}
	}

	private void registerClient(Messenger client) {
		// The client is stored before sending because sendMessage only sends to this.client; if
		// that first send fails, the slot is cleared again.
		this.client = client;

		// notify the client of the current connection status
		Message m = Message.obtain(null, MSG_REGISTER_CLIENT_SUCCESS);

		Bundle b = new Bundle();
		b.putInt(EXTRA_CONNECTION_STATE,
				getIntForConnectionState(this.app.getConnectionState()));

		m.setData(b);

		sendMessage(m);
	}
}

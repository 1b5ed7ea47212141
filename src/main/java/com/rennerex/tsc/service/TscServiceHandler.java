/*
 * Handles messages from the remote service by only printing them, and names the action string that
 * starts that service.
 */
package com.rennerex.tsc.service;

import android.os.Message;

import com.norlevio.android.service.RemoteServiceHandler;

public class TscServiceHandler extends RemoteServiceHandler {

	public static final String ACTION_START_REMOTE_SERVICE = "com.rennerex.tsc.START_REMOTE_SERVICE";
	
	
	@Override
	public void handleMessage(Message msg) {
		System.out.println("handler in: " + msg);
	}
	
}

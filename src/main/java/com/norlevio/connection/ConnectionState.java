package com.norlevio.connection;

public enum ConnectionState {
	/** The object is currently not connected. */
	DISCONNECTED,

	/**
	 * The object is currently connecting.
	 */
	CONNECTING,

	/**
	 * The object is currently connected.
	 */
	CONNECTED
}

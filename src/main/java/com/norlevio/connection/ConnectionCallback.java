package com.norlevio.connection;

public interface ConnectionCallback {
	/**
	 * Invoked when the connection state of an object changed.
	 * 
	 * @param what
	 *            The {@link Connectable} object whose connection changed.
	 * @param newState
	 *            The new {@link ConnectionState}.
	 */
	public void connectionChanged(Connectable what, ConnectionState newState);
}

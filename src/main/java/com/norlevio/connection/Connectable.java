/*
 * Lets an object report its current ConnectionState whenever it is asked.
 */
package com.norlevio.connection;

public interface Connectable {
	public ConnectionState getConnectionState();
}

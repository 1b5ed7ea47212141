/*
 * Holds the app's custom remote-service permission name as a constant.
 */
package com.rennerex.tsc;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String REMOTE_SERVICE = "rennerex.tsc.REMOTE_SERVICE";
	};
}

/*
 * Callback that receives the previous device preference and the newly built configuration.
 */
package com.rennerex.library.udp;

public interface ConfigureCompletedListener {
    void result(DevicePreference previous, ConfigHolder newConfig);
}

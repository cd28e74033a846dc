/*
 * Logging contract that the BLE code writes to, implemented by DefaultLogger.
 */
package com.cyraria.nbiot.log;

public interface Logger {
    void setEnabled(boolean enabled);

    void debug(String tag, String message);

    void error(String tag, String message);

    void info(String tag, String message);
}

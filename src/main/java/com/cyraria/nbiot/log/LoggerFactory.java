/*
 * Every Logger field in the cores comes from here, so debugEnabled on either core affects both of
 * them.
 */
package com.cyraria.nbiot.log;

/**
 * Hands out the SDK's logger: the one DefaultLogger, so enabling it anywhere enables it for all.
 */
public class LoggerFactory {

    public static Logger getLogger() {
        return DefaultLogger.getInstance();
    }
}

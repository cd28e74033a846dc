/*
 * Carries only a message; no constructor takes a cause, so an underlying exception cannot be
 * attached.
 */
package com.cyraria.nbiot.exception;

/**
 * Thrown by the kits when they are used the wrong way, e.g. a call before init(). Unchecked, so
 * the kits' methods declare nothing.
 */
public class SdkException extends RuntimeException {

    public SdkException(String message) {
        super(message);
    }
}

/*
 * Tags the kind of value passed to sendEvent, such as BOOL for state events and STRING for
 * messages.
 */
package com.lorvetix;

public enum SendEventValueType {
    STRING,
    BOOL,
    NUMBER,
    MAP
}

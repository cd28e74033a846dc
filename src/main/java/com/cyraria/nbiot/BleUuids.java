/*
 * Holds two fixed BLE characteristic UUIDs, parsed once when the class loads.
 */
package com.cyraria.nbiot;

import java.util.UUID;

public class BleUuids {
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
}

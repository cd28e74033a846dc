/*
 * Builds scrambled BLE command frames for the vehicle and checks the checksum of received frames.
 * Every keyed command needs setBleKey to have been called first; until then hasBleKey logs an
 * error and the builder returns null instead of a frame. Each builder picks a command code and a
 * small data array, then hands them with the stored key to FrameEncoder.encodeFrame, which does
 * the scrambling and appends the checksum.
 */
package com.cyraria.nbiot.ble2;

import com.cyraria.nbiot.log.DefaultLogger;
import com.cyraria.nbiot.log.Logger;

public class BleCommandBuilder {
    /**
     * Boxed so that null can mean "no key set yet"; hasBleKey tests exactly that.
     */
    private Byte bleKey;
    private Logger logger = DefaultLogger.getInstance();

    // The last byte of a frame is the checksum over all preceding bytes.
    public static boolean verifyChecksum(byte[] frame) {
        // A zero-length frame makes this index -1 and throws ArrayIndexOutOfBoundsException.
        byte checksum = frame[frame.length - 1];
        byte[] body = new byte[frame.length - 1];
        System.arraycopy(frame, 0, body, 0, body.length);
        return (checksum == Checksum.calculate(body));
    }

    public void setBleKey(byte key) {
        this.bleKey = key;
    }

    public byte[] buildTextCommand(String text) {
        // Needs no key: the frame is encoded with key byte 0, so this builder works before
        // setBleKey; the text is encoded with the platform default charset.
        byte[] data = text.getBytes();
        return FrameEncoder.encodeFrame((byte) 1, data, (byte) 0);
    }

    public byte[] buildUnlock() {
        if (!hasBleKey())
            return null;
        byte[] time = TimeCodec.currentTimeBytes();
        // The 10-byte packet holds marker 1 at index 0, the four prefix bytes at 1..4, the low
        // four bytes of the big-endian seconds timestamp at 5..8, and a zero at 9.
        byte[] data = GattNotifier.assemblePacket("1129".getBytes(), time, new byte[10]);
        return FrameEncoder.encodeFrame((byte) 5, data, this.bleKey.byteValue());
    }

    public byte[] buildLock() {
        if (!hasBleKey())
            return null;
        return FrameEncoder.encodeFrame((byte) 0x15, new byte[]{1}, this.bleKey.byteValue());
    }

    private boolean hasBleKey() {
        if (this.bleKey == null) {
            // The empty tag makes DefaultLogger fall back to its own tag, and nothing is printed
            // unless logging was enabled.
            this.logger.error("", "BleData::Communicate key is null,create command fail!");
            return false;
        }
        return true;
    }

    public byte[] buildQueryIoTInfo() {
        if (!hasBleKey())
            return null;
        return FrameEncoder.encodeFrame((byte) 0x31, new byte[]{1}, this.bleKey.byteValue());
    }

    public byte[] buildQueryVehicleInfo() {
        if (!hasBleKey())
            return null;
        return FrameEncoder.encodeFrame((byte) 0x60, new byte[]{1}, this.bleKey.byteValue());
    }

    public byte[] buildOpenBatteryCover() {
        if (!hasBleKey())
            return null;
        return FrameEncoder.encodeFrame((byte) 0x81, new byte[]{5}, this.bleKey.byteValue());
    }

    public byte[] buildCommand64() {
        if (!hasBleKey())
            return null;
        return FrameEncoder.encodeFrame((byte) 0xC0, new byte[]{1}, this.bleKey.byteValue());
    }

    public byte[] buildMechanicalControl(String controlType) {
        if (!hasBleKey())
            return null;
        byte[] data = new byte[2];
        switch (controlType) {
            case "MECHANICAL_CONTROL_TYPE_HELMET":
                data[0] = 8;
                break;
            case "MECHANICAL_CONTROL_TYPE_SADDLE":
                data[0] = 2;
                break;
            case "MECHANICAL_CONTROL_TYPE_TAIL_BOX":
                data[0] = 3;
                break;
            // An unrecognised control type leaves data[0] at 0, and the frame is still built and
            // returned with data[1] set to 1.
            default:
                break;
        }
        data[1] = 1;
        return FrameEncoder.encodeFrame((byte) 0xC3, data, this.bleKey.byteValue());
    }

    public byte[] buildQueryHelmetLockInfo() {
        if (!hasBleKey())
            return null;
        // With empty data the length byte is 0 and the frame is the 7-byte minimum.
        return FrameEncoder.encodeFrame((byte) 0xFA, new byte[0], this.bleKey.byteValue());
    }

    public byte[] buildPayloadCommand(byte[] prefix, byte value) {
        if (!hasBleKey())
            return null;
        // The prefix must hold at least two bytes; a shorter one throws, and any extra bytes are
        // ignored.
        byte[] data = {prefix[0], prefix[1], value};
        return FrameEncoder.encodeFrame((byte) 0xFC, data, this.bleKey.byteValue());
    }
}

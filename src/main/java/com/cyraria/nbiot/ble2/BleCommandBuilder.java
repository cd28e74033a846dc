package com.cyraria.nbiot.ble2;

import com.cyraria.nbiot.log.DefaultLogger;
import com.cyraria.nbiot.log.Logger;

public class BleCommandBuilder {
    private Byte bleKey;
    private Logger logger = DefaultLogger.getInstance();

    // The last byte of a frame is the checksum over all preceding bytes.
    public static boolean verifyChecksum(byte[] paramArrayOfbyte) {
        byte b = paramArrayOfbyte[paramArrayOfbyte.length - 1];
        byte[] arrayOfByte = new byte[paramArrayOfbyte.length - 1];
        System.arraycopy(paramArrayOfbyte, 0, arrayOfByte, 0, arrayOfByte.length);
        return (b == Checksum.calculate(arrayOfByte));
    }

    public void setBleKey(byte paramByte) {
        this.bleKey = Byte.valueOf(paramByte);
    }

    public byte[] buildTextCommand(String paramString) {
        byte[] arrayOfByte = paramString.getBytes();
        return FrameEncoder.encodeFrame((byte) 1, arrayOfByte, (byte) 0);
    }

    public byte[] buildQuery() {
        if (!hasBleKey())
            return null;
        String str = "1129";
        byte[] arrayOfByte1 = TimeCodec.currentTimeBytes();
        byte[] arrayOfByte2 = new byte[10];
        byte[] arrayOfByte3 = str.getBytes();
        arrayOfByte2 = GattNotifier.assemblePacket(arrayOfByte3, arrayOfByte1, arrayOfByte2);
        return FrameEncoder.encodeFrame((byte) 5, arrayOfByte2, this.bleKey.byteValue());
    }

    public byte[] buildStatusQuery() {
        if (!hasBleKey())
            return null;
        byte b = 1;
        byte[] arrayOfByte1 = new byte[b];
        arrayOfByte1[0] = b;
        return FrameEncoder.encodeFrame((byte) 21, arrayOfByte1, this.bleKey.byteValue());
    }

    private boolean hasBleKey() {
        if (this.bleKey == null) {
            this.logger.error("", "BleData::Communicate key is null,create command fail!");
            return false;
        }
        return true;
    }

    public byte[] buildCommand49() {
        if (!hasBleKey())
            return null;
        byte b = 1;
        byte[] arrayOfByte = new byte[b];
        arrayOfByte[0] = b;
        return FrameEncoder.encodeFrame((byte) 49, arrayOfByte, this.bleKey.byteValue());
    }

    public byte[] buildCommand96() {
        if (!hasBleKey())
            return null;
        byte b = 1;
        byte[] arrayOfByte = new byte[b];
        arrayOfByte[0] = b;
        return FrameEncoder.encodeFrame((byte) 96, arrayOfByte, this.bleKey.byteValue());
    }

    public byte[] buildCommand127() {
        if (!hasBleKey())
            return null;
        byte b = 5;
        byte[] arrayOfByte = new byte[1];
        arrayOfByte[0] = b;
        return FrameEncoder.encodeFrame((byte) -127, arrayOfByte, this.bleKey.byteValue());
    }

    public byte[] buildCommand64() {
        if (!hasBleKey())
            return null;
        byte b = 1;
        byte[] arrayOfByte = new byte[b];
        arrayOfByte[0] = b;
        return FrameEncoder.encodeFrame((byte) -64, arrayOfByte, this.bleKey.byteValue());
    }

    public byte[] buildMechanicalControl(String paramString) {
        if (!hasBleKey())
            return null;
        byte[] arrayOfByte = new byte[2];
        byte b2 = -1;
        switch (paramString) {
            case "MECHANICAL_CONTROL_TYPE_HELMET":
                b2 = 0;
                break;
            case "MECHANICAL_CONTROL_TYPE_SADDLE":
                b2 = 1;
                break;
            case "MECHANICAL_CONTROL_TYPE_TAIL_BOX":
                b2 = 2;
                break;
            default:
                break;
        }
        switch (b2) {
            case 0:
                arrayOfByte[0] = 8;
                break;
            case 1:
                arrayOfByte[0] = 2;
                break;
            case 2:
                arrayOfByte[0] = 3;
                break;
            default:
                break;
        }
        arrayOfByte[1] = 1;
        return FrameEncoder.encodeFrame((byte) -61, arrayOfByte, this.bleKey.byteValue());
    }

    public byte[] buildCommand6() {
        if (!hasBleKey())
            return null;
        byte[] arrayOfByte = new byte[0];
        return FrameEncoder.encodeFrame((byte) -6, arrayOfByte, this.bleKey.byteValue());
    }

    public byte[] buildPayloadCommand(byte[] paramArrayOfbyte, byte paramByte) {
        if (!hasBleKey())
            return null;
        byte[] arrayOfByte = new byte[3];
        arrayOfByte[0] = paramArrayOfbyte[0];
        arrayOfByte[1] = paramArrayOfbyte[1];
        byte b = 2;
        arrayOfByte[b] = paramByte;
        return FrameEncoder.encodeFrame((byte) -4, arrayOfByte, this.bleKey.byteValue());
    }
}

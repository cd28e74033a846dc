package com.cyraria.nbiot.ble2;

public class TimeCodec {
    public static int readUnsignedShort(byte[] paramArrayOfbyte, int paramInt, boolean paramBoolean) {
        int i = 0;
        int j;
        for (byte b = 0; b < 2; b++) {
            if (paramBoolean) {
                j = b;
            } else {
                j = 1 - b;
            }
            i = (int)(i | (paramArrayOfbyte[paramInt + b] << j * 8) & (0xFF << j * 8));
        }
        return i;
    }

    public static byte[] currentTimeBytes() {
        return toBytes(System.currentTimeMillis() / 1000L);
    }

    // Big-endian 8-byte encoding.
    public static byte[] toBytes(long paramLong) {
        byte[] arrayOfByte = new byte[8];
        int i;
        for (i = arrayOfByte.length - 1; i > 0; i--) {
            arrayOfByte[i] = (byte) (int) paramLong;
            paramLong >>>= 8L;
        }
        arrayOfByte[0] = (byte) (int) paramLong;
        return arrayOfByte;
    }
}

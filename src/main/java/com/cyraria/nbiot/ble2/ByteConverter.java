package com.cyraria.nbiot.ble2;

public class ByteConverter {
    public static int bytesToShort(byte[] paramArrayOfbyte) {
        int i = paramArrayOfbyte[0];
        if (i < 0)
            i += 256;
        int j = paramArrayOfbyte[1];
        if (j < 0)
            j += 256;
        return i * 256 + j;
    }

    public static byte[] shortToBytes(int paramInt) {
        byte[] arrayOfByte = new byte[2];
        int i = paramInt / 256;
        int j = paramInt % 256;
        if (j > 127)
            j -= 256;
        if (i > 127)
            i -= 256;
        arrayOfByte[0] = (byte) i;
        arrayOfByte[1] = (byte) j;
        return arrayOfByte;
    }

    public static int combineUnsigned(int paramInt1, int paramInt2) {
        if (paramInt1 < 0)
            paramInt1 += 256;
        if (paramInt2 < 0)
            paramInt2 += 256;
        return paramInt1 * 256 + paramInt2;
    }
}

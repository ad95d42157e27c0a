package cn.com.ralvivan.sdkdefault.net.socket;

import java.util.Arrays;

/**
 * Byte helpers of the reader and decode-server protocols. Lengths are big-endian: 4 bytes in
 * packet headers, 2 bytes before the fields of a packet body.
 */
public final class ByteUtils {

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public static byte[] intToShortBytes(int value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static int shortBytesToInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    /**
     * An offset into a card file as READ BINARY takes it: [0] the low byte, [1] the high byte.
     */
    public static byte[] toOffsetBytes(int offset) {
        return new byte[]{(byte) offset, (byte) (offset >>> 8)};
    }
}

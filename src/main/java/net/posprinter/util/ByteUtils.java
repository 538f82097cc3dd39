package net.posprinter.util;

public final class ByteUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /** Two uppercase hex digits a byte, with no separator, as CPCL's EXPANDED-GRAPHICS wants. */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        return sb.toString();
    }
}

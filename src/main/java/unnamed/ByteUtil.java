package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Byte, hex and integer conversions for the frames exchanged with the connector. Hex text is upper
 * case, except bytesToHex, whose lower case text is searched for "55aaf8f0". Multi-byte values are
 * big-endian and unsigned.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(byteToHexString(b));
        }
        return sb.toString();
    }

    public static String byteToHexString(byte b) {
        return String.format("%02X", b & 0xff);
    }

    public static String bytesToHex(byte[] data) {
        return bytesToHexString(data).toLowerCase();
    }

    /**
     * Two hex digits a byte; "55aa" gives {0x55, 0xAA}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static String hexToAscii(String hex) {
        return bytesToString(hexToBytes(hex));
    }

    public static int byteToInt(byte b) {
        return b & 0xff;
    }

    public static int bytesToInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static byte intToByte(int value) {
        return (byte) value;
    }

    /**
     * The low 16 bits as two bytes, high byte first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}

package com.cytatro.Share.SmartDevice;

public class Utils {
    /**
     * Parses pairs of hex digits, e.g. "55AA02" or "55 AA 02", into bytes. Whitespace is skipped;
     * a non-hex digit throws NumberFormatException.
     */
    public static byte[] HexString2Bytes(String src) {
        String hex = src.replaceAll("\\s", "");
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}

/*
 * Filters device names by prefix and builds a one-byte checksum for outgoing frames.
 */
package com.cytatro.Share.Utils;

public class BluetoothUtil {
    public static boolean IsDeviceToShow(String strDeviceName) {
        if (strDeviceName != null && (strDeviceName.startsWith("TH9") || strDeviceName.startsWith("TH8"))) {
            return true;
        }
        return false;
    }
    public static byte crcGenerator(byte[] byteValue) {
        byte checkSumCount = 0;
        // The last byte is the checksum slot and is skipped. For example, {1, 2, 0} sums to 3 and
        // yields 0xFC.
        for (int i = 0; i < byteValue.length - 1; i++) {
            checkSumCount += byteValue[i];
        }
        return (byte) (~checkSumCount & 0xFF);
    }
}

/*
 * Static helpers that turn raw address values into InetAddress objects and BSSID strings into byte
 * arrays. The address methods return null when InetAddress cannot parse the text they build.
 */
package com.cytatro.Share.SmartDevice;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil {
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = formatIp(wm.getConnectionInfo().getIpAddress());
        InetAddress local = null;
        try {
            local = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return local;
    }

    /**
     * intToByteArray gives the most significant byte first, and this loop reads the bytes from
     * last to first, so the int's low byte becomes the first octet: 0x0100A8C0 gives 192.168.0.1.
     */
    private static String formatIp(int i) {
        byte[] bytes = intToByteArray(i);
        String ip = "";
        for (int k = bytes.length - 1; k >= 0; k--) {
            // Masking with 0xFF turns a signed byte into 0..255, so 0xC0 prints as 192 rather than
            // -64.
            ip = ip + (0xFF & bytes[k]);
            if (k > 0) {
                ip = ip + ".";
            }
        }
        return ip;
    }

    private static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {

            int offset = (b.length - 1 - i) * 8;

            b[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }

    /**
     * Reads count bytes from offset as unsigned decimals joined by dots; {192,168,4,1} with count
     * 4 gives 192.168.4.1.
     */
    public static InetAddress parseInetAddr(byte[] rawData, int offset, int count) {

        InetAddress inetAddr = null;
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            strBuilder.append(Integer.toString(rawData[offset + i] & 0xFF));
            if (i != count - 1) {
                strBuilder.append('.');
            }
        }

        try {
            inetAddr = InetAddress.getByName(strBuilder.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return inetAddr;
    }

    /**
     * Each colon-separated part is parsed as hex: "aa:0b" gives {(byte)0xAA, 0x0B}, and the byte
     * cast turns values above 127 into negative bytes.
     */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] bssidSplits = bssid.split(":");
        byte[] result = new byte[bssidSplits.length];
        for (int i = 0; i < bssidSplits.length; i++) {
            result[i] = (byte) Integer.parseInt(bssidSplits[i], 16);
        }
        return result;
    }

}

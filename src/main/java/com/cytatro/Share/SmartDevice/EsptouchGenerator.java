package com.cytatro.Share.SmartDevice;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Builds the provisioning datagrams of a smart box. The box cannot read them before it is on the
 * network; it only sees the length of each frame on the air, so everything is carried in the
 * datagram lengths and the contents are zeros.
 *
 * Guide code (GC): lengths 515, 514, 513, 512, sent in turn. From them the box learns the fixed
 * frame overhead that it subtracts from every length.
 *
 * Data code (DC): the data bytes in order, each as three datagrams
 *   DC_BASE + (crc high nibble << 4 | byte high nibble),
 *   DC_BASE + 0x100 + index,
 *   DC_BASE + (crc low nibble << 4 | byte low nibble),
 * where crc is CRC-8 (poly 0x31 reflected, init 0) over the two bytes {byte, index}.
 * Data bytes: total length, password length, CRC-8 of the SSID, CRC-8 of the BSSID, XOR of all
 * other data bytes, the phone's IPv4 address (4 bytes), the password, then the SSID when it is
 * hidden. With a hidden SSID the total length is SSID + password + 9.
 */
public class EsptouchGenerator {
    private static final int[] GUIDE_LENGTHS = {515, 514, 513, 512};
    private static final int DC_BASE = 40;
    private static final int INDEX_FLAG = 0x100;
    private static final int HEAD_LEN = 5;

    private final ArrayList<byte[]> gcBytes = new ArrayList<>();
    private final ArrayList<byte[]> dcBytes = new ArrayList<>();

    public EsptouchGenerator(String apSsid, String apBssid, String apPassword, InetAddress phoneIp,
                             boolean isSsidHidden) {
        for (int length : GUIDE_LENGTHS) {
            gcBytes.add(new byte[length]);
        }

        byte[] ssid = ByteUtil.getBytesByString(apSsid);
        byte[] password = ByteUtil.getBytesByString(apPassword);
        byte[] bssid = EspNetUtil.parseBssid2bytes(apBssid);
        byte[] ip = phoneIp.getAddress();

        int totalLen = HEAD_LEN + ip.length + password.length + (isSsidHidden ? ssid.length : 0);
        byte[] data = new byte[totalLen];
        data[0] = (byte) totalLen;
        data[1] = (byte) password.length;
        data[2] = (byte) crc8(ssid);
        data[3] = (byte) crc8(bssid);
        int pos = HEAD_LEN;
        System.arraycopy(ip, 0, data, pos, ip.length);
        pos += ip.length;
        System.arraycopy(password, 0, data, pos, password.length);
        pos += password.length;
        if (isSsidHidden) {
            System.arraycopy(ssid, 0, data, pos, ssid.length);
        }
        byte xor = 0;
        for (byte b : data) {
            xor ^= b;
        }
        data[4] = xor;

        for (int index = 0; index < data.length; index++) {
            int value = data[index] & 0xFF;
            int crc = crc8(new byte[]{data[index], (byte) index});
            dcBytes.add(new byte[DC_BASE + ((crc & 0xF0) | (value >> 4))]);
            dcBytes.add(new byte[DC_BASE + INDEX_FLAG + index]);
            dcBytes.add(new byte[DC_BASE + (((crc & 0x0F) << 4) | (value & 0x0F))]);
        }
    }

    public ArrayList<byte[]> getGCBytes2() {
        return gcBytes;
    }

    public ArrayList<byte[]> getDCBytes2() {
        return dcBytes;
    }

    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}

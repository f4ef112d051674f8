package com.cytatro.Share.SmartDevice;

import java.nio.charset.Charset;

public class ByteUtil {
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * UTF-8 bytes of the string; SSID and password are counted and sent in this form.
     */
    public static byte[] getBytesByString(String string) {
        return string.getBytes(CHARSET);
    }
}

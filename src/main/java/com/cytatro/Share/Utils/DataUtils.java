package com.cytatro.Share.Utils;

import java.util.Arrays;
import java.util.List;

public class DataUtils {
    /** The battery's charge in percent from its voltage: 3.4 V empty, 4.2 V full. */
    public static float voltage2Power(float voltage) {
        float power = (voltage - 3.4f) / (4.2f - 3.4f) * 100;
        return Math.max(0, Math.min(100, power));
    }

    /** True when both hold the same values. */
    public static boolean compareData(int[] localData, int[] remoteData) {
        return Arrays.equals(localData, remoteData);
    }

    public static byte[] list2Bytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = list.get(i);
        return bytes;
    }
}

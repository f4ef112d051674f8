package com.cytatro.Share.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class McuVersionUtils {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * True when the server's firmware version is newer than the device's. The numbers in each
     * version are compared in order (V1.2.10 is newer than V1.2.9); a missing version on either
     * side is no update.
     */
    public static boolean compareMcu(String device, String net) {
        if (net == null || device == null) {
            return false;
        }
        List<Long> deviceParts = numbers(device.trim());
        List<Long> netParts = numbers(net.trim());
        if (deviceParts.isEmpty() || netParts.isEmpty()) {
            return net.trim().compareTo(device.trim()) > 0;
        }
        for (int i = 0; i < Math.max(deviceParts.size(), netParts.size()); i++) {
            long d = i < deviceParts.size() ? deviceParts.get(i) : 0;
            long n = i < netParts.size() ? netParts.get(i) : 0;
            if (n != d) {
                return n > d;
            }
        }
        return false;
    }

    private static List<Long> numbers(String version) {
        List<Long> parts = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(version);
        while (matcher.find()) {
            parts.add(Long.parseLong(matcher.group()));
        }
        return parts;
    }
}

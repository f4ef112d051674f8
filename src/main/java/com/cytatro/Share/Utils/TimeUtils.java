package com.cytatro.Share.Utils;

public class TimeUtils {
    /** Seconds as hh:mm:ss, for example 3725 as 01:02:05. */
    public static String toUniformFormat(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}

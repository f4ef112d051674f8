package com.cytatro.testing;

import com.cytatro.standin.device.DeviceStandIn;

import java.util.Calendar;

/** The steps a stand-in watch counted, by day, as a sync should bring them into the app. */
public final class WatchSteps {
    private WatchSteps() {
    }

    /** Midnight of the day daysAgo days before today. */
    public static long midnight(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Steps in the first slots 6-minute slots of the day that starts at midnight (240: the whole day). */
    public static int counted(long midnight, int slots) {
        int s = 0;
        for (int k = 0; k < slots; k++)
            s += DeviceStandIn.stepsAt(midnight, k);
        return s;
    }
}

// Stand-in for the ECG watch/patch's memory (test support, not app code): its clock, battery,
// stored ECG records and step days, each made by plain rules, and the frames that carry them.
package com.cytatro.standin.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class DeviceData {

    /** One frame's command and its body without the SN, which the sender puts in front. */
    static final class Out {
        final int cmd;
        final byte[] body;

        Out(int cmd, byte[] body) {
            this.cmd = cmd;
            this.body = body;
        }
    }

    /** An ECG measurement kept on the device until a sync carries it off. */
    static final class Record {
        final long startMillis;
        final int seconds;
        final int bpm;

        Record(long startMillis, int seconds, int bpm) {
            this.startMillis = startMillis;
            this.seconds = seconds;
            this.bpm = bpm;
        }
    }

    static final int SLOTS_PER_DAY = 240;      // 6-minute slots, ten an hour
    private static final int PAIRS_PER_FRAME = 60;
    private static final int RECORD_BYTES_PER_FRAME = 192;

    final List<Record> records = new CopyOnWriteArrayList<>();
    /** Midnight (device clock) of each day whose steps are kept. */
    final List<Long> stepDays = new CopyOnWriteArrayList<>();

    private long clockBase = System.currentTimeMillis();
    private long clockSetAt = System.nanoTime();

    private double charge = 0.85;
    private boolean charging;
    private long batteryAt = System.nanoTime();
    private long framesSinceBattery;

    synchronized long now() {
        return clockBase + (System.nanoTime() - clockSetAt) / 1000000L;
    }

    /** 0xA4 payload: msLo msHi ss mm hh dow DD MM YY(-2000) ..; false leaves the clock alone. */
    synchronized boolean setClock(byte[] p) {
        if (p.length < 9) {
            return false;
        }
        int ms = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
        int ss = p[2], mm = p[3], hh = p[4], day = p[6], month = p[7], year = 2000 + (p[8] & 0xFF);
        if (ms > 999 || ss < 0 || ss > 59 || mm < 0 || mm > 59 || hh < 0 || hh > 23
                || month < 1 || month > 12 || day < 1 || day > 31) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hh, mm, ss);
        c.set(Calendar.MILLISECOND, ms);
        clockBase = c.getTimeInMillis();
        clockSetAt = System.nanoTime();
        return true;
    }

    synchronized void setTime(long millis) {
        clockBase = millis;
        clockSetAt = System.nanoTime();
    }

    synchronized void countFrame() {
        framesSinceBattery++;
    }

    synchronized void setCharge(double charge, boolean charging) {
        settleBattery();
        this.charge = Math.max(0, Math.min(1, charge));
        this.charging = charging;
    }

    /** Drains 4 % an hour and a little per streamed frame, or fills 40 % an hour on the charger. */
    private void settleBattery() {
        long t = System.nanoTime();
        double hours = (t - batteryAt) / 3.6e12;
        charge += charging ? 0.4 * hours : -0.04 * hours - 1e-6 * framesSinceBattery;
        charge = Math.max(0, Math.min(1, charge));
        batteryAt = t;
        framesSinceBattery = 0;
    }

    synchronized float volts() {
        settleBattery();
        return (float) (3.45 + 0.75 * charge);
    }

    /** 0x20 payload: float32 LE volts, then the level 0..3, or 0x80 on the charger. */
    synchronized byte[] battery() {
        float v = volts();
        byte[] p = new byte[5];
        DeviceFrames.putLe32(p, 0, Float.floatToIntBits(v));
        p[4] = (byte) (charging ? 0x80 : charge >= 0.7 ? 3 : charge >= 0.4 ? 2 : charge >= 0.15 ? 1 : 0);
        return p;
    }

    long midnight(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Steps in a 6-minute slot: asleep until 7, walks at 7-8, 12 and 18-19, a little otherwise,
     * varied by the date.
     */
    static int steps(long dayMidnight, int slot) {
        int hour = slot / 10;
        int base;
        if (hour < 7 || hour == 23) {
            base = 0;
        } else if (hour <= 8 || hour == 18 || hour == 19) {
            base = 420;
        } else if (hour == 12) {
            base = 300;
        } else {
            base = 60;
        }
        int day = (int) (dayMidnight / 86400000L);
        return base == 0 ? 0 : base + (day * 31 + slot * 7) % 13 * 3;
    }

    /** Motion follows the steps, with a little movement in sleep too. */
    static int motion(long dayMidnight, int slot) {
        return steps(dayMidnight, slot) / 4 + 2;
    }

    /** Frames for a sync (0x88) or step history (0x85): the step days as 0x05, then each record as 0x08 (watch) or 0x04 (patch). */
    List<Out> syncFrames(boolean watch, List<Long> days, List<Record> recs) {
        List<Out> out = new ArrayList<>();
        if (!days.isEmpty()) {
            out.add(new Out(0x05, new byte[]{0x00, (byte) days.size()}));
            for (long day : days) {
                out.addAll(stepDayFrames(0x05, day));
            }
        }
        for (Record r : recs) {
            out.addAll(recordFrames(watch, r));
        }
        return out;
    }

    /** One day as [01 year month day], four [02 n (motion, steps) x 60] bodies, then an empty body. */
    static List<Out> stepDayFrames(int cmd, long day) {
        List<Out> out = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        byte[] date = new byte[13];
        date[0] = 0x01;
        DeviceFrames.putLe32(date, 1, c.get(Calendar.YEAR));
        DeviceFrames.putLe32(date, 5, c.get(Calendar.MONTH) + 1);
        DeviceFrames.putLe32(date, 9, c.get(Calendar.DAY_OF_MONTH));
        out.add(new Out(cmd, date));
        for (int f = 0; f < SLOTS_PER_DAY / PAIRS_PER_FRAME; f++) {
            byte[] b = new byte[2 + PAIRS_PER_FRAME * 4];
            b[0] = 0x02;
            b[1] = (byte) f;
            for (int i = 0; i < PAIRS_PER_FRAME; i++) {
                int slot = f * PAIRS_PER_FRAME + i;
                DeviceFrames.putLe16(b, 2 + i * 4, motion(day, slot));
                DeviceFrames.putLe16(b, 4 + i * 4, steps(day, slot));
            }
            out.add(new Out(cmd, b));
        }
        out.add(new Out(cmd, new byte[0]));
        return out;
    }

    /**
     * A record: a 256-byte header over two frames (file length incl. header @12, year/month/day
     * @32/36/40, start h/m/s @44/48/52, end h/m/s @88/92/96), the samples in groups of eight
     * int16, then an empty body.
     */
    static List<Out> recordFrames(boolean watch, Record r) {
        int cmd = watch ? 0x08 : 0x04;
        int rate = watch ? 512 : 256;
        int groups = (rate * r.seconds + 4) / 5;
        byte[] data = new EcgSource(rate, r.bpm, !watch).nextGroups(groups);
        byte[] head = new byte[256];
        DeviceFrames.putLe32(head, 12, 256 + data.length);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(r.startMillis);
        DeviceFrames.putLe32(head, 32, c.get(Calendar.YEAR));
        DeviceFrames.putLe32(head, 36, c.get(Calendar.MONTH) + 1);
        DeviceFrames.putLe32(head, 40, c.get(Calendar.DAY_OF_MONTH));
        putClock(head, 44, c);
        c.setTimeInMillis(r.startMillis + r.seconds * 1000L);
        putClock(head, 88, c);
        List<Out> out = new ArrayList<>();
        out.add(new Out(cmd, Arrays.copyOfRange(head, 0, 128)));
        out.add(new Out(cmd, Arrays.copyOfRange(head, 128, 256)));
        for (int i = 0; i < data.length; i += RECORD_BYTES_PER_FRAME) {
            out.add(new Out(cmd, Arrays.copyOfRange(data, i, Math.min(data.length, i + RECORD_BYTES_PER_FRAME))));
        }
        out.add(new Out(cmd, new byte[0]));
        return out;
    }

    private static void putClock(byte[] head, int off, Calendar c) {
        DeviceFrames.putLe32(head, off, c.get(Calendar.HOUR_OF_DAY));
        DeviceFrames.putLe32(head, off + 4, c.get(Calendar.MINUTE));
        DeviceFrames.putLe32(head, off + 8, c.get(Calendar.SECOND));
    }

    /**
     * Today's steps as six 0x36 bodies of 40 (steps, motion) pairs, slots after the device's
     * clock left at 0. The sender puts a one-byte SN in front.
     */
    List<Out> stepTodayFrames() {
        long t = now();
        long day = midnight(t);
        int slotNow = (int) ((t - day) / 360000L);
        List<Out> out = new ArrayList<>();
        for (int f = 0; f < 6; f++) {
            byte[] b = new byte[40 * 4];
            for (int i = 0; i < 40; i++) {
                int slot = f * 40 + i;
                DeviceFrames.putLe16(b, i * 4, slot <= slotNow ? steps(day, slot) : 0);
                DeviceFrames.putLe16(b, i * 4 + 2, slot <= slotNow ? motion(day, slot) : 0);
            }
            out.add(new Out(0x36, b));
        }
        return out;
    }
}

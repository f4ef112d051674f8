// Stand-in for the ECG watch/patch's analog front end (test support, not app code): a synthetic
// ECG made of P, Q, R, S and T waves around R peaks at a set heart rate, with a slow baseline
// wander, plus a gently swaying accelerometer.
package com.cytatro.standin.device;

final class EcgSource {

    /** Patch ADC counts per millivolt around the 10-bit midpoint 512. */
    static final int PATCH_COUNTS_PER_MV = 20;
    /** Watch units per millivolt: the app draws 0.143 µV per unit (EcgDrawManager). */
    static final int WATCH_UNITS_PER_MV = 7000;

    // Waves as {amplitude mV, offset from the R peak in s, width in s}.
    private static final double[][] WAVES = {
            {0.12, -0.20, 0.025},
            {-0.12, -0.03, 0.010},
            {1.00, 0.00, 0.010},
            {-0.20, 0.03, 0.010},
            {0.30, 0.25, 0.050},
    };

    private final int rate;
    private final int bpm;
    private final boolean patch;
    private long sample;

    /**
     * @param rate  ECG samples per second
     * @param bpm   heart rate; R peaks fall every 60/bpm s, the first at 0.3 s
     * @param patch true for 10-bit ADC counts (512 = 0 mV), false for signed watch units
     */
    EcgSource(int rate, int bpm, boolean patch) {
        this.rate = rate;
        this.bpm = bpm;
        this.patch = patch;
    }

    static double millivolts(double t, int bpm) {
        double rr = 60.0 / bpm;
        double phase = ((t - 0.3) % rr + rr) % rr;
        double v = 0.05 * Math.sin(2 * Math.PI * 0.25 * t);
        for (double[] w : WAVES) {
            // The nearest R peak before or after decides each wave, so P and T cross beat edges.
            for (int k = -1; k <= 1; k++) {
                double d = phase - k * rr - w[1];
                v += w[0] * Math.exp(-d * d / (2 * w[2] * w[2]));
            }
        }
        return v;
    }

    private int ecgValue(long n) {
        double mv = millivolts((double) n / rate, bpm);
        return patch ? 512 + (int) Math.round(mv * PATCH_COUNTS_PER_MV)
                : (int) Math.round(mv * WATCH_UNITS_PER_MV);
    }

    /**
     * The next samples as groups of eight little-endian int16 [e0..e4, ax, ay, az]: five ECG
     * samples, then the accelerometer.
     */
    byte[] nextGroups(int groups) {
        byte[] out = new byte[groups * 16];
        for (int g = 0; g < groups; g++) {
            for (int i = 0; i < 5; i++) {
                DeviceFrames.putLe16(out, g * 16 + i * 2, ecgValue(sample++));
            }
            double t = (double) sample / rate;
            DeviceFrames.putLe16(out, g * 16 + 10, (int) Math.round(12 * Math.sin(2 * Math.PI * 0.3 * t)));
            DeviceFrames.putLe16(out, g * 16 + 12, (int) Math.round(8 * Math.cos(2 * Math.PI * 0.3 * t)));
            DeviceFrames.putLe16(out, g * 16 + 14, 1000);
        }
        return out;
    }

    /** The next samples as 10-bit ADC counts, low byte then the top two bits (the 0x17 stream). */
    byte[] next10Bit(int samples) {
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = Math.max(0, Math.min(1023, ecgValue(sample++)));
            out[i * 2] = (byte) v;
            out[i * 2 + 1] = (byte) ((v >> 8) & 0x03);
        }
        return out;
    }
}

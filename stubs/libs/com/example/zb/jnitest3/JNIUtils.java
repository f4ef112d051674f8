package com.example.zb.jnitest3;

import java.util.Arrays;

/**
 * Stand-in for the native ECG denoising library (a JNI .so that is not available here): the one
 * call the app makes, done in Java. Baseline wander is removed with two median filters (200 ms,
 * then 600 ms over that result) and the rest is low-passed at 40 Hz with a second-order
 * Butterworth run forward and backward, so the output keeps the input's timing.
 */
public class JNIUtils {

    /**
     * Denoises the first len samples of in, sampled at fs Hz, into the first len slots of out.
     */
    public void ecgDenoise(double[] in, int len, double[] out, int fs) {
        if (len <= 0) {
            return;
        }
        double[] baseline = median(in, len, Math.max(1, fs / 5));
        baseline = median(baseline, len, Math.max(1, fs * 3 / 5));
        double[] x = new double[len];
        for (int i = 0; i < len; i++) {
            x[i] = in[i] - baseline[i];
        }
        double cutoff = Math.min(40.0, fs * 0.4);
        lowPass(x, cutoff, fs);
        reverse(x);
        lowPass(x, cutoff, fs);
        reverse(x);
        System.arraycopy(x, 0, out, 0, len);
    }

    /** Centred running median; the window is cut short at both ends. */
    private static double[] median(double[] x, int len, int width) {
        int half = width / 2;
        double[] y = new double[len];
        double[] window = new double[2 * half + 1];
        for (int i = 0; i < len; i++) {
            int from = Math.max(0, i - half);
            int to = Math.min(len - 1, i + half);
            int n = to - from + 1;
            System.arraycopy(x, from, window, 0, n);
            Arrays.sort(window, 0, n);
            y[i] = (n % 2 == 1) ? window[n / 2] : (window[n / 2 - 1] + window[n / 2]) / 2;
        }
        return y;
    }

    /** Second-order Butterworth low-pass in place, started at rest on the first sample. */
    private static void lowPass(double[] x, double cutoff, int fs) {
        double k = Math.tan(Math.PI * cutoff / fs);
        double norm = 1 / (1 + Math.sqrt(2) * k + k * k);
        double b0 = k * k * norm;
        double b1 = 2 * b0;
        double b2 = b0;
        double a1 = 2 * (k * k - 1) * norm;
        double a2 = (1 - Math.sqrt(2) * k + k * k) * norm;
        double x1 = x[0], x2 = x[0], y1 = x[0], y2 = x[0];
        for (int i = 0; i < x.length; i++) {
            double x0 = x[i];
            double y0 = b0 * x0 + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2;
            x2 = x1;
            x1 = x0;
            y2 = y1;
            y1 = y0;
            x[i] = y0;
        }
    }

    private static void reverse(double[] x) {
        for (int i = 0, j = x.length - 1; i < j; i++, j--) {
            double t = x[i];
            x[i] = x[j];
            x[j] = t;
        }
    }
}

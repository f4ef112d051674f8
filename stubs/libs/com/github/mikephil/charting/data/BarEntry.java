// Stand-in for MPAndroidChart's BarEntry (the library is not served by Maven Central).
package com.github.mikephil.charting.data;

/** One bar: centred on x, reaching from 0 to y. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}

// Stand-in for MPAndroidChart's IBarDataSet (the library is not served by Maven Central).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/** A series of bars as the chart reads it. */
public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /** Colour of the bar at this index; the colours repeat when there are fewer than bars. */
    int getColor(int index);

    boolean isDrawValuesEnabled();

    /** Recomputes the x and y extremes after the values changed. */
    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}

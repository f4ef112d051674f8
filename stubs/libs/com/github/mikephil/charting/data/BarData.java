// Stand-in for MPAndroidChart's BarData (the library is not served by Maven Central).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one bar chart, the bar width in x units (0.85 by default) and the extremes over
 * all sets. notifyDataChanged recomputes the extremes after a set's values were replaced.
 */
public class BarData {
    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private float mXMin, mXMax, mYMin, mYMax;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets == null ? new ArrayList<IBarDataSet>() : dataSets;
        notifyDataChanged();
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size())
            return null;
        return mDataSets.get(index);
    }

    /** Total number of bars over all sets. */
    public int getEntryCount() {
        int n = 0;
        for (IBarDataSet set : mDataSets)
            n += set.getEntryCount();
        return n;
    }

    public void notifyDataChanged() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (IBarDataSet set : mDataSets) {
            set.calcMinMax();
            if (set.getEntryCount() == 0)
                continue;
            mXMin = Math.min(mXMin, set.getXMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mYMin = Math.min(mYMin, set.getYMin());
            mYMax = Math.max(mYMax, set.getYMax());
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}

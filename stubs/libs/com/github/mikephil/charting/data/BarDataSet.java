// Stand-in for MPAndroidChart's BarDataSet (the library is not served by Maven Central).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/** A list of bars with their colours and whether their values are written over them; the label is not drawn. */
public class BarDataSet implements IBarDataSet {
    private List<BarEntry> mValues;
    private int[] mColors = new int[]{Color.rgb(140, 234, 255)};
    private boolean mDrawValues = true;
    private float mXMin, mXMax, mYMin, mYMax;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mValues = yVals == null ? new ArrayList<BarEntry>() : yVals;
        calcMinMax();
    }

    public void setValues(List<BarEntry> values) {
        mValues = values == null ? new ArrayList<BarEntry>() : values;
        calcMinMax();
    }

    public void setColors(int... colors) {
        if (colors != null && colors.length > 0)
            mColors = colors;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (BarEntry e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }
}

// Stand-in for MPAndroidChart's MarkerView (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;

import java.lang.ref.WeakReference;

/**
 * Base of a marker: knows its context and the chart it belongs to. Subclasses fill in
 * refreshContent and draw; this base draws nothing.
 */
public class MarkerView implements IMarker {
    private final Context mContext;
    private WeakReference<BarChart> mWeakChart;

    public MarkerView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setChartView(BarChart chart) {
        mWeakChart = new WeakReference<>(chart);
    }

    public BarChart getChartView() {
        return mWeakChart == null ? null : mWeakChart.get();
    }

    @Override
    public void refreshContent(Entry e) {
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
    }
}

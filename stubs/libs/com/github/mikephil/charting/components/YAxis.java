// Stand-in for MPAndroidChart's YAxis (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

/**
 * A vertical axis. The space values are percent of the data range added below the lowest and above
 * the highest value (10 each by default).
 */
public class YAxis extends AxisBase {
    protected float mSpacePercentTop = 10f;
    protected float mSpacePercentBottom = 10f;

    public void setSpaceBottom(float percent) {
        mSpacePercentBottom = percent;
    }

    public float getSpaceBottom() {
        return mSpacePercentBottom;
    }

    public float getSpaceTop() {
        return mSpacePercentTop;
    }
}

// Stand-in for MPAndroidChart's XAxis (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels are drawn above (TOP, the default) or below the bars. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}

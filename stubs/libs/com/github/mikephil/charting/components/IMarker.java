// Stand-in for MPAndroidChart's IMarker (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;

/** What the chart draws over a touched entry: refreshContent with the entry, then draw at its top. */
public interface IMarker {
    void refreshContent(Entry e);

    void draw(Canvas canvas, float posX, float posY);
}

// Stand-in for MPAndroidChart's Description (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

/** The chart's description label; the stand-in keeps only its on/off switch and draws no text. */
public class Description extends ComponentBase {
}

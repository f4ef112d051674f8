// Stand-in for MPAndroidChart's Legend (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

/** The chart's legend; the stand-in keeps only its on/off switch and draws no legend. */
public class Legend extends ComponentBase {
}

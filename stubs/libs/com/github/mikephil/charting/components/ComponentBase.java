// Stand-in for MPAndroidChart's ComponentBase (the library is not served by Maven Central).
package com.github.mikephil.charting.components;

/** A part of the chart that can be switched off; a disabled part is not drawn. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}

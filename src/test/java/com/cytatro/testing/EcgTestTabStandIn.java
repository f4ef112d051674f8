package com.cytatro.testing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cytatro.CommonView.Fragment.Main.ECGTestFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the ECG test tab's own work (live ECG, its chart and presenter) in tests of the
 * main screen's other jobs (settings, app update, start-up work), which then don't hang on the
 * live-ECG job: {@code @Config(shadows = EcgTestTabStandIn.class)}. The tab is an empty view.
 */
@Implements(ECGTestFragment.class)
public class EcgTestTabStandIn {
    @RealObject
    private ECGTestFragment tab;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    protected void onStart() {
        superCalled();
    }

    @Implementation
    protected void onDestroy() {
        superCalled();
    }

    @Implementation
    protected void showEcgChart(boolean show) {
    }

    /** The fragment manager checks that each lifecycle method reached Fragment's own. */
    private void superCalled() {
        try {
            java.lang.reflect.Field called = Fragment.class.getDeclaredField("mCalled");
            called.setAccessible(true);
            called.setBoolean(tab, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

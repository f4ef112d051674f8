package com.cytatro.CommonView.Fragment.Main;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.EcgRecordRows;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = CanvasSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ECGTestFragmentTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        if (main != null)
            main.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    private ECGTestFragment tab() {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof ECGTestFragment)
                return (ECGTestFragment) f;
        throw new AssertionError("no ECG test tab");
    }

    @org.junit.Before
    public void noLeakDumps() throws Exception {
        java.lang.reflect.Field rw = com.cytatro.Share.XdshApplication.class.getDeclaredField("refWatcher");
        rw.setAccessible(true);
        rw.set(com.cytatro.Share.XdshApplication.getInstance(), com.squareup.leakcanary.RefWatcher.DISABLED);
    }

    @Test
    public void explore() {
        main = MainScreenFixture.openMain(server);
        DeviceStandIn watch = BoundEcgDevice.install(server, "TH802");
        TestServer.await("the connect prompt", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        BoundEcgDevice.bind(watch);
        ECGTestFragment tab = tab();
        long t0 = System.currentTimeMillis();
        watch.startEcg(4);
        BoundEcgDevice.await("measuring", () -> tab.tvMeasureTime.getVisibility() == android.view.View.VISIBLE);
        System.out.println("EXPLORE measuring after " + (System.currentTimeMillis() - t0));
        BoundEcgDevice.await("stopped", () -> tab.tvMeasureTime.getVisibility() != android.view.View.VISIBLE);
        System.out.println("EXPLORE stopped after " + (System.currentTimeMillis() - t0));
        System.out.println("EXPLORE hr=" + tab.tvHrNum.getText() + " time=" + tab.tvMeasureTime.getText() + " sq=" + tab.tvSQ.getText());
        CanvasSurfaceViewShadow s = Shadow.extract(tab.ecgChart);
        System.out.println("EXPLORE frames=" + s.getFrameCount() + " rows=" + EcgRecordRows.intQuery("select count(*) from ecgMainTable"));
    }
}

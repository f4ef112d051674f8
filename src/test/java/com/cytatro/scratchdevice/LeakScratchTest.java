package com.cytatro.scratchdevice;

import com.cytatro.CommonView.Activity.BLEActivity;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import android.os.Looper;

import java.lang.ref.WeakReference;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class LeakScratchTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void leak() throws Exception {
        LoggedInUser.logIn(server);
        long t0 = System.currentTimeMillis();
        BoundEcgDevice b = BoundEcgDevice.bind(server, "TH810");
        System.out.println("DBG bound after " + (System.currentTimeMillis() - t0));
        WeakReference<BLEActivity> ref = new WeakReference<>(b.screen.get());
        b.screen.pause().stop().destroy();
        b = null;
        for (int s = 0; s < 12; s++) {
            for (int i = 0; i < 3; i++) { System.gc(); Thread.sleep(50); }
            System.out.println("DBG " + s + " s after destroy retained: " + (ref.get() != null));
            if (ref.get() == null) break;
            ShadowLooper sl = Shadow.extract(Looper.getMainLooper());
            System.out.println("DBG next main task in " + sl.getNextScheduledTaskTime());
            DeviceStandIn.runUntil(() -> false, 1000);
        }
        DeviceStandIn.removeAll();
    }
}

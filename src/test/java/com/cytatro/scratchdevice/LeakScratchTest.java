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

import java.lang.ref.WeakReference;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class LeakScratchTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void leak() throws Exception {
        LoggedInUser.logIn(server);
        java.lang.reflect.Field rw = com.cytatro.Share.XdshApplication.class.getDeclaredField("refWatcher");
        rw.setAccessible(true);
        rw.set(com.cytatro.Share.XdshApplication.getInstance(), com.squareup.leakcanary.RefWatcher.DISABLED);
        BoundEcgDevice b = BoundEcgDevice.bind(server, "TH802");
        WeakReference<BLEActivity> ref = new WeakReference<>(b.screen.get());
        b.screen.pause().stop().destroy();
        b = null;
        for (int i = 0; i < 5; i++) { System.gc(); Thread.sleep(100); }
        System.out.println("DBG retained before reset: " + (ref.get() != null));
        ShadowDialog.reset();
        org.robolectric.shadows.ShadowAlertDialog.reset();
        for (int i = 0; i < 5; i++) { System.gc(); Thread.sleep(100); }
        System.out.println("DBG retained after reset: " + (ref.get() != null));
        DeviceStandIn.runUntil(() -> false, 8000);
        for (int i = 0; i < 5; i++) { System.gc(); Thread.sleep(100); }
        System.out.println("DBG retained after 8 s: " + (ref.get() != null));
        DeviceStandIn.removeAll();
    }
}

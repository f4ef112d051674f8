package com.cytatro.CommonPresenter.Base.AutoConnect;

import android.content.Intent;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonPresenter.Fragment.PreEcgTest;
import com.cytatro.CommonView.Activity.BLEActivity;
import com.cytatro.CommonView.Activity.DeviceSetting;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.EcgTabView;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreAutoConnectTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private final EcgTabView tab = new EcgTabView();
    private PreEcgTest ecgTest;
    private ActivityController<DeviceSetting> settings;

    @Before
    public void logIn() {
        LoggedInUser.logIn(server);
    }

    @After
    public void close() {
        if (ecgTest != null)
            ecgTest.destroy();
        if (settings != null)
            settings.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    /** A watch bound earlier (stored in userInfo), now out of the link; the binding screen closed. */
    private static DeviceStandIn boundEarlier(String name) {
        BoundEcgDevice bound = BoundEcgDevice.bind(server, name);
        bound.screen.pause().stop().destroy();
        bound.device.dropConnection();
        BoundEcgDevice.await("the disconnect", () ->
                DeviceInfo.getInstance().getConnectState() == DeviceInfo.BLEConnectState.DISCONNECTED);
        return bound.device;
    }

    /** The ECG test tab opens (its presenter is built and started as the tab does it). */
    private void openEcgTab() {
        BoundEcgDevice.noLeakWatch();
        ecgTest = new PreEcgTest(tab.view);
        ecgTest.onStart();
    }

    private void awaitConnectedAndSetUp(DeviceStandIn d, int setUpsBefore) {
        BoundEcgDevice.await("the auto-connect", () -> d.isConnected() && d.commandCount(0xA4) > setUpsBefore
                && Boolean.TRUE.equals(tab.last("setBleState")) && Boolean.FALSE.equals(tab.last("autoConnectLoad")));
    }

    @Test
    public void theTabReconnectsTheStoredDeviceAndAgainAfterItDrops() {
        DeviceStandIn watch = boundEarlier("TH810");
        openEcgTab();
        assertEquals(Boolean.TRUE, tab.last("autoConnectLoad"));
        awaitConnectedAndSetUp(watch, watch.commandCount(0xA4));

        watch.dropConnection();
        BoundEcgDevice.await("the drop", () -> !watch.isConnected());
        awaitConnectedAndSetUp(watch, watch.commandCount(0xA4));
    }

    @Test
    public void bindingAnotherWatchFromDeviceSettingsLeavesAutoConnectWorking() {
        DeviceStandIn old = boundEarlier("TH810");
        old.remove();                                            // out of reach: auto-connect keeps trying
        openEcgTab();
        BoundEcgDevice.await("an auto-connect attempt", () ->
                DeviceInfo.getInstance().getConnectState() == DeviceInfo.BLEConnectState.CONNECTING);

        settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        BoundEcgDevice.forgetStartedScreens();
        settings.get().findViewById(R.id.rlBindDevice).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(BLEActivity.class.getName(), next.getComponent().getClassName());
        BoundEcgDevice.await("auto-connect stopped", () -> Boolean.FALSE.equals(tab.last("autoConnectLoad")));
        assertEquals(DeviceInfo.BLEConnectState.DISCONNECTED, DeviceInfo.getInstance().getConnectState());

        BoundEcgDevice bound = BoundEcgDevice.bind(server, "TH811");
        bound.screen.pause().stop().destroy();
        DeviceStandIn watch = bound.device;
        assertTrue(watch.isConnected());
        int setUps = watch.commandCount(0xA4);
        watch.dropConnection();
        BoundEcgDevice.await("the drop", () -> !watch.isConnected());
        awaitConnectedAndSetUp(watch, setUps);
    }
}

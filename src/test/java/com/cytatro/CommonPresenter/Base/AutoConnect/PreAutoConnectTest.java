package com.cytatro.CommonPresenter.Base.AutoConnect;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonView.Activity.BLEActivity;
import com.cytatro.CommonView.Activity.DeviceSetting;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-connect of the main screen's ECG test tab, from the app's start with a watch bound. */
@Config(shadows = CanvasSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreAutoConnectTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @Before
    public void openMainWithTh810() {
        main = MainScreenFixture.openMain(server);
    }

    @After
    public void close() {
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
        if (main != null)
            main.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    /** The tab shows the device connected, and the device was set up again since setUps. */
    private static void awaitReconnected(MainActivity m, DeviceStandIn d, int setUps) {
        BoundEcgDevice.await("the auto-connect", () -> d.isConnected() && d.commandCount(0xA4) > setUps
                && connectedShown(m));
    }

    private static boolean connectedShown(MainActivity m) {
        View tab = BoundEcgDevice.ecgTab(m).getView();
        ImageView hint = tab.findViewById(R.id.ivHintNotConnect);
        return hint.getDrawable().getConstantState() == m.getDrawable(R.drawable.state_connected).getConstantState()
                && tab.findViewById(R.id.loader).getVisibility() == View.INVISIBLE;
    }

    @Test
    public void theTabReconnectsTheStoredWatchAfterADropAndWhenTheAppOpensAgain() {
        DeviceStandIn watch = BoundEcgDevice.bindFromMainScreen(server, main, "TH810");
        int setUps = watch.commandCount(0xA4);
        watch.dropConnection();
        BoundEcgDevice.await("the drop", () -> !watch.isConnected());
        awaitReconnected(main.get(), watch, setUps);

        main.pause().stop().destroy();                                   // the app is closed: the tab lets go
        BoundEcgDevice.await("the disconnect", () -> !watch.isConnected());
        setUps = watch.commandCount(0xA4);
        main = Robolectric.buildActivity(MainActivity.class).setup();    // and opened again
        assertEquals(View.VISIBLE, BoundEcgDevice.ecgTab(main.get()).getView().findViewById(R.id.loader).getVisibility());
        awaitReconnected(main.get(), watch, setUps);
    }

    @Test
    public void bindingAnotherWatchFromDeviceSettingsLeavesAutoConnectWorking() {
        DeviceStandIn old = BoundEcgDevice.bindFromMainScreen(server, main, "TH810");
        old.dropConnection();                                            // walks out of reach
        BoundEcgDevice.await("the drop, as the app sees it", () -> !old.isConnected()
                && DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED);
        old.remove();
        BoundEcgDevice.await("an auto-connect attempt", () ->
                DeviceInfo.getInstance().getConnectState() == DeviceInfo.BLEConnectState.CONNECTING);

        ActivityController<DeviceSetting> settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        opened.add(settings);
        BoundEcgDevice.forgetStartedScreens();
        settings.get().findViewById(R.id.rlBindDevice).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(BLEActivity.class.getName(), next.getComponent().getClassName());
        View tab = BoundEcgDevice.ecgTab(main.get()).getView();
        BoundEcgDevice.await("auto-connect stopped", () -> tab.findViewById(R.id.loader).getVisibility() == View.INVISIBLE
                && DeviceInfo.getInstance().getConnectState() == DeviceInfo.BLEConnectState.DISCONNECTED);

        BoundEcgDevice bound = BoundEcgDevice.bind(BoundEcgDevice.install(server, "TH811"));
        bound.screen.pause().stop().destroy();                          // back on the main screen
        DeviceStandIn watch = bound.device;
        assertTrue(watch.isConnected());
        int setUps = watch.commandCount(0xA4);
        watch.dropConnection();
        BoundEcgDevice.await("the drop", () -> !watch.isConnected());
        awaitReconnected(main.get(), watch, setUps);
    }
}

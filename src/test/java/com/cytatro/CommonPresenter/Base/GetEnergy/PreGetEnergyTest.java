package com.cytatro.CommonPresenter.Base.GetEnergy;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonPresenter.Fragment.PreEcgTest;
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
import org.robolectric.annotation.ConscryptMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreGetEnergyTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private static final int GET_BATTERY = TimeInterval.GET_BATTERY;
    private final EcgTabView tab = new EcgTabView();
    private LoggedInUser user;
    private PreEcgTest ecgTest;
    private BoundEcgDevice bound;

    @Before
    public void openEcgTab() {
        user = LoggedInUser.logIn(server);
        BoundEcgDevice.noLeakWatch();
        ecgTest = new PreEcgTest(tab.view);
        ecgTest.onStart();
    }

    @After
    public void close() {
        TimeInterval.GET_BATTERY = GET_BATTERY;
        ecgTest.destroy();
        if (bound != null)
            bound.screen.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    private void awaitBattery(int icon) {
        BoundEcgDevice.await("the battery icon " + icon, () -> Integer.valueOf(icon).equals(tab.last("setElectResource")));
    }

    @Test
    public void theTabAsksForTheBatteryEveryIntervalOnceSetUpAndStopsOnADisconnect() {
        TimeInterval.GET_BATTERY = 1;                          // seconds, 60 in the app
        bound = BoundEcgDevice.bind(server, "TH802");
        DeviceStandIn watch = bound.device;
        watch.setBattery(0.10, false);
        awaitBattery(R.drawable.battery_empty);
        assertEquals(Boolean.TRUE, tab.last("showTextLowEnergy"));
        String volts = tab.last("setTextVoltage");
        assertTrue(volts, volts.startsWith("电压：3.5"));

        watch.setBattery(0.5, false);
        awaitBattery(R.drawable.battery_two);
        assertEquals(Boolean.FALSE, tab.last("showTextLowEnergy"));
        watch.setBattery(0.5, true);
        awaitBattery(R.drawable.battery_charge);

        watch.dropConnection();
        awaitBattery(R.drawable.battery_default);
        watch.setBattery(0.10, false);
        int asked = watch.commandCount(0xA0);
        DeviceStandIn.runUntil(() -> false, 2500);             // two intervals
        assertEquals(asked, watch.commandCount(0xA0));
        assertEquals(Integer.valueOf(R.drawable.battery_default), tab.last("setElectResource"));
    }

    @Test
    public void goingToTheBackgroundAsksForTheBatteryAtOnce() {
        bound = BoundEcgDevice.bind(server, "TH802");
        DeviceStandIn watch = bound.device;
        int asked = watch.commandCount(0xA0);
        watch.setBattery(0.05, false);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(user.login);
        bound.screen.pause().stop();                           // the last screen: the app is in the background
        awaitBattery(R.drawable.battery_empty);
        assertEquals(asked + 1, watch.commandCount(0xA0));
        bound.screen.destroy();
        bound = null;
    }
}

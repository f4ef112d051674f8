package com.cytatro.CommonPresenter.Base.GetEnergy;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The battery on the ECG test tab of the main screen, from the app's start with the device bound. */
@Config(shadows = CanvasSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreGetEnergyTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private static final int GET_BATTERY = TimeInterval.GET_BATTERY;
    private ActivityController<MainActivity> main;
    private DeviceStandIn watch;
    private View tab;

    @After
    public void close() {
        TimeInterval.GET_BATTERY = GET_BATTERY;
        if (main != null)
            main.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    private void openTabWithTh802() {
        main = MainScreenFixture.openMain(server);
        watch = BoundEcgDevice.bindFromMainScreen(server, main, "TH802");
        tab = BoundEcgDevice.ecgTab(main.get()).getView();
    }

    private boolean batteryShows(int icon) {
        ImageView battery = tab.findViewById(R.id.ivBattery);
        return battery.getDrawable() != null && battery.getDrawable().getConstantState()
                == battery.getContext().getDrawable(icon).getConstantState();
    }

    private void awaitBattery(int icon) {
        BoundEcgDevice.await("the battery icon " + icon, () -> batteryShows(icon));
    }

    private int lowEnergyText() {
        return tab.findViewById(R.id.tvLowEnergy).getVisibility();
    }

    @Test
    public void theTabAsksForTheBatteryEveryIntervalOnceSetUpAndStopsOnADisconnect() {
        TimeInterval.GET_BATTERY = 1;                          // seconds, 60 in the app
        openTabWithTh802();
        watch.setBattery(0.10, false);
        awaitBattery(R.drawable.battery_empty);
        assertEquals(View.VISIBLE, lowEnergyText());
        String volts = ((TextView) tab.findViewById(R.id.tvVoltage)).getText().toString();
        assertTrue(volts, volts.startsWith("电压：3.5"));
        // Replies without the level byte (a frame with no payload, or a short one) are ignored.
        main.get().sendBroadcast(new Intent("com.spaceon.xdsh.cmd.20"));
        main.get().sendBroadcast(new Intent("com.spaceon.xdsh.cmd.20").putExtra("data", new byte[4]));
        DeviceStandIn.runUntil(() -> false, 200);
        assertTrue(batteryShows(R.drawable.battery_empty));

        watch.setBattery(0.5, false);
        awaitBattery(R.drawable.battery_two);
        assertEquals(View.INVISIBLE, lowEnergyText());
        watch.setBattery(0.5, true);
        awaitBattery(R.drawable.battery_charge);

        watch.dropConnection();
        awaitBattery(R.drawable.battery_default);
        watch.remove();                                        // out of reach: no reconnecting
        int asked = watch.commandCount(0xA0);
        DeviceStandIn.runUntil(() -> false, 2500);             // two intervals
        assertEquals(asked, watch.commandCount(0xA0));
        assertTrue(batteryShows(R.drawable.battery_default));
    }

    @Test
    public void goingToTheBackgroundAsksForTheBatteryAtOnce() {
        openTabWithTh802();                                    // the next ask would come in 60 s
        int asked = watch.commandCount(0xA0);
        watch.setBattery(0.05, false);
        toBackground();
        awaitBattery(R.drawable.battery_empty);
        assertEquals(asked + 1, watch.commandCount(0xA0));
        assertEquals(View.VISIBLE, lowEnergyText());
    }

    /** The user leaves the app: every screen that is started stops. */
    private static void toBackground() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        List<Activity> started = new ArrayList<>();
        for (Stage s : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED})
            started.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(s));
        for (Activity a : started)
            instrumentation.callActivityOnStop(a);
    }
}

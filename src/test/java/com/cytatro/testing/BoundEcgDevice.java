package com.cytatro.testing;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cytatro.CommonView.Activity.BLEActivity;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.CommonView.Fragment.Main.ECGTestFragment;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.example.th802.R;
import com.squareup.leakcanary.RefWatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ECG device stand-in bound the way a user binds it: the binding screen lists it, the user
 * taps it and "connect", types the PIN a TH802 shows, and the app sets the device up
 * (bleInitialDone). Call DeviceStandIn.removeAll() after the test.
 */
public final class BoundEcgDevice {
    public final DeviceStandIn device;
    public final ActivityController<BLEActivity> screen;

    private BoundEcgDevice(DeviceStandIn device, ActivityController<BLEActivity> screen) {
        this.device = device;
        this.screen = screen;
    }

    /** A device in reach, known to the server (open/device/queryMAC2Sn), on a phone with BLE and GPS on. */
    public static DeviceStandIn install(TestServer server, String name) {
        Application app = RuntimeEnvironment.getApplication();
        noLeakWatch();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DeviceStandIn d = DeviceStandIn.install(app, name);
        server.get().registerDevice(d.getAddress(), d.getSerialNumber());
        return d;
    }

    /**
     * The binding screen, once it lists the device (with one bound already, after "bind a new
     * device"); the device chosen in the list.
     */
    public static ActivityController<BLEActivity> openAndChoose(DeviceStandIn d) {
        forgetStartedScreens();
        ActivityController<BLEActivity> c = Robolectric.buildActivity(BLEActivity.class).setup();
        View bindNew = c.get().findViewById(R.id.bindnewdevice);
        if (bindNew.getVisibility() == View.VISIBLE)
            bindNew.performClick();
        ListView list = c.get().findViewById(R.id.blelist);
        await("the binding screen lists " + d.getName(), () -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return c;
    }

    /** Takes the screens started so far (e.g. the main screen the login opened) off the list. */
    public static void forgetStartedScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // taken
        }
    }

    /** Types digits on the pairing keypad (keys 1..9 at positions 0..8, 0 at 10). */
    public static void typePin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        GridView keys = d.findViewById(R.id.gv_keybord);
        for (char ch : pin.toCharArray()) {
            int pos = ch == '0' ? 10 : ch - '1';
            keys.performItemClick(null, pos, pos);
        }
    }

    /** Whether the PIN dialog is up. */
    public static boolean askingPin() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.gv_keybord) != null;
    }

    /**
     * From the binding screen to a set-up device: choose, connect, type the PIN if asked; returns
     * when the app has run its set-up after connecting (bleInitialDone) and opened the main screen.
     */
    public static BoundEcgDevice bind(TestServer server, String name) {
        return bind(install(server, name));
    }

    /** As bind(server, name), for a device already installed. */
    public static BoundEcgDevice bind(DeviceStandIn d) {
        AtomicInteger done = new AtomicInteger();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.incrementAndGet();
            }
        }, new IntentFilter("bleInitialDone"));
        ActivityController<BLEActivity> c = openAndChoose(d);
        c.get().findViewById(R.id.tie).performClick();
        if (d.hasScreen()) {
            await("the PIN dialog", BoundEcgDevice::askingPin);
            typePin(d.getShownPin());
        }
        await("the set-up after connecting", () -> done.get() > 0);
        Intent next = shadowOf(c.get()).peekNextStartedActivity();
        assertTrue(next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()));
        return new BoundEcgDevice(d, c);
    }

    /**
     * From the main screen's connect prompt (shown while no device is bound) to a bound device, back on the main screen as the binding screen's return leaves it: the
     * main screen gets its intent and the binding screen is closed.
     */
    public static DeviceStandIn bindFromMainScreen(TestServer server, ActivityController<MainActivity> main, String name) {
        DeviceStandIn d = install(server, name);
        TestServer.await("the connect prompt", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        BoundEcgDevice bound = bind(d);
        main.newIntent(shadowOf(bound.screen.get()).getNextStartedActivity());
        bound.screen.pause().stop().destroy();
        return d;
    }

    /** The main screen's ECG test tab. */
    public static ECGTestFragment ecgTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ECGTestFragment)
                return (ECGTestFragment) f;
        throw new AssertionError("no ECG test tab");
    }

    /**
     * Takes LeakCanary's watchers off the test's application, so that it does not dump the heap
     * in the middle of a test: it does so for an object still held 5 s after it was handed over,
     * and the device tests run the main looper on with real time. The binding screen is held for
     * up to 6 s after it closes (PreBle's scan stop is still posted). Done by install.
     */
    private static void noLeakWatch() {
        try {
            Field watcher = XdshApplication.class.getDeclaredField("refWatcher");
            watcher.setAccessible(true);
            watcher.set(XdshApplication.getInstance(), RefWatcher.DISABLED);
            Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            callbacks.setAccessible(true);
            List<?> list = (List<?>) callbacks.get(XdshApplication.getInstance());
            synchronized (list) {
                list.removeIf(c -> c.getClass().getName().startsWith("com.squareup.leakcanary"));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper with real time until done holds, at most 20 s. */
    public static void await(String what, BooleanSupplier done) {
        if (!DeviceStandIn.runUntil(done, 20_000))
            throw new AssertionError("timed out waiting for " + what);
    }
}

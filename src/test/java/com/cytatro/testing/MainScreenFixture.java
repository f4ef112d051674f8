package com.cytatro.testing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cytatro.Been.RealBean.AppNetVersion;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.CommonView.Activity.StartUPActivity;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.server.StandInServer;
import com.example.th802.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way to the main screen as a new user takes it: an account on the server replacement, the
 * app's start screen (which asks the server for a newer app), the login screen, the main screen.
 */
public final class MainScreenFixture {
    public static final String PHONE = "13900000001";
    public static final String PWD = "secret1";
    /** The installed build's version (AppUtils.compareAppVersion reads only three-number versions). */
    public static final String INSTALLED = "1.0.0";

    private MainScreenFixture() {
    }

    /** The server replacement on the app's port; waits while another test run holds the port. */
    public static StandInServer startServer() throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                return new StandInServer(StandInServer.DEFAULT_PORT).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Registers the phone on the server, as the registration screen does. */
    public static void register(StandInServer server, String phone, String pwd) {
        NetworkService service = NetworkRequests.getInstance().getService();
        service.requestVerifyCode(phone, "1").blockingFirst();
        assertEquals(0, service.register(phone, server.lastCode(phone, "1"), pwd).blockingFirst().getResult());
    }

    /**
     * A later launch of build INSTALLED (privacy agreement read, permissions granted): the start
     * screen, its update check answered, and the login screen it moves on to after two seconds.
     */
    public static ActivityController<LoginActivity> launchToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = INSTALLED;
        app.getSharedPreferences("records", Context.MODE_PRIVATE).edit().putBoolean("privacyRead", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StartUPActivity start = Robolectric.buildActivity(StartUPActivity.class).setup().get();
        assertTrue("update check", DeviceStandIn.runUntil(() -> AppNetVersion.getInstance().getVersion() != null, 10_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup();
    }

    /** Types the account into the login screen and taps login; the main screen it opens. */
    public static ActivityController<MainActivity> logIn(LoginActivity login, String phone, String pwd) {
        ((EditText) login.findViewById(R.id.usr)).setText(phone);
        ((EditText) login.findViewById(R.id.pwd)).setText(pwd);
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        assertTrue("login", DeviceStandIn.runUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 10_000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        System.err.println("TIMING loggedin " + System.currentTimeMillis());
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** From the app's start to the main screen of a newly registered user. */
    public static ActivityController<MainActivity> newUserOnMainScreen(StandInServer server) {
        long t0 = System.currentTimeMillis();
        register(server, PHONE, PWD);
        System.err.println("TIMING register " + (System.currentTimeMillis() - t0));
        LoginActivity l = launchToLogin().get();
        System.err.println("TIMING launch " + (System.currentTimeMillis() - t0));
        ActivityController<MainActivity> m = logIn(l, PHONE, PWD);
        System.err.println("TIMING login " + (System.currentTimeMillis() - t0));
        return m;
    }
}

package com.cytatro.testing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytatro.Been.RealBean.AppNetVersion;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.CommonView.Activity.StartUPActivity;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.standin.server.StandInServer;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.example.th802.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way to the main screen as a user takes it: the app's start screen (which asks the server for
 * a newer app), the login screen, then the main screen that the login opens.
 */
public final class MainScreenFixture {
    /** The installed build's version (AppUtils.compareAppVersion reads only three-number versions). */
    public static final String INSTALLED = "1.0.0";
    /** The account of newUserOnMainScreen. */
    public static final String PHONE = "13900000001";
    public static final String PWD = TestServer.PASSWORD;

    private MainScreenFixture() {
    }

    /** The colour of the red-dot spot (top right) drawn over a badge's target; 0 where nothing is drawn. */
    public static int dot(View target) {
        View badge = ((ViewGroup) target.getParent()).getChildAt(1);
        Bitmap b = Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888);
        badge.draw(new Canvas(b));
        float d = badge.getResources().getDisplayMetrics().density;
        return b.getPixel(Math.round(badge.getWidth() - 5 * d), Math.round(5 * d));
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

    /**
     * A later launch of build INSTALLED (privacy agreement read): the start screen, once its update
     * check has answered and it has moved on to the login screen (whose intent is taken).
     */
    public static StartUPActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = INSTALLED;
        app.getSharedPreferences("records", Context.MODE_PRIVATE).edit().putBoolean("privacyRead", true).commit();
        StartUPActivity start = Robolectric.buildActivity(StartUPActivity.class).setup().get();
        TestServer.await("the start screen's update check", () -> AppNetVersion.getInstance().getVersion() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        shadowOf(start).getNextStartedActivityForResult(); // Robolectric lists it there as well
        return start;
    }

    /** From the app's start to the login of a newly registered user: the main screen's intent. */
    public static Intent logInFromStart(TestServer server) {
        launch();
        return shadowOf(LoggedInUser.logIn(server).login).getNextStartedActivity();
    }

    /** From the app's start to the main screen of a newly registered user (TestServer's account). */
    public static ActivityController<MainActivity> openMain(TestServer server) {
        return Robolectric.buildActivity(MainActivity.class, logInFromStart(server)).setup();
    }

    /** From the app's start to the main screen of the new account PHONE on the given server. */
    public static ActivityController<MainActivity> newUserOnMainScreen(StandInServer server) {
        NetworkService service = NetworkRequests.getInstance().getService();
        service.requestVerifyCode(PHONE, "1").blockingFirst();
        assertEquals(0, service.register(PHONE, server.lastCode(PHONE, "1"), PWD).blockingFirst().getResult());
        launch();
        LoginActivity login = LoggedInUser.openLogin();
        ((EditText) login.findViewById(R.id.usr)).setText(PHONE);
        ((EditText) login.findViewById(R.id.pwd)).setText(PWD);
        login.findViewById(R.id.login).performClick();
        TestServer.await("MainActivity after logging in " + PHONE, () -> LoggedInUser.startedMain(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}

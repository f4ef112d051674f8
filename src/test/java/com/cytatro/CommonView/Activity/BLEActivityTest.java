package com.cytatro.CommonView.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BLEActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private ActivityController<BLEActivity> screen;

    @Before
    public void logIn() {
        LoggedInUser.logIn(server);
    }

    @After
    public void close() {
        if (screen != null)
            screen.pause().stop().destroy();
        DeviceStandIn.removeAll();
        RxJavaPlugins.reset();
    }

    /** lastDeviceName, lastDeviceType, lastDeviceAddress, lastDeviceSN of the user's row. */
    private static String[] stored() {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select lastDeviceName, lastDeviceType, lastDeviceAddress, lastDeviceSN from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        assertTrue(c.moveToNext());
        String[] row = {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        c.close();
        return row;
    }

    private static boolean startedMain(BLEActivity a) {
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void aTh802AsksForThePinItShowsAndIsStoredOnceTyped() {
        DeviceStandIn.install(XdshApplication.getInstance(), "MI900");        // not an ECG device
        DeviceStandIn th802 = BoundEcgDevice.install(server, "TH802");
        screen = BoundEcgDevice.openAndChoose(th802);
        BLEActivity a = screen.get();
        DeviceStandIn.runUntil(() -> false, 700);                           // both advertised again
        assertEquals("only TH8*/TH9* are listed", 1, a.bleList.getCount());
        a.tie.performClick();
        BoundEcgDevice.await("the PIN dialog", BoundEcgDevice::askingPin);
        assertNotNull("the watch shows the PIN it was sent", th802.getShownPin());

        // No fixed code stands in for the shown one.
        String wrong = th802.getShownPin().equals("9527") ? "1111" : "9527";
        BoundEcgDevice.typePin(wrong);
        assertEquals("配对密码错误！", ShadowToast.getTextOfLatestToast());
        assertEquals("", a.tvList[0].getText().toString());
        assertEquals(null, th802.getPaired());

        BoundEcgDevice.typePin(th802.getShownPin());
        BoundEcgDevice.await("the main screen", () -> startedMain(a) && Boolean.TRUE.equals(th802.getPaired()));
        assertFalse(BoundEcgDevice.askingPin());
        assertArrayEquals(new String[]{"TH802", "1", th802.getAddress(), null}, stored());
        assertEquals("设备名称：TH802", a.tvDeviceName.getText().toString());
    }

    @Test
    public void aDeviceWithoutScreenGetsItsSnFromTheServerAndUnbindingForgetsIt() {
        BoundEcgDevice bound = BoundEcgDevice.bind(server, "TH902");
        screen = bound.screen;
        DeviceStandIn patch = bound.device;
        BoundEcgDevice.await("the SN from the server", () -> stored()[3] != null);
        assertArrayEquals(new String[]{"TH902", "2", patch.getAddress(), patch.getSerialNumber()}, stored());

        BLEActivity a = screen.get();
        a.removeBind.performClick();
        BoundEcgDevice.await("the disconnect", () -> !patch.isConnected());
        assertArrayEquals(new String[]{null, null, null, null}, stored());
        assertEquals("SN：无", a.tvDeviceSN.getText().toString());
        assertEquals(View.INVISIBLE, a.removeBind.getVisibility());
    }

    @Test
    public void noAnswerWithinTenSecondsSaysConnectingFailed() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        DeviceStandIn watch = BoundEcgDevice.install(server, "TH810");
        screen = BoundEcgDevice.openAndChoose(watch);
        watch.remove();                                  // out of reach: the connection never comes
        BLEActivity a = screen.get();
        a.tie.performClick();
        assertEquals(View.INVISIBLE, a.tie.getVisibility());

        clock.advanceTimeBy(9, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接失败，请重试", shadowOf(failed).getMessage().toString());
        assertEquals(View.VISIBLE, a.tie.getVisibility());
        assertFalse(a.preBle.isConnecting());
        assertEquals(DeviceInfo.BLEConnectState.DISCONNECTED, DeviceInfo.getInstance().getConnectState());
    }
}

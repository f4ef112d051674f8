package com.cytatro.CommonView.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceSettingTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void logIn() {
        LoggedInUser.logIn(server);
    }

    @After
    public void close() {
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    private DeviceSetting open() {
        ActivityController<DeviceSetting> c = Robolectric.buildActivity(DeviceSetting.class).setup();
        opened.add(c);
        return c.get();
    }

    /** Taps a row; returns the screen it started (class name), or null. */
    private static String tap(DeviceSetting a, int row) {
        BoundEcgDevice.forgetStartedScreens();
        a.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();          // lets the next click through (debouncing)
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static int[] stored(String... columns) {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select " + String.join(", ", columns) + " from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        assertTrue(c.moveToNext());
        int[] v = new int[columns.length];
        for (int i = 0; i < v.length; i++)
            v[i] = c.getInt(i);
        c.close();
        return v;
    }

    @Test
    public void theDeviceRowsNeedAConnectedDeviceThatHasWhatTheyAdjust() {
        DeviceSetting a = open();
        int toasts = ShadowToast.shownToastCount();
        assertNull(tap(a, R.id.rlClockAdjust));
        assertNull(tap(a, R.id.rlSetScreenTheme));
        assertNull(tap(a, R.id.rlFirmwareUpdate));
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertEquals("蓝牙未连接，请先连接蓝牙！", ShadowToast.getTextOfLatestToast());
        assertEquals(DataSyncActivityNew.class.getName(), tap(a, R.id.rlDataSyn));
        assertEquals(SmartDeviceActivity.class.getName(), tap(a, R.id.rlChargeDevice));

        BoundEcgDevice patch = BoundEcgDevice.bind(server, "TH902");
        opened.add(patch.screen);
        assertNull(tap(a, R.id.rlClockAdjust));
        assertEquals("当前设备不支持调针！", ShadowToast.getTextOfLatestToast());
        assertNull(tap(a, R.id.rlSetScreenTheme));
        assertEquals("当前设备不支持设置屏幕！", ShadowToast.getTextOfLatestToast());
        assertEquals(McuUpdateActivity.class.getName(), tap(a, R.id.rlFirmwareUpdate));
    }

    @Test
    public void theLeftHandAndNetworkSwitchesAreStoredWithTheUser() {
        List<String> enabled = new ArrayList<>();
        XdshApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabled.add(intent.getAction());
            }
        }, new IntentFilter("com.spaceon.xdsh.enableGPRS"));
        assertEquals(1, stored("leftHand", "onlyWifi")[0]);
        DeviceSetting a = open();
        assertTrue(a.tbLeftHand.isChecked());
        assertTrue(a.canUseGPRS.isChecked());                  // onlyWifi 0
        boolean leftHand = UserSetting.getInstance().isOnLeftHand();
        boolean gprs = UserSetting.getInstance().isGPRSable();

        tap(a, R.id.tbLeftHand);
        tap(a, R.id.canUseGPRS);                                // off: only Wi-Fi
        assertEquals(0, stored("leftHand")[0]);
        assertEquals(1, stored("onlyWifi")[0]);
        assertEquals(!leftHand, UserSetting.getInstance().isOnLeftHand());
        assertEquals(!gprs, UserSetting.getInstance().isGPRSable());
        assertTrue(enabled.isEmpty());

        DeviceSetting again = open();
        assertFalse(again.tbLeftHand.isChecked());
        assertFalse(again.canUseGPRS.isChecked());
        tap(again, R.id.canUseGPRS);                            // on again: uploads may go now
        assertEquals(0, stored("onlyWifi")[0]);
        assertEquals(1, enabled.size());
    }
}

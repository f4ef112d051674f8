package com.cytatro.CommonView.Activity;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CanvasSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OrderActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private static String stored() {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select isShowSN, patchShowOriginal, isOpenInfo from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        assertTrue(c.moveToNext());
        String v = c.getInt(0) + "" + c.getInt(1) + c.getInt(2);
        c.close();
        return v;
    }

    @Test
    public void theDeveloperSwitchesAreStoredAndTheEcgTabShowsTheDebugReadouts() {
        BoundEcgDevice.noLeakWatch();
        ActivityController<MainActivity> main = MainScreenFixture.openMain(server);
        View voltage = BoundEcgDevice.ecgTab(main.get()).getView().findViewById(R.id.tvVoltage);
        BoundEcgDevice.await("the user's options", () -> !UserSetting.getInstance().isOpenDebug());
        assertEquals(View.INVISIBLE, voltage.getVisibility());

        main.pause().stop();
        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class).setup();
        OrderActivity a = c.get();
        assertFalse(a.isOpenInfo.isChecked());
        a.isOpenInfo.performClick();
        shadowOf(Looper.getMainLooper()).idle();                 // lets the next click through (debouncing)
        a.tbShowModeWatch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.tbShowModePatch.performClick();
        assertEquals("111", stored());
        assertTrue(UserSetting.getInstance().isWatchShowRawData());
        assertTrue(UserSetting.getInstance().isPatchShowRawData());
        c.pause().stop().destroy();

        main.restart().start().resume();                         // back on the ECG tab
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, voltage.getVisibility());
        OrderActivity again = Robolectric.buildActivity(OrderActivity.class).setup().get();
        assertTrue(again.isOpenInfo.isChecked() && again.tbShowModeWatch.isChecked() && again.tbShowModePatch.isChecked());
        main.pause().stop().destroy();
    }
}

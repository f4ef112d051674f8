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
                "select isShowSN, patchShowOriginal, isOpenInfo, isSaveSN from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        assertTrue(c.moveToNext());
        String v = c.getInt(0) + "" + c.getInt(1) + c.getInt(2) + c.getInt(3);
        c.close();
        return v;
    }

    @Test
    public void theDeveloperSwitchesAreStoredAndTheEcgTabShowsTheDebugReadouts() {
        ActivityController<MainActivity> main = MainScreenFixture.openMain(server);
        View voltage = BoundEcgDevice.ecgTab(main.get()).getView().findViewById(R.id.tvVoltage);
        // isSaveSN is stored inverted: a new user's 0 turns saving the filtered data on
        BoundEcgDevice.await("the user's options", () -> UserSetting.getInstance().isSaveFilteredData());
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
        shadowOf(Looper.getMainLooper()).idle();
        a.isSaveSN.performClick();
        assertEquals("1111", stored());
        assertFalse(UserSetting.getInstance().isSaveFilteredData());
        assertTrue(UserSetting.getInstance().isWatchShowRawData());
        assertTrue(UserSetting.getInstance().isPatchShowRawData());
        c.pause().stop().destroy();

        main.restart().start().resume();                         // back on the ECG tab
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, voltage.getVisibility());
        OrderActivity again = Robolectric.buildActivity(OrderActivity.class).setup().get();
        assertTrue(again.isOpenInfo.isChecked() && again.tbShowModeWatch.isChecked() && again.tbShowModePatch.isChecked()
                && again.isSaveSN.isChecked());
        main.pause().stop().destroy();
    }
}

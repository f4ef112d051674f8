package com.cytatro.CommonView.Activity;

import android.database.Cursor;
import android.os.Looper;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.CommonPresenter.Fragment.PreEcgTest;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.EcgTabView;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JDK TLS for the app's requests to the in-process server.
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
        LoggedInUser.logIn(server);
        BoundEcgDevice.noLeakWatch();
        EcgTabView tab = new EcgTabView();
        PreEcgTest ecgTest = new PreEcgTest(tab.view);          // the tab loads the user's options
        BoundEcgDevice.await("the options", () -> !UserSetting.getInstance().isOpenDebug()
                && !UserSetting.getInstance().isWatchShowRawData() && !UserSetting.getInstance().isPatchShowRawData());
        ecgTest.onStart();
        assertEquals(Boolean.FALSE, tab.last("showDebugView"));

        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class).setup();
        OrderActivity a = c.get();
        assertFalse(a.isOpenInfo.isChecked());
        a.isOpenInfo.performClick();
        shadowOf(Looper.getMainLooper()).idle();                 // lets the next click through (debouncing)
        a.tbShowModeWatch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.tbShowModePatch.performClick();
        assertEquals("111", stored());
        assertTrue(UserSetting.getInstance().isOpenDebug());
        assertTrue(UserSetting.getInstance().isWatchShowRawData());
        assertTrue(UserSetting.getInstance().isPatchShowRawData());
        c.pause().stop().destroy();

        ecgTest.onStart();                                       // back on the tab
        assertEquals(Boolean.TRUE, tab.last("showDebugView"));
        OrderActivity again = Robolectric.buildActivity(OrderActivity.class).setup().get();
        assertTrue(again.isOpenInfo.isChecked() && again.tbShowModeWatch.isChecked() && again.tbShowModePatch.isChecked());
        ecgTest.destroy();
    }
}

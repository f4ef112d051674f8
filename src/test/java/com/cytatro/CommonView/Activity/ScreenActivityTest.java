package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.view.View;

import com.cytatro.Been.Enumeration.ScreenTheme;
import com.cytatro.Been.RealBean.DeviceInfo;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private BoundEcgDevice bound;
    private ActivityController<DeviceSetting> settings;
    private ActivityController<ScreenActivity> page;

    @Before
    public void bindTh802() {
        LoggedInUser.logIn(server);
        bound = BoundEcgDevice.bind(server, "TH802");
    }

    @After
    public void close() {
        if (page != null)
            page.pause().stop().destroy();
        settings.pause().stop().destroy();
        bound.screen.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    /** The screen-theme page as the device settings open it. */
    private ScreenActivity open() {
        settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        settings.get().findViewById(R.id.rlSetScreenTheme).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        page = Robolectric.buildActivity(ScreenActivity.class, next).setup();
        return page.get();
    }

    private static boolean chosen(View option) {
        return option.getBackground().getConstantState()
                == option.getContext().getDrawable(R.drawable.circle_theme_true).getConstantState();
    }

    @Test
    public void stepsAreChosenWhenTheDeviceAnswers() {
        assertEquals(1, bound.device.getTheme());                       // time, read at the set-up
        ScreenActivity a = open();
        assertTrue(chosen(a.showOne));
        assertFalse(chosen(a.showTwo));

        a.showTwo.performClick();
        assertFalse(a.showOne.isClickable());
        BoundEcgDevice.await("the 0x2A answer", () -> DeviceInfo.getInstance().getTheme() == ScreenTheme.STEP);
        assertEquals(0, bound.device.getTheme());
        assertTrue(chosen(a.showTwo));
        assertFalse(chosen(a.showOne));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.showOne.isClickable() && a.showTwo.isClickable());

        a.showTwo.performClick();                                         // already on steps: nothing sent
        DeviceStandIn.runUntil(() -> false, 300);
        assertEquals(1, bound.device.commandCount(0xAA));
    }

    @Test
    public void noAnswerWithinASecondSaysSoAndKeepsTheTheme() {
        bound.device.onCommand(0xAA, payload -> { });                    // the device stays silent
        ScreenActivity a = open();
        a.showTwo.performClick();
        BoundEcgDevice.await("the 1 s check", () -> "未响应".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ScreenTheme.TIME, DeviceInfo.getInstance().getTheme());
        assertTrue(chosen(a.showOne));
        assertTrue(a.showOne.isClickable() && a.showTwo.isClickable());
    }
}

package com.cytatro.CommonView.Activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.ConnectedDevice;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adjusting the watch's hands from the device settings. */
public class ClockAdjustActivityTest extends AppTestBase {
    private ActivityController<DeviceSetting> settings;
    private ActivityController<ClockAdjustActivity> adjust;
    private DeviceStandIn watch;

    @Before
    public void connect() {
        UserInfo.getInstance().setPhone(AesUtil.aesEncrypt("13900000032"));
        AppStatusManager.getInstance().setAppStatus(1);
        watch = ConnectedDevice.connect("TH802");
    }

    @After
    public void leave() {
        if (adjust != null && !adjust.get().isDestroyed())
            adjust.pause().stop().destroy();
        if (settings != null)
            settings.pause().stop().destroy();
        DeviceStandIn.removeAll();
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    /** Device settings, then its "clock hands" row; returns once the watch has put its hands at 12. */
    private ClockAdjustActivity open() {
        settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        settings.get().findViewById(R.id.rlClockAdjust).performClick();
        adjust = Robolectric.buildActivity(ClockAdjustActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        ClockAdjustActivity a = adjust.get();
        assertFalse(a.findViewById(R.id.btCliclAdjustRight).isClickable());
        assertTrue(DeviceStandIn.runUntil(() -> a.findViewById(R.id.btCliclAdjustRight).isClickable(), 5000));
        assertArrayEquals(frame(0xB7), watch.lastCommand());
        return a;
    }

    /** 55 AA Len CMD payload CHK, as the app writes it. */
    private static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[5 + payload.length];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) (payload.length + 2);
        f[3] = (byte) cmd;
        for (int i = 0; i < payload.length; i++)
            f[4 + i] = (byte) payload[i];
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++)
            sum += f[i];
        f[f.length - 1] = (byte) ~sum;
        return f;
    }

    private static void click(View v) {
        v.performClick();
        DeviceStandIn.runUntil(() -> false, 50);
    }

    /** Holds an arrow down for about ms, as a finger does. */
    private static void hold(View arrow, long ms) {
        long t = SystemClock.uptimeMillis();
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        DeviceStandIn.runUntil(() -> false, ms);
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10, 0));
        DeviceStandIn.runUntil(() -> false, 200);
    }

    @Test
    public void theWatchAdjustsItselfThenEachHandIsMovedByHandAndTheAdjustmentEnds() {
        ClockAdjustActivity a = open();
        TextView reminder = a.findViewById(R.id.txtReminder);
        assertEquals("请确认时分秒是否归到12点处", reminder.getText().toString());

        click(a.findViewById(R.id.btCliclAdjustRight));                  // "no": the watch adjusts itself
        assertEquals("请稍等，手表正在调整指针...", reminder.getText().toString());
        assertTrue(DeviceStandIn.runUntil(() -> reminder.getText().toString().startsWith("调整完成"), 6000));
        assertEquals(1, watch.commandCount(0xB0));
        assertArrayEquals(frame(0xB0, 1), watch.lastCommand());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("时针、分针、秒针识别成功", ShadowToast.getTextOfLatestToast());

        click(a.findViewById(R.id.btCliclAdjustRight));                  // still not at 12: by hand
        assertEquals(View.VISIBLE, a.findViewById(R.id.backgroundRight).getVisibility());
        hold(a.findViewById(R.id.backgroundRight), 350);                 // hour hand forward
        int hourSteps = watch.commandCount(0xB1);
        assertTrue(hourSteps >= 2);
        assertArrayEquals(frame(0xB1, 1, 0, 0, 0), watch.lastCommand());
        click(a.findViewById(R.id.btCliclAdjustMiddle));
        hold(a.findViewById(R.id.backgroundLeft), 250);                  // minute hand back
        assertArrayEquals(frame(0xB2, 0xFF, 0xFF, 0xFF, 0xFF), watch.lastCommand());
        click(a.findViewById(R.id.btCliclAdjustMiddle));
        click(a.findViewById(R.id.btCliclAdjustMiddle));                 // second hand left alone
        assertTrue(DeviceStandIn.runUntil(() -> watch.getHands()[0] == hourSteps, 1000));
        assertArrayEquals(new int[]{hourSteps, -watch.commandCount(0xB2), 0}, watch.getHands());
        Button done = a.findViewById(R.id.click_sure);
        assertEquals(View.VISIBLE, done.getVisibility());

        click(done);
        assertTrue(a.isFinishing());
        adjust.pause().stop().destroy();
        DeviceStandIn.runUntil(() -> false, 100);
        assertArrayEquals(frame(0xB0, 0), watch.lastCommand());
    }

    @Test
    public void theStartIsSentAgainUntilAnsweredAndAnUnrecognisedHandIsTold() {
        final int[] starts = new int[1];
        watch.onCommand(0xB0, p -> {
            if (p[0] == 1 && ++starts[0] == 2) {                           // the first start goes unheard
                watch.sendFrame(0x30, new byte[]{1});
                watch.sendFrame(0x30, new byte[]{(byte) 0x85});          // minute hand not found
            }
        });
        ClockAdjustActivity a = open();

        click(a.findViewById(R.id.btCliclAdjustRight));
        TextView reminder = a.findViewById(R.id.txtReminder);
        assertTrue(DeviceStandIn.runUntil(() -> reminder.getText().toString().startsWith("调整完成"), 7000));
        DeviceStandIn.runUntil(() -> false, 2500);
        assertEquals(2, watch.commandCount(0xB0));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("分针识别失败", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btCliclAdjustLeft).isClickable());
    }
}

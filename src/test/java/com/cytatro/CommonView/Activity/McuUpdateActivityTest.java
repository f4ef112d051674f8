package com.cytatro.CommonView.Activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Share.GetSoftRevTask;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.ConnectedDevice;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updating the watch's firmware from the device settings with a build the server offers. */
public class McuUpdateActivityTest extends AppTestBase {
    @Rule
    public final TestServer server = new TestServer();
    private ActivityController<DeviceSetting> settings;
    private ActivityController<McuUpdateActivity> update;

    @Before
    public void signIn() {
        LoggedInUser.logIn(server);
    }

    @After
    public void leave() {
        if (update != null)
            update.pause().stop().destroy();
        if (settings != null)
            settings.pause().stop().destroy();
        DeviceStandIn.removeAll();
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    private static String text(McuUpdateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aWatchTheServerHasNoBuildForEndsTheCheckWithAFailure() {
        ConnectedDevice.connect("TH802");
        settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        settings.get().findViewById(R.id.rlFirmwareUpdate).performClick();
        update = Robolectric.buildActivity(McuUpdateActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        McuUpdateActivity a = update.get();
        assertTrue(text(a, R.id.txtReminder), DeviceStandIn.runUntil(
                () -> text(a, R.id.txtReminder).startsWith("最新版本为  |  获取失败"), 10000));
        assertEquals("检查更新", text(a, R.id.text_center));
    }

    @Test
    public void aNewerBuildIsDownloadedSentInPiecesWithALostOneAgainAndTakenByTheWatch() throws Exception {
        byte[] bin = new byte[192 * 6 + 70];
        new Random(3).nextBytes(bin);
        server.get().addFirmware("802", "1.1.0", bin, "改进计步");
        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        GetSoftRevTask.getInstance();                       // the main screen's reader of the device's version
        watch.losePiece(3);

        settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        settings.get().findViewById(R.id.rlFirmwareUpdate).performClick();
        update = Robolectric.buildActivity(McuUpdateActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        McuUpdateActivity a = update.get();
        assertTrue(text(a, R.id.txtReminder), DeviceStandIn.runUntil(() -> text(a, R.id.text_center).equals("确认更新"), 10000));
        assertEquals("最新版本为  |  1.1.0\n当前版本为  |  1.0.0", text(a, R.id.txtReminder));
        assertEquals("更新日志  \n改进计步", text(a, R.id.uplog));

        List<String> progress = new ArrayList<>();
        ((TextView) a.findViewById(R.id.progress_change)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        a.findViewById(R.id.waterWaveProgress1).performClick();
        assertEquals(DeviceInfo.PortUsedMode.HARDWARE_UPDATING, DeviceInfo.getInstance().getPortUsedMode());
        assertTrue(DeviceStandIn.runUntil(() -> text(a, R.id.text_center).equals("更新完成"), 20000));

        assertArrayEquals(bin, watch.getFirmwareImage());
        assertEquals("1.1.0", watch.getFirmwareVersion());
        assertEquals("最新版本为  |  1.1.0", text(a, R.id.txtReminder));
        assertEquals(DeviceInfo.PortUsedMode.FREE, DeviceInfo.getInstance().getPortUsedMode());
        assertTrue(progress.toString(), progress.contains("已完成100%"));
        byte[] ack = {0x55, (byte) 0xAA, 0x03, (byte) 0xFF, 0x00, (byte) 0xFE};
        assertTrue(DeviceStandIn.runUntil(() -> java.util.Arrays.equals(ack, watch.lastCommand()), 5000));
    }
}

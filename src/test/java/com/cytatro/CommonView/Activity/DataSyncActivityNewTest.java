package com.cytatro.CommonView.Activity;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.ConnectedDevice;
import com.cytatro.testing.WatchSteps;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Syncing the watch's offline steps and ECG records from the device settings. */
public class DataSyncActivityNewTest extends AppTestBase {
    private static final String PHONE = "13900000031";
    private ActivityController<DeviceSetting> settings;
    private ActivityController<DataSyncActivityNew> sync;

    @Before
    public void signIn() {
        UserInfo.getInstance().setPhone(AesUtil.aesEncrypt(PHONE));
        AppStatusManager.getInstance().setAppStatus(1);
    }

    @After
    public void leave() {
        if (sync != null)
            sync.pause().stop().destroy();
        if (settings != null)
            settings.pause().stop().destroy();
        DeviceStandIn.removeAll();
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    /** Device settings, then its "data sync" row. */
    private DataSyncActivityNew openSync() {
        settings = Robolectric.buildActivity(DeviceSetting.class).setup();
        settings.get().findViewById(R.id.rlDataSyn).performClick();
        sync = Robolectric.buildActivity(DataSyncActivityNew.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        return sync.get();
    }

    private static int count(String sql) {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(sql, new String[]{PHONE});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static int acks(DeviceStandIn d, int status) {
        int n = 0;
        for (byte[] c : d.getCommands())
            if ((c[3] & 0xFF) == 0xFF && c[4] == status)
                n++;
        return n;
    }

    @Test
    public void aSyncStoresTheStepDaysAndTheRecordsAndAsksAgainForABadFrame() {
        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        DataSyncActivityNew screen = openSync();
        View button = screen.findViewById(R.id.syncButton);
        watch.corruptNextFrames(1);

        button.performClick();
        assertEquals(DeviceInfo.PortUsedMode.MIXTURE, DeviceInfo.getInstance().getPortUsedMode());
        assertTrue(DeviceStandIn.runUntil(() -> watch.recordsHeld() == 0 && button.getVisibility() == View.VISIBLE, 30000));

        assertEquals(1, acks(watch, 1));
        assertEquals(1, watch.commandCount(0x88));
        assertEquals(0, watch.stepDaysHeld());
        assertEquals(DeviceInfo.PortUsedMode.FREE, DeviceInfo.getInstance().getPortUsedMode());
        assertTrue(button.isClickable());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pbvPercent).getVisibility());
        assertEquals(48, count("select count(*) from STEP_MOTION where phone = ?"));
        assertEquals(2, count("select count(distinct date) from STEP_MOTION where phone = ?"));
        assertEquals(WatchSteps.counted(WatchSteps.midnight(2), 240) + WatchSteps.counted(WatchSteps.midnight(1), 240), count("select sum(stepData) from STEP_MOTION where phone = ?"));

        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select address, data_number, receiveFromDeviceDone, start_time, end_time from ecgMainTable where phone = ? order by start_time",
                new String[]{PHONE});
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            File raw = new File(c.getString(0));
            assertEquals(c.getInt(1) * 2L, raw.length());
            assertEquals("1", c.getString(2));
            assertTrue(new File(raw.getPath().replace(".dat", "_f.dat")).length() > 0);
        }
        c.close();

        ListView list = screen.findViewById(R.id.lvEcgGot);
        assertEquals(2, list.getAdapter().getCount());
        @SuppressWarnings("unchecked")
        HashMap<String, Object> row = (HashMap<String, Object>) list.getAdapter().getItem(0);
        assertEquals("心电", row.get("type"));
    }

    @Test
    public void tenSecondsOfSilenceEndTheSyncAndDropTheHalfRecord() {
        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        DataSyncActivityNew screen = openSync();
        watch.stopSyncAfter(13 + 2 + 5);     // the step days, a record's header and five data frames

        screen.findViewById(R.id.syncButton).performClick();
        assertTrue(DeviceStandIn.runUntil(() -> count("select count(*) from ecgMainTable where phone = ?") == 1, 5000));
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select address, sq_address, log_address from ecgMainTable where phone = ?", new String[]{PHONE});
        c.moveToFirst();
        File[] files = {new File(c.getString(0)), new File(c.getString(1)), new File(c.getString(2))};
        c.close();
        assertTrue(files[0].exists());
        assertTrue(DeviceStandIn.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 14000));

        assertEquals("数据传输中断！", ShadowToast.getTextOfLatestToast());
        assertEquals(DeviceInfo.PortUsedMode.FREE, DeviceInfo.getInstance().getPortUsedMode());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.syncButton).getVisibility());
        assertEquals(48, count("select count(*) from STEP_MOTION where phone = ?"));
        assertEquals(0, count("select count(*) from ecgMainTable where phone = ?"));
        assertEquals(0, count("select count(*) from ecgSubTable where phone = ?"));
        for (File f : files)
            assertFalse(f.getName(), f.exists());
        String base = files[0].getPath().replace(".dat", "");
        assertFalse(new File(base + "_f.dat").exists());
        assertFalse(new File(base + "_ds.dat").exists());
        assertEquals(0, ((ListView) screen.findViewById(R.id.lvEcgGot)).getAdapter().getCount());
    }
}

package com.cytatro.CommonView.Activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Clearing the ECG files of chosen days from the storage tree of device / month / day. */
public class ClearSpaceActivityTest extends AppTestBase {
    private ActivityController<ClearSpaceActivity> clear;

    @Before
    public void signIn() {
        EcgRecordRows.signIn();
        DeviceInfo.getInstance().setConnectedAddress("C0:D3:00:00:00:01");
    }

    @After
    public void leave() {
        if (clear != null)
            clear.pause().stop().destroy();
        EcgRecordRows.clear();
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    /** The record's files: main, signal quality and log, then its segments' files. */
    private static List<File> files(int id) {
        List<File> out = new ArrayList<>();
        android.database.Cursor c = EcgRecordRows.db().rawQuery(
                "select address, sq_address, log_address from ecgMainTable where _id = ?", new String[]{"" + id});
        c.moveToFirst();
        for (int i = 0; i < 3; i++)
            out.add(new File(c.getString(i)));
        c.close();
        c = EcgRecordRows.db().rawQuery("select address, sq_address from ecgSubTable where main_id = ?", new String[]{"" + id});
        while (c.moveToNext()) {
            out.add(new File(c.getString(0)));
            out.add(new File(c.getString(1)));
        }
        c.close();
        return out;
    }

    private static long size(List<File> files) {
        long s = 0;
        for (File f : files)
            s += f.length();
        return s;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void theChosenDaysFilesAndRowsGoAndTheOtherDaysStay() {
        int early = EcgRecordRows.record(at(2024, 3, 5, 10), 40, "1", 1);
        EcgRecordRows.uploaded(early, 501);
        EcgRecordRows.diagnose(501, 1, "窦性心律");
        int late = EcgRecordRows.record(at(2024, 3, 20, 9), 30, "1", 1);
        int april = EcgRecordRows.record(at(2024, 4, 2, 8), 30, "0", 1);
        List<File> earlyFiles = files(early);
        long total = size(earlyFiles) + size(files(late)) + size(files(april));

        clear = Robolectric.buildActivity(ClearSpaceActivity.class).setup();
        ClearSpaceActivity a = clear.get();
        ListView list = a.findViewById(R.id.lvNode);
        assertTrue(DeviceStandIn.runUntil(() -> list.getVisibility() == View.VISIBLE, 4000));
        assertEquals(FileUtils.FormatFileSize(total), ((TextView) a.findViewById(R.id.occupiedSpaceSize)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("C0:D3:00:00:00:01", name(list, 0));

        row(list, 0).performClick();                                 // the device: its months
        row(list, 1).performClick();                                 // March: its days
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("2024:03:05", name(list, 2));
        assertEquals("2024:04", name(list, 4));
        assertFalse(a.findViewById(R.id.clearConfirm).isEnabled());
        row(list, 2).findViewById(R.id.ivChoose).performClick();    // choose 5 March
        assertTrue(a.findViewById(R.id.clearConfirm).isEnabled());

        a.findViewById(R.id.clearConfirm).performClick();
        assertTrue(DeviceStandIn.runUntil(() -> a.findViewById(R.id.hvDeleteDone).getVisibility() == View.VISIBLE, 3000));

        for (File f : earlyFiles)
            assertFalse(f.getName(), f.exists());
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from ecgMainTable where _id = ?", "" + early));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from ecgSubTable where main_id = ?", "" + early));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from diagnose where ecgNetId = 501"));
        assertEquals(2, EcgRecordRows.intQuery("select count(*) from ecgMainTable"));
        for (File f : files(late))
            assertTrue(f.getName(), f.exists());
        assertTrue(files(april).get(0).exists());
    }
}

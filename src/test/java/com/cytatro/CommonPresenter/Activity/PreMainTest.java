package com.cytatro.CommonPresenter.Activity;

import android.content.Intent;
import android.database.Cursor;

import com.cytatro.CommonModel.EcgProcess.ModelEcgSave;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.MainScreenTestBase;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's start-up work. */
public class PreMainTest extends MainScreenTestBase {
    @Rule
    public final TestServer server = new TestServer();

    private static Cursor row(long start) {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select address, end_time, data_number, receiveFromDeviceDone from ecgMainTable where start_time = ?",
                new String[]{String.valueOf(start)});
        return c.moveToNext() ? c : null;
    }

    @Test
    public void startUpMendsRecordingsLeftUnfinishedAndStartsThePeriodicWork() {
        Intent toMain = MainScreenFixture.logInFromStart(server);
        // two transfers from the device that the app's end cut off (never stopped): 8010 and 100 bytes
        long start = 1767578400000L;
        new ModelEcgSave(start, "0", 128).saveEcgOffLineData(new byte[8010]);
        new ModelEcgSave(start + 60_000, "0", 128).saveEcgOffLineData(new byte[100]);
        Cursor tooShort = row(start + 60_000);
        File tooShortFile = new File(tooShort.getString(0));
        tooShort.close();
        assertTrue(tooShortFile.exists());

        main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        TestServer.await("the mended end time", () -> {
            Cursor c = row(start);
            boolean done = c.getString(1) != null;
            c.close();
            return done;
        });
        Cursor mended = row(start);
        // padded with zeros to a multiple of 16; the length gives the end time at 128 Hz
        assertEquals(8016, new File(mended.getString(0)).length());
        assertEquals(start + Math.round(8016 / (128 * 2.0 / 5 * 8 / 1000)), mended.getLong(1));
        assertEquals(4008, mended.getInt(2));
        assertEquals("1", mended.getString(3));
        mended.close();
        // under 8000 bytes: the recording and its files are dropped
        assertEquals(null, row(start + 60_000));
        assertFalse(tooShortFile.exists());

        TestServer.await("the periodic chat poll", () -> shadowOf(XdshApplication.getInstance()).getBroadcastIntents()
                .stream().anyMatch(i -> "getTalkMsg".equals(i.getAction())));
    }
}

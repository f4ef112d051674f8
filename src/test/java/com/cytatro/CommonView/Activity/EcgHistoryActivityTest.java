package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import static com.cytatro.testing.EcgRecordRows.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CanvasSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgHistoryActivityTest extends AppTestBase {

    private long start;

    @Before
    public void signIn() {
        EcgRecordRows.signIn();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        start = c.getTimeInMillis();
    }

    @After
    public void signOut() {
        EcgRecordRows.clear();
    }

    /**
     * Opens the record as the calendar does and waits until its file and diagnoses are in. The
     * trace is scaled by the device type that the diagnosis loader sets from its thread: on a
     * device that is long done when the first frame is drawn, 200 ms after the file is read. Here
     * the endless loading animation moves the clock whenever the looper runs, so the type is
     * awaited before the looper runs at all.
     */
    static EcgHistoryActivity open(int dbIndex, int deviceType) throws InterruptedException {
        Intent intent = new Intent(XdshApplication.getInstance(), EcgHistoryActivity.class)
                .putExtra("dbIndex", "" + dbIndex).putExtra("deviceType", deviceType);
        int diagnoses = EcgRecordRows.intQuery("select count(*) from diagnose where ecgNetId = "
                + "(select data_id from ecgMainTable where _id = ?)", "" + dbIndex);
        ActivityController<EcgHistoryActivity> controller = Robolectric.buildActivity(EcgHistoryActivity.class, intent).create();
        EcgHistoryActivity activity = controller.get();
        for (int i = 0; i < 500 && activity.deviceType == null; i++)
            Thread.sleep(10);
        controller.start().postCreate(null).resume().visible();
        for (int i = 0; i < 500 && (activity.ecgShowPath == null || activity.diagnoseAdapter.getCount() != diagnoses); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static Bitmap frame(EcgHistoryActivity activity) {
        return ((CanvasSurfaceViewShadow) Shadow.extract(activity.imgECG)).getLastFrame();
    }

    private static int inked(Bitmap frame) {
        int n = 0;
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++)
                if (frame.getPixel(x, y) != 0)
                    n++;
        return n;
    }

    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void aRecordOpensAndDrawsAndScrolls() throws Exception {
        int dbIndex = record(start, 12, "1", 1);
        EcgRecordRows.uploaded(dbIndex, 300);
        EcgRecordRows.diagnose(300, 1, "窦性心律");
        EcgHistoryActivity activity = open(dbIndex, 1);

        assertTrue(activity.ecgShowPath.endsWith("_f.dat"));
        assertEquals(12 * 128, activity.nLenTotal);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String day = new SimpleDateFormat("yyyy/MM/dd").format(start);
        assertEquals(day + "\n09:00:00", activity.tvStartTime.getText().toString());
        assertEquals(day + "\n09:00:12", activity.tvEndTime.getText().toString());
        assertEquals(day + " 09:00:00", activity.tvChooseTime.getText().toString());
        assertEquals(View.VISIBLE, activity.showDiagnosisTitleResult.getVisibility());
        assertEquals(1, activity.diagnoseInfo.getAdapter().getCount());
        Bitmap first = frame(activity);
        assertTrue(inked(first) > 500);

        // The seek bar moves the window over the 1024 samples past the first screen: 30 % is
        // sample 307, labelled 2 s in plus its share (0.8 s) of 4 s.
        activity.seekECG.setProgress(30);
        assertEquals(307, activity.start);
        assertEquals(day + " 09:00:02", activity.tvChooseTime.getText().toString());
        assertTrue(inked(frame(activity)) > 500);
        assertFalse(first.sameAs(frame(activity)));

        // Dragging left by 100 px moves on by 100 samples and keeps the seek bar in step.
        drag(activity.imgECG, 200, 100);
        assertEquals(407 * 100 / 1024, activity.seekECG.getProgress());
        assertTrue(activity.start > 307);

        // A new diagnosis for this record is listed at once and counts as read.
        EcgRecordRows.diagnose(300, 1, "房性早搏");
        activity.sendBroadcast(new Intent("getDiagnose").putExtra("ecgNetId", 300L));
        for (int i = 0; i < 200 && activity.diagnoseInfo.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, activity.diagnoseInfo.getAdapter().getCount());
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from diagnose where isRead = 'N'"));
    }

    @Test
    public void theTraceFallsBackToTheDownSampledThenTheMixedFile() throws Exception {
        int dbIndex = record(start, 12, "1", 1);
        String address = EcgRecordRows.address(dbIndex);
        FileUtils.deleteFile(address.replace(".dat", "_f.dat"));
        EcgHistoryActivity activity = open(dbIndex, 1);
        assertTrue(activity.ecgShowPath.endsWith("_ds.dat"));
        assertEquals(12 * 128, activity.nLenTotal);

        // Without either, the ECG part (the first 10 of each 16 bytes) is taken from the mixed
        // file, then every second two-byte sample of it is kept.
        File ds = new File(address.replace(".dat", "_ds.dat"));
        ds.delete();
        activity = open(dbIndex, 1);
        assertTrue(activity.ecgShowPath.endsWith("_ds.dat"));
        byte[] mixed = Files.readAllBytes(new File(address).toPath());
        byte[] expected = new byte[mixed.length / 16 * 10 / 2];
        for (int i = 0; i < expected.length; i++) {
            int j = i / 2 * 4 + i % 2;
            expected[i] = mixed[j / 10 * 16 + j % 10];
        }
        assertArrayEquals(expected, Files.readAllBytes(ds.toPath()));
        assertFalse(new File(address.replace(".dat", "_ecg.dat")).exists());
        assertEquals(expected.length / 2, activity.nLenTotal);
        assertTrue(inked(frame(activity)) > 100);
    }
}

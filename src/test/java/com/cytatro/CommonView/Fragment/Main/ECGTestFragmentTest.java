package com.cytatro.CommonView.Fragment.Main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cytatro.Been.RealBean.ECGDrawBeen;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.cytatro.testing.BoundEcgDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ECG test tab with the device stand-in streaming: a new user logs in, is asked to connect,
 * binds the device, and the device starts measuring.
 */
@Config(shadows = CanvasSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ECGTestFragmentTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private static final int MIN_MEASURE_TIME = TimeInterval.MIN_MEASURE_TIME;
    private static final int ECG_SEGMENT = TimeInterval.ECG_SEGMENT;
    private static final int ECG_DATA_UPLOAD = TimeInterval.ECG_DATA_UPLOAD;
    private static final int TIMEOUT_PERIOD = TimeInterval.TIMEOUT_PERIOD;
    private ActivityController<MainActivity> main;
    private BoundEcgDevice bound;
    private ECGTestFragment tab;
    private final AtomicInteger ecgUpdates = new AtomicInteger();

    /**
     * Counts the recordings announced (ecgUpdate).
     */
    @Before
    public void countEcgUpdates() {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ecgUpdates.incrementAndGet();
            }
        }, new IntentFilter("ecgUpdate"));
    }

    @After
    public void close() {
        TimeInterval.MIN_MEASURE_TIME = MIN_MEASURE_TIME;
        TimeInterval.ECG_SEGMENT = ECG_SEGMENT;
        TimeInterval.ECG_DATA_UPLOAD = ECG_DATA_UPLOAD;
        TimeInterval.TIMEOUT_PERIOD = TIMEOUT_PERIOD;
        if (main != null)
            main.pause().stop().destroy();
        if (bound != null)
            bound.screen.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    /** From the app's start: log in, confirm the connect prompt, bind the device; the ECG tab. */
    private DeviceStandIn openTabWith(String name) {
        main = MainScreenFixture.openMain(server);
        DeviceStandIn device = BoundEcgDevice.install(server, name);
        TestServer.await("the connect prompt", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        bound = BoundEcgDevice.bind(device);
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof ECGTestFragment)
                tab = (ECGTestFragment) f;
        return device;
    }

    private boolean measuring() {
        return tab.tvMeasureTime.getVisibility() == View.VISIBLE;
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static int count(String sql, String... args) {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(sql, args);
        try {
            return c.moveToNext() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private static String[] mainRow(String... columns) {
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select " + String.join(",", columns) + " from ecgMainTable", null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] out = new String[columns.length];
            for (int i = 0; i < out.length; i++)
                out[i] = c.getString(i);
            return out;
        } finally {
            c.close();
        }
    }

    /** The phone loses its network (wifi: gets it back over wifi), as the system announces it. */
    private static void network(boolean wifi) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        if (wifi)
            cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        cm.setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The title of the app's status-bar notification, null when there is none. */
    private static String notificationTitle() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(XdshApplication.notificationId);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Whether the trace's black line is on the surface's last posted frame (transparent elsewhere). */
    private boolean traceDrawn() {
        CanvasSurfaceViewShadow surface = Shadow.extract(tab.ecgChart);
        Bitmap frame = surface.getLastFrame();
        if (frame == null)
            return false;
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++)
                if (Color.alpha(frame.getPixel(x, y)) > 0x80 && (frame.getPixel(x, y) & 0xFFFFFF) == 0)
                    return true;
        return false;
    }

    /**
     * Whether the grid has the calibration pulse's blue line in the middle of its top, 10 squares
     * a scale step above its base (where there is otherwise a red grid line).
     */
    private boolean pulseTopAt(int scale) {
        int p = pulseTop(scale);
        return Color.alpha(p) > 0xC0 && Color.blue(p) > Color.red(p) + 0x40;
    }

    private int pulseTop(int scale) {
        ECGDrawBeen g = ECGDrawBeen.getInstance();
        Bitmap grid = ((BitmapDrawable) tab.ecgBackground.getDrawable()).getBitmap();
        return grid.getPixel((int) (g.getLeftMargin() + 2.5f * g.getInterval()),
                Math.round(g.getTopMargin() + (g.getGridNumHeight() - 5 - scale * 10) * g.getInterval()));
    }

    @Test
    public void aWatchMeasurementIsDrawnWithItsReadingsAndSavedPaddingTheFramesLostOnTheWay() throws Exception {
        TimeInterval.MIN_MEASURE_TIME = 2;
        DeviceStandIn watch = openTabWith("TH802");
        assertTrue(pulseTopAt(1));
        assertEquals(Color.RED, pulseTop(4) | 0xFF000000);

        watch.startEcg(6);
        await("the measurement", this::measuring);
        assertEquals(1, count("select count(*) from ecgMainTable"));
        await("a heart rate", () -> text(tab.tvHrNum).trim().matches("\\d+"));
        assertEquals(72, Integer.parseInt(text(tab.tvHrNum).trim()), 3);
        await("the happy tip", () -> tab.rlMeasureTip.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.newsmile, shadowOf(tab.ivSmile.getDrawable()).getCreatedFromResId());
        assertTrue(text(tab.tvMeasureTip).startsWith("已监测到的心跳数量："));
        assertTrue(text(tab.tvMeasureTime).matches("测量中：00:00:0[1-9]"));
        assertTrue(text(tab.tvSQ).matches("信号质量： [0-5]"));
        await("the trace", this::traceDrawn);
        watch.corruptNextFrames(2);
        await("the CRC errors", () -> text(tab.tvCRC).equals("CRC： 2"));
        await("the frames lost", () -> text(tab.tvSN).equals("SN: 2"));

        tab.btScaleChange.performClick();
        tab.btScaleChange.performClick();
        await("the gain x4", () -> text(tab.btScaleChange).equals("x 4"));
        assertEquals("增益：40mm/mv", text(tab.tvEcgGain));
        assertTrue(pulseTopAt(4));
        assertFalse(pulseTopAt(1));
        tab.btScaleChange.performClick();
        await("the gain x1", () -> text(tab.btScaleChange).equals("x 1"));
        assertEquals("增益：10mm/mv", text(tab.tvEcgGain));

        // stopInterval (2 s for a watch) without frames ends it; the kept recording is uploaded
        await("the recording kept", () -> count("select count(*) from ecgMainTable where receiveFromDeviceDone = '1'") == 1);
        assertFalse(measuring());
        assertEquals("  ---  ", text(tab.tvHrNum));
        assertEquals(View.INVISIBLE, tab.rlMeasureTip.getVisibility());
        await("the broadcast", () -> ecgUpdates.get() == 1);
        String[] row = mainRow("address", "sq_address", "log_address", "data_type", "device_type", "mac_address",
                "frequency", "data_number", "start_time", "end_time");
        byte[] raw = read(row[0]), sq = read(row[1]);
        String log = new String(read(row[2]), StandardCharsets.UTF_8);
        assertEquals("7", row[3]);
        assertEquals("1", row[4]);
        assertEquals(watch.getAddress(), row[5]);
        assertEquals("512", row[6]);
        assertEquals(raw.length / 2, Integer.parseInt(row[7]));
        assertEquals(raw.length / 2 / 8 * 5 / 512 * 1000, Long.parseLong(row[9]) - Long.parseLong(row[8]));
        // one 192-byte frame and one quality byte a frame, the two lost ones padded with zeros
        assertEquals(192 * sq.length, raw.length);
        assertEquals(2, sq.length - new String(sq, StandardCharsets.ISO_8859_1).replace("\0", "").length());
        assertTrue(log.contains("#device TH802"));
        assertTrue(log.contains("#SN_Error"));
        assertTrue(log.contains("#endTime"));
        String base = row[0].substring(0, row[0].length() - ".dat".length());
        assertEquals(60 * sq.length, new File(base + "_ds.dat").length());
        assertTrue(new File(base + "_f.dat").length() > 0);

        await("the upload", () -> count("select data_id from ecgMainTable") > 0);
        int dataId = count("select data_id from ecgMainTable");
        await("the segment gone", () -> count("select count(*) from ecgSubTable") == 0);
        assertEquals(1, ((List<?>) server.get().recording(dataId).get("segments")).size());
    }

    @Test
    public void aMeasurementNoLongerThanTheMinimumIsDropped() {
        DeviceStandIn watch = openTabWith("TH810");
        watch.startEcg(2);
        await("the measurement", this::measuring);
        String[] row = mainRow("address", "sq_address", "log_address");
        String base = row[0].substring(0, row[0].length() - ".dat".length());
        assertTrue(new File(row[0]).exists());

        await("the recording dropped", () -> count("select count(*) from ecgMainTable") == 0);
        assertEquals(0, count("select count(*) from ecgSubTable"));
        for (String f : new String[]{row[0], row[1], row[2], base + "_f.dat", base + "_ds.dat", base + "_0.dat", base + "_sq_0.dat"})
            assertFalse(f, new File(f).exists());
        await("the measurement ended", () -> !measuring());
        assertEquals("  ---  ", text(tab.tvHrNum));
        assertEquals(0, ecgUpdates.get());
    }

    @Test
    public void inTheBackgroundAWatchIsDisconnectedOnlyOnceItsFramesStop() {
        TimeInterval.TIMEOUT_PERIOD = 1;
        DeviceStandIn watch = openTabWith("TH802");
        watch.startEcg(30);
        await("the measurement", this::measuring);
        XdshApplication.getInstance().sendBroadcast(new Intent("appBackground"));
        assertFalse(DeviceStandIn.runUntil(() -> !watch.isConnected(), 3000));
        watch.stopEcg();
        assertTrue(DeviceStandIn.runUntil(() -> !watch.isConnected(), 5000));
    }

    @Test
    public void withoutNetworkTheSegmentsWaitAndWhenItReturnsGoUpUnderOneDataIdWithTheirLogs() throws Exception {
        TimeInterval.MIN_MEASURE_TIME = 2;
        TimeInterval.ECG_SEGMENT = 1;
        DeviceStandIn watch = openTabWith("TH810");
        network(false);
        await("the no-network banner", () -> tab.rlNoNetwork.getVisibility() == View.VISIBLE);
        assertEquals("心电测量(无网络)", text(tab.tvTitle));

        watch.startEcg(3);
        await("the recording kept", () -> ecgUpdates.get() == 1);
        int segments = count("select count(*) from ecgSubTable where end_time is not null");
        assertTrue(segments >= 3);
        assertEquals(segments, count("select sub_number from ecgMainTable"));
        assertEquals(0, count("select count(*) from ecgMainTable where data_id > 0"));
        assertTrue(XdshApplication.getInstance().getUploadItem().isEmpty());
        long recorded = new File(mainRow("address")[0]).length();

        network(true);
        await("the banner gone", () -> tab.rlNoNetwork.getVisibility() == View.GONE);
        assertEquals("心电测量", text(tab.tvTitle));
        await("the segments uploaded", () -> count("select count(*) from ecgSubTable") == 0);
        assertEquals(0, count("select sub_number from ecgMainTable"));
        int dataId = count("select data_id from ecgMainTable");
        Map<String, Object> upload = server.get().recording(dataId);
        List<?> parts = (List<?>) upload.get("segments");
        assertEquals("every segment went to the first one's record", segments, parts.size());
        long bytes = 0;
        for (Object p : parts)
            bytes += ((Number) ((Map<?, ?>) p).get("bytes")).longValue();
        assertEquals(recorded, bytes);
        assertTrue("the log went with the last segment", ((String) upload.get("log")).contains("#device TH810"));
        assertEquals(segments, count("select count(*) from logs where netId = ? and log like '%success:上传第%'", "" + dataId));

        // the logs go at the next turn of the upload cycle
        TimeInterval.ECG_DATA_UPLOAD = 1;
        await("the first log sent", () -> ((String) server.get().recording(dataId).get("log")).contains("success:上传第0段数据"));
        await("its row marked", () -> count("select count(*) from logs where uploaded = 1") > 0);
    }

    @Test
    public void aPatchsOfflineStreamIsMeasuredDrawnAndSavedWithTheMeasuringNotification() throws Exception {
        TimeInterval.MIN_MEASURE_TIME = 2;
        DeviceStandIn patch = openTabWith("TH902");
        patch.startEcg(4);
        await("the measurement", this::measuring);
        await("the notification", () -> "开始测量".equals(notificationTitle())
                || String.valueOf(notificationTitle()).startsWith("持续为您测量："));
        await("the trace from the buffer", this::traceDrawn);
        assertTrue(text(tab.tvMeasureTime).matches("测量中：00:00:0[0-9]"));

        // stopInterval is 5 s for a patch
        await("the recording kept", () -> ecgUpdates.get() == 1);
        assertEquals("结束测量", notificationTitle());
        assertFalse(measuring());
        String[] row = mainRow("data_type", "device_type", "frequency", "address");
        assertEquals("23", row[0]);
        assertEquals("2", row[1]);
        assertEquals("128", row[2]);
        assertEquals(0, new File(row[3]).length() % 192);
    }
}

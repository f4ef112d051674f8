package com.cytatro.CommonView.Fragment.Main;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonModel.Step.StepUpdateReturn;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.Share.RxBus;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.server.StandInServer;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.ConnectedDevice;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.WatchSteps;
import com.example.th802.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The step tab. The jobs run in its real host, MainActivity, reached by logging in; the checks of
 * single rules host the fragment in a bare FragmentActivity (same fragment, no server needed).
 */
public class StepInfoFragmentTest extends AppTestBase {
    private static final String PHONE = MainScreenFixture.PHONE;
    private StandInServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() {
        UserInfo.getInstance().setPhone(AesUtil.aesEncrypt(PHONE));
    }

    @After
    public void leave() {
        if (main != null)
            main.pause().stop().destroy();
        if (server != null)
            server.stop();
    }

    /** A new user logs in and opens the step tab (the third) of the main screen. */
    private StepInfoFragment stepTab() throws Exception {
        server = MainScreenFixture.startServer();
        main = MainScreenFixture.newUserOnMainScreen(server);
        main.get().findViewById(R.id.btn_part3).performClick();
        StepInfoFragment fragment = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof StepInfoFragment)
                fragment = (StepInfoFragment) f;
        return loaded(fragment);
    }

    private StepInfoFragment host() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StepInfoFragment fragment = new StepInfoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return loaded(fragment);
    }

    private static StepInfoFragment loaded(StepInfoFragment fragment) {
        assertTrue(DeviceStandIn.runUntil(() -> chart(fragment, R.id.stepMonthBarChart).getData() != null, 5000));
        assertFalse(fragment.isHidden());
        return fragment;
    }

    private static BarChart chart(StepInfoFragment f, int id) {
        return (BarChart) f.getView().findViewById(id);
    }

    private static View info(StepInfoFragment f, int chartId) {
        return ((View) chart(f, chartId).getParent()).findViewById(R.id.information);
    }

    private static int[] bars(StepInfoFragment f, int id) {
        IBarDataSet set = chart(f, id).getData().getDataSetByIndex(0);
        int[] out = new int[set.getEntryCount()];
        for (int i = 0; i < out.length; i++)
            out[i] = (int) set.getEntryForIndex(i).getY();
        return out;
    }

    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static void row(String phone, String date, int clockNum, int steps) {
        XdshApplication.getInstance().getDB().execSQL(
                "insert into STEP_MOTION (phone, date, clockNum, stepData, motionData, upload) values (?, ?, ?, ?, ?, ?)",
                new Object[]{phone, date, clockNum, steps, steps / 4, "N"});
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int v : a)
            s += v;
        return s;
    }

    @Test
    public void chartsShowTodaysHoursAndTheDailySumsOfWeekAndMonth() throws Exception {
        for (int h = 1; h <= 24; h++)
            row(PHONE, day(0), h, h * 10);
        row(PHONE, day(1), 9, 500);
        row(PHONE, day(6), 9, 300);
        row(PHONE, day(6), 10, 400);
        row(PHONE, day(7), 9, 900);
        row(PHONE, day(29), 9, 1100);
        row(PHONE, day(30), 9, 1300);
        row("13900000002", day(0), 9, 10000);

        StepInfoFragment f = stepTab();

        int[] hours = bars(f, R.id.stepDayBarChart);
        assertEquals(24, hours.length);
        for (int h = 0; h < 24; h++)
            assertEquals((h + 1) * 10, hours[h]);
        assertArrayEquals(new int[]{700, 0, 0, 0, 0, 500, 3000}, bars(f, R.id.stepWeekBarChart));
        int[] month = bars(f, R.id.stepMonthBarChart);
        assertEquals(30, month.length);
        assertEquals(1100, month[0]);
        assertEquals(900, month[22]);
        assertEquals(700 + 500 + 3000 + 900 + 1100, sum(month));
        assertEquals("当日步数：3000", f.dayAverageStep.getText().toString());
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(Calendar.getInstance().getTime()),
                f.dateText.getText().toString());
        assertEquals(new SimpleDateFormat("MM-dd").format(Calendar.getInstance().getTime()),
                chart(f, R.id.stepMonthBarChart).getXAxis().getValueFormatter().getFormattedValue(29, null));
        assertEquals(new SimpleDateFormat("EEEE", Locale.CHINA).format(Calendar.getInstance().getTime())
                        .replace("星期日", "星期天"),
                chart(f, R.id.stepWeekBarChart).getXAxis().getValueFormatter().getFormattedValue(6, null));

        assertFalse(f.stepDayFragment.isHidden());
        assertTrue(f.stepWeekFragment.isHidden());
        f.getView().findViewById(R.id.week).performClick();
        f.getChildFragmentManager().executePendingTransactions();
        assertTrue(f.stepDayFragment.isHidden());
        assertFalse(f.stepWeekFragment.isHidden());
        assertTrue(f.stepMonthFragment.isHidden());
    }

    @Test
    public void aPeriodWithoutStepsShowsItsInfoTextInsteadOfTheChart() {
        row(PHONE, day(10), 9, 800);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);      // groups thousands with "."
        StepInfoFragment f;
        try {
            f = host();
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals(View.VISIBLE, info(f, R.id.stepDayBarChart).getVisibility());
        assertEquals(View.GONE, chart(f, R.id.stepDayBarChart).getVisibility());
        assertEquals(View.VISIBLE, info(f, R.id.stepWeekBarChart).getVisibility());
        assertEquals(View.GONE, chart(f, R.id.stepWeekBarChart).getVisibility());
        assertEquals(View.GONE, info(f, R.id.stepMonthBarChart).getVisibility());
        assertEquals(View.VISIBLE, chart(f, R.id.stepMonthBarChart).getVisibility());
        assertEquals("当日步数：0", f.dayAverageStep.getText().toString());
        assertEquals("12k", chart(f, R.id.stepMonthBarChart).getAxisLeft().getValueFormatter().getFormattedValue(12345f, null));
    }

    @Test
    public void syncFromTheWatchWritesTheDaysAndTodayAndRedrawsTheCharts() throws Exception {
        StepInfoFragment f = stepTab();
        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        Disposable bus = RxBus.getDefault().toObservable(StepUpdateReturn.class)
                .subscribe(r -> events.addAll(r.getReturn().keySet()));
        final List<String> progress = new ArrayList<>();
        f.progressText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });

        row("13900000000", day(1), 1, 77);                    // another account's hours stay
        row("13900000000", day(0), 1, 77);
        f.img_upload.performClick();
        assertEquals(DeviceInfo.PortUsedMode.STEP_MOTION, DeviceInfo.getInstance().getPortUsedMode());
        assertNotNull(f.img_upload.getAnimation());
        assertTrue(DeviceStandIn.runUntil(() -> "当日数据已更新".equals(ShadowToast.getTextOfLatestToast()), 10000));
        bus.dispose();

        assertEquals(1, watch.commandCount(0x85));
        assertEquals(1, watch.commandCount(0xB6));
        assertEquals(0, watch.stepDaysHeld());
        assertEquals(Arrays.asList("start", "update", "update", "end"), events);
        assertEquals(Arrays.asList("0%已经上传", "50%已经上传", "100%已经上传"), progress);
        assertFalse(f.progressDialog.isShowing());
        assertNull(f.img_upload.getAnimation());
        assertEquals(DeviceInfo.PortUsedMode.FREE, DeviceInfo.getInstance().getPortUsedMode());

        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select count(*), sum(upload = 'N'), count(distinct date) from STEP_MOTION where phone = ?",
                new String[]{PHONE});
        c.moveToFirst();
        assertEquals(72, c.getInt(0));
        assertEquals(72, c.getInt(1));
        assertEquals(3, c.getInt(2));
        c.close();
        c = XdshApplication.getInstance().getDB().rawQuery(
                "select count(*) from STEP_MOTION where phone = ?", new String[]{"13900000000"});
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();

        int slotNow = (int) ((System.currentTimeMillis() - WatchSteps.midnight(0)) / 360000L);
        int before = WatchSteps.counted(WatchSteps.midnight(2), 240), yesterday = WatchSteps.counted(WatchSteps.midnight(1), 240);
        int today = WatchSteps.counted(WatchSteps.midnight(0), slotNow + 1), todayEarlier = WatchSteps.counted(WatchSteps.midnight(0), slotNow);
        DeviceStandIn.runUntil(() -> bars(f, R.id.stepWeekBarChart)[5] == yesterday
                && (bars(f, R.id.stepWeekBarChart)[6] == today || bars(f, R.id.stepWeekBarChart)[6] == todayEarlier)
                && sum(bars(f, R.id.stepDayBarChart)) == bars(f, R.id.stepWeekBarChart)[6], 5000);
        int[] week = bars(f, R.id.stepWeekBarChart);
        assertEquals(before, week[4]);
        assertEquals(yesterday, week[5]);
        assertTrue(week[6] == today || week[6] == todayEarlier);
        assertEquals(week[6], sum(bars(f, R.id.stepDayBarChart)));
    }

    @Test
    public void aHistoryFrameWithABadChecksumIsAskedForAgainAndNotUsed() {
        StepInfoFragment f = host();
        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        watch.corruptNextFrames(2);

        f.img_upload.performClick();
        assertTrue(DeviceStandIn.runUntil(() -> "当日数据已更新".equals(ShadowToast.getTextOfLatestToast()), 10000));

        int again = 0;
        for (byte[] c : watch.getCommands())
            if ((c[3] & 0xFF) == 0xFF && c[4] == 1)
                again++;
        assertEquals(2, again);
        assertEquals(0, watch.stepDaysHeld());
        Cursor c = XdshApplication.getInstance().getDB().rawQuery(
                "select sum(stepData) from STEP_MOTION where date = ?", new String[]{day(1)});
        c.moveToFirst();
        assertEquals(WatchSteps.counted(WatchSteps.midnight(1), 240), c.getInt(0));
        c.close();
    }

    @Test
    public void aWatchThatSendsNoHistoryEndsTheSyncAfterFourSecondsAndStillAsksForToday() {
        StepInfoFragment f = host();
        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        watch.onCommand(0x85, payload -> { });

        f.img_upload.performClick();
        assertTrue(DeviceStandIn.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 8000));

        assertEquals("今日无计步数据", ShadowToast.getTextOfLatestToast());
        assertFalse(f.progressDialog.isShowing());
        assertEquals(DeviceInfo.PortUsedMode.FREE, DeviceInfo.getInstance().getPortUsedMode());
        assertTrue(DeviceStandIn.runUntil(() -> watch.commandCount(0xB6) == 1, 2000));
        assertTrue(DeviceStandIn.runUntil(() -> "当日数据已更新".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void uploadNeedsAConnectedWatchAndAFreePort() {
        StepInfoFragment f = host();
        f.img_upload.performClick();
        assertEquals("蓝牙未连接！", ShadowToast.getTextOfLatestToast());
        assertNull(f.img_upload.getAnimation());

        DeviceStandIn watch = ConnectedDevice.connect("TH802");
        DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.REAL_TIME_ECG);
        f.img_upload.performClick();
        assertEquals("蓝牙端口被占用！", ShadowToast.getTextOfLatestToast());
        DeviceStandIn.runUntil(() -> false, 300);
        assertEquals(0, watch.commandCount(0x85));
        assertNull(f.img_upload.getAnimation());
    }
}

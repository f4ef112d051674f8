package com.cytatro.Share.NetWork;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.CycleTask;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.standin.server.StandInServer;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.MainScreenFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadStepTaskTest extends AppTestBase {
    private static final String PHONE = "13800000003";
    private StandInServer server;
    private int userId;

    @Before
    public void signInOnWifi() throws Exception {
        signIn();
        ConnectivityManager cm = (ConnectivityManager) XdshApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(NetworkState.NetworkStates.WIFI, NetworkState.getInstance().getCurrentState());
    }

    /** A new account on a new server, signed in as the login screen leaves it. */
    private void signIn() throws Exception {
        server = MainScreenFixture.startServer();
        NetworkService s = NetworkRequests.getInstance().getService();
        s.requestVerifyCode(PHONE, "1").blockingFirst();
        s.register(PHONE, server.lastCode(PHONE, "1"), "secret1").blockingFirst();
        RetrofitResultUtils login = s.login(PHONE, "secret1").blockingFirst();
        userId = ((Double) ((Map) login.getUserInfo()).get("id")).intValue();
        UserInfo.getInstance().setPhone(AesUtil.aesEncrypt(PHONE));
        UserInfo.getInstance().setToken(login.getToken());
        UserInfo.getInstance().setUserId("" + userId);
    }

    @After
    public void stop() {
        CycleTask.getInstance().stopTasks();
        server.stop();
    }

    private static void row(String date, int clockNum, int steps, String upload) {
        row(PHONE, date, clockNum, steps, upload);
    }

    private static void row(String phone, String date, int clockNum, int steps, String upload) {
        XdshApplication.getInstance().getDB().execSQL(
                "insert into STEP_MOTION (phone, date, clockNum, stepData, motionData, upload) values (?, ?, ?, ?, ?, ?)",
                new Object[]{phone, date, clockNum, steps, steps / 4 + 2, upload});
    }

    private static int pending() {
        return pending(PHONE);
    }

    private static int pending(String phone) {
        Cursor c = XdshApplication.getInstance().getDB()
                .rawQuery("select count(*) from STEP_MOTION where upload = ? and phone = ?", new String[]{"N", phone});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void cycleTaskSendsPendingStepRowsAndMarksThemUploaded() {
        for (int h = 1; h <= 24; h++)
            row("2024-03-05", h, h * 100, "N");
        row("2024-03-04", 24, 999, "Y");
        row("13900000000", "2024-03-05", 1, 50, "N");          // another account's row waits for it

        CycleTask.getInstance().startTasks();
        assertTrue(DeviceStandIn.runUntil(() -> pending() == 0, 10000));

        List<Map<String, Object>> stored = server.steps(userId);
        assertEquals(24, stored.size());
        assertEquals(1, pending("13900000000"));
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 7, 0, 0);
        boolean found = false;
        for (Map<String, Object> r : stored) {
            if (((Long) r.get("time")) / 1000 == at.getTimeInMillis() / 1000) {
                assertEquals(700L, r.get("stepNum"));
                assertEquals(177L, r.get("motion"));
                found = true;
            }
        }
        assertTrue(found);
        assertTrue(XdshApplication.getInstance().getUploadStepItem().isEmpty());
    }

    @Test
    public void aRequestCarriesAtMost240RowsAndTheRestGoOnTheNextRun() {
        for (int d = 1; d <= 11; d++)
            for (int h = 1; h <= 24 && (d - 1) * 24 + h <= 250; h++)
                row(String.format("2024-03-%02d", d), h, 50, "N");

        UploadStepTask.getInstance().uploadStepOnce();
        assertTrue(DeviceStandIn.runUntil(() -> pending() == 10, 10000));
        assertEquals(240, server.steps(userId).size());
        UploadStepTask.getInstance().uploadStepOnce();
        assertTrue(DeviceStandIn.runUntil(() -> pending() == 0, 10000));
        assertEquals(250, server.steps(userId).size());
    }

    @Test
    public void rowsStayPendingWhileTheServerCannotBeReachedAndGoOutLater() throws Exception {
        row("2024-03-05", 9, 500, "N");
        server.stop();

        UploadStepTask.getInstance().uploadStepOnce();
        DeviceStandIn.runUntil(() -> false, 2000);
        assertEquals(1, pending());

        signIn();
        UploadStepTask.getInstance().uploadStepOnce();
        assertTrue(DeviceStandIn.runUntil(() -> pending() == 0, 10000));
        assertEquals(500L, server.steps(userId).get(0).get("stepNum"));
    }
}

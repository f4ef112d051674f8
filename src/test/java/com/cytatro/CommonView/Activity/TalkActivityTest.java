package com.cytatro.CommonView.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.BroadcastSender;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class TalkActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private LoggedInUser user;
    private String doctor;

    @Before
    public void logIn() {
        user = LoggedInUser.logIn(server);
        doctor = UserInfo.getInstance().getDoctorUserName();
    }

    private static TalkActivity open() {
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return talk;
    }

    private static ListView list(TalkActivity talk) {
        return (ListView) talk.findViewById(android.R.id.list);
    }

    /** The row view of a position, as the list binds it. */
    private static View row(TalkActivity talk, int position) {
        ListView list = list(talk);
        return list.getAdapter().getView(position, null, list);
    }

    private static int uploadStatus(String content) {
        return EcgRecordRows.intQuery("select uploadStatus from chartRecord where content = ?", content);
    }

    private static void send(TalkActivity talk, String text) {
        ((EditText) talk.findViewById(R.id.chartEdit)).setText(text);
        talk.findViewById(R.id.sendMsg).performClick();
    }

    @Test
    public void ownMessageGoesToTheDoctorAndIsMarkedSent() {
        TalkActivity talk = open();
        send(talk, "胸口有点闷");

        TestServer.await("message marked sent", () -> uploadStatus("胸口有点闷") == 2);
        List<Map<String, Object>> got = server.get().messagesTo(doctor);
        assertEquals(1, got.size());
        assertEquals("胸口有点闷", got.get(0).get("content"));
        assertEquals("u" + user.phone, got.get(0).get("sender"));
        View row = row(talk, 0);
        assertEquals("胸口有点闷", ((TextView) row.findViewById(R.id.chartContentMyself)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.uploadIcon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.sendFail).getVisibility());
        assertEquals("", ((EditText) talk.findViewById(R.id.chartEdit)).getText().toString());
    }

    @Test
    public void failedMessageIsResentByTappingItsMark() {
        TalkActivity talk = open();
        // Logging in elsewhere ends the app's session: the server refuses the message.
        String token = NetworkRequests.getInstance().getService().login(user.phone, user.password).blockingFirst().getToken();
        send(talk, "还在吗");
        TestServer.await("message marked failed", () -> uploadStatus("还在吗") == 3);
        shadowOf(Looper.getMainLooper()).idle();
        View failMark = row(talk, 0).findViewById(R.id.sendFail);
        assertEquals(View.VISIBLE, failMark.getVisibility());
        assertEquals(0, server.get().messagesTo(doctor).size());

        UserInfo.getInstance().setToken(token);
        failMark.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await("resent message marked sent", () -> uploadStatus("还在吗") == 2);
        assertEquals(1, server.get().messagesTo(doctor).size());
        assertEquals(1, EcgRecordRows.intQuery("select count(*) from chartRecord"));
        assertEquals(1, list(talk).getAdapter().getCount());
        assertEquals(1, EcgRecordRows.intQuery("select localChartNum from chartStatus"));
    }

    @Test
    public void doctorsReplyShowsOnce() {
        TalkActivity talk = open();
        ListAdapter adapter = list(talk).getAdapter();
        server.get().doctorSend(doctor, "u" + user.phone, "请明天来复查");
        // CycleTask broadcasts getTalkMsg every 5 s; two polls.
        BroadcastSender.broadcastUpdate("getTalkMsg");
        TestServer.await("first reply", () -> adapter.getCount() == 1);
        server.get().doctorSend(doctor, "u" + user.phone, "记得空腹");
        BroadcastSender.broadcastUpdate("getTalkMsg");
        TestServer.await("second reply", () -> adapter.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, adapter.getCount());
        assertEquals(1, EcgRecordRows.intQuery("select count(*) from chartRecord where content = ? and isSender = 0", "请明天来复查"));
        View first = row(talk, 0);
        assertEquals("请明天来复查", ((TextView) first.findViewById(R.id.chartContentPeer)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.chartContentMyself).getVisibility());
        assertEquals("记得空腹", ((TextView) row(talk, 1).findViewById(R.id.chartContentPeer)).getText().toString());
    }

    @Test
    public void olderMessagesLoadOnPullDownWithTimeLines() {
        long start = 1_700_000_000_000L;
        long[] times = new long[25];
        for (int i = 0; i < 25; i++)
            times[i] = start + i * 60_000L;
        times[23] = times[22] + 5 * 60_000L;        // a time line
        times[24] = times[23] + 5 * 60_000L - 1000; // none
        for (int i = 0; i < 25; i++)
            EcgRecordRows.db().execSQL("insert into chartRecord values(null,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                    user.phone, "u" + user.phone, doctor, i % 2, 1, null, 2, times[i], "m" + i, 1});
        EcgRecordRows.db().execSQL("insert into chartStatus values(null,?,?,?,?)", new Object[]{"u" + user.phone, doctor, 25, 1});

        TalkActivity talk = open();
        ListView list = list(talk);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("m5", ((TextView) row(talk, 0).findViewById(R.id.chartContentMyself)).getText().toString());
        int[] shown = {0, 18};
        for (int p : shown)
            assertEquals("time line at " + p, View.VISIBLE, row(talk, p).findViewById(R.id.time).getVisibility());
        assertEquals(View.GONE, row(talk, 1).findViewById(R.id.time).getVisibility());
        assertEquals(View.GONE, row(talk, 19).findViewById(R.id.time).getVisibility());
        assertNotEquals("", ((TextView) row(talk, 18).findViewById(R.id.time)).getText().toString());

        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(talk.findViewById(R.id.ptr));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("m0", ((TextView) row(talk, 0).findViewById(R.id.chartContentPeer)).getText().toString());
        assertEquals(View.GONE, row(talk, 5).findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, row(talk, 23).findViewById(R.id.time).getVisibility());

        // All 25 are shown: another pull loads nothing.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(talk.findViewById(R.id.ptr));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(25, list.getAdapter().getCount());
    }

    private static void pullDown(View ptr) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {20, 80, 300, 300};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
            ptr.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}

package com.cytatro.CommonView.Fragment.Main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cytatro.CommonView.Activity.EcgHistoryActivity;
import com.cytatro.CommonView.Activity.EcgHistoryOfflineActivity;
import com.cytatro.CommonView.Tools.entity.CalendarInfo;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.cytatro.testing.EcgRecordRows.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar tab. Its real host, MainActivity, cannot open yet (its layout is still the
 * placeholder), so the fragment runs in a bare FragmentActivity.
 */
public class ECGDataFragmentTest extends AppTestBase {

    private FragmentActivity host;

    @Before
    public void signIn() {
        EcgRecordRows.signIn();
    }

    @After
    public void signOut() {
        EcgRecordRows.clear();
    }

    private ECGDataFragment show() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ECGDataFragment fragment = new ECGDataFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static List<String> marks(ECGDataFragment fragment) {
        List<String> out = new ArrayList<>();
        for (CalendarInfo info : fragment.list)
            out.add(info.month + "/" + info.day + " " + info.des);
        return out;
    }

    private static View row(ECGDataFragment fragment, int position) {
        return fragment.lvEcg.getAdapter().getView(position, null, fragment.lvEcg);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickRow(ECGDataFragment fragment, int position) {
        ListView list = fragment.lvEcg;
        list.performItemClick(row(fragment, position), position, 0);
        idle();
    }

    @Test
    public void dayWithRecordsIsMarkedAndListsThem() {
        int morning = record(today(9), 12, "1", 1);
        record(today(10), 12, "1", 2);
        EcgRecordRows.uploaded(morning, 501);
        EcgRecordRows.db().execSQL("insert into userBindData values(?, ?, ?)", new Object[]{501, "张三", 7});
        Calendar day = Calendar.getInstance();

        ECGDataFragment fragment = show();
        String today = (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
        assertEquals("[" + today + " 2条数据]", marks(fragment).toString());
        assertEquals(2, fragment.lvEcg.getAdapter().getCount());
        View newest = row(fragment, 0);
        assertEquals(EcgRecordRows.DEVICE_NAME, text(newest, R.id.ECG_txt1));
        assertEquals("10:00:00", text(newest, R.id.ECG_txt2));
        assertEquals("10:00:12", text(newest, R.id.ECG_txt3));
        assertEquals("", text(newest, R.id.dataowner));
        assertEquals("09:00:00", text(row(fragment, 1), R.id.ECG_txt2));
        assertEquals("张三", text(row(fragment, 1), R.id.dataowner));

        // A diagnosis arrives for the morning record: the day says so and its row is flagged.
        EcgRecordRows.diagnose(501, 1, "窦性心律");
        host.sendBroadcast(new Intent("getDiagnose").putExtra("ecgNetId", 501L));
        idle();
        assertEquals("[" + today + " 新的诊断]", marks(fragment).toString());
        assertEquals(EcgRecordRows.DEVICE_NAME + "(新)", text(row(fragment, 1), R.id.ECG_txt1));

        // A record finished while the tab is open shows after "ecgUpdate".
        record(today(11), 12, "1", 1);
        host.sendBroadcast(new Intent("ecgUpdate"));
        idle();
        assertEquals(3, fragment.lvEcg.getAdapter().getCount());
        assertEquals("11:00:00", text(row(fragment, 0), R.id.ECG_txt2));
    }

    @Test
    public void pagingMonthsRefreshesTheMarks() {
        Calendar earlier = Calendar.getInstance();
        earlier.set(Calendar.DAY_OF_MONTH, 1);
        earlier.set(Calendar.HOUR_OF_DAY, 8);
        earlier.add(Calendar.MONTH, -1);
        record(earlier.getTimeInMillis(), 12, "1", 1);
        ECGDataFragment fragment = show();
        assertEquals("[]", marks(fragment).toString());

        View titleBar = ((ViewGroup) fragment.circleCalendarView).getChildAt(0);
        ((ViewGroup) titleBar).getChildAt(0).performClick();
        idle();
        assertEquals("[" + (earlier.get(Calendar.MONTH) + 1) + "/1 1条数据]", marks(fragment).toString());

        ((ViewGroup) titleBar).getChildAt(2).performClick();
        idle();
        assertEquals("[]", marks(fragment).toString());
    }

    @Test
    public void tappingARecordOpensItAndMarksItRead() {
        int dbIndex = record(today(9), 12, "1", 2);
        EcgRecordRows.uploaded(dbIndex, 600);
        EcgRecordRows.diagnose(600, 1, "窦性心律");
        ECGDataFragment fragment = show();

        clickRow(fragment, 0);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + dbIndex, next.getStringExtra("dbIndex"));
        assertEquals(2, next.getIntExtra("deviceType", -1));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from ecgMainTable where hasNoRead = 'Y'"));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from diagnose where isRead = 'N'"));
    }

    @Test
    public void aRecordWhoseFileIsGoneIsDropped() {
        record(today(9), 12, "1", 1);
        int gone = record(today(10), 12, "1", 1);
        FileUtils.deleteFile(EcgRecordRows.address(gone));
        ECGDataFragment fragment = show();

        clickRow(fragment, 0);
        assertEquals("数据已经被删除！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from ecgMainTable where _id = ?", "" + gone));
        assertEquals(1, fragment.lvEcg.getAdapter().getCount());
        assertEquals("09:00:00", text(row(fragment, 0), R.id.ECG_txt2));
        assertTrue(marks(fragment).get(0).endsWith(" 1条数据"));
    }

    @Test
    public void anOfflineRecordOpensWithoutAFileCheck() {
        int offline = record(today(9), 12, "0", 2);
        FileUtils.deleteFile(EcgRecordRows.address(offline));
        ECGDataFragment fragment = show();
        assertEquals("TH902", text(row(fragment, 0), R.id.ECG_txt1));

        clickRow(fragment, 0);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EcgHistoryOfflineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + offline, next.getStringExtra("dbIndex"));
        assertEquals(1, EcgRecordRows.intQuery("select count(*) from ecgMainTable"));
    }

    @Test
    public void theRowButtonAsksWhoseTheRecordIs() {
        int dbIndex = record(today(9), 12, "1", 1);
        ECGDataFragment fragment = show();
        View button = row(fragment, 0).findViewById(R.id.view_btn);
        button.performClick();
        assertEquals("没有用户信息！", ShadowToast.getTextOfLatestToast());

        // With the user's own row (written at login) the names are offered; the own one opens the
        // record at once.
        ContentValues own = new ContentValues();
        own.put("phone", AesUtil.aesEncrypt(EcgRecordRows.PHONE));
        own.put("name", AesUtil.aesEncrypt("李四"));
        EcgRecordRows.db().insert("userInfo", null, own);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup names = dialog.findViewById(R.id.radiouser);
        assertEquals(1, names.getChildCount());
        assertEquals("李四", ((RadioButton) names.getChildAt(0)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + dbIndex, next.getStringExtra("dbIndex"));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from userBindData"));
    }
}

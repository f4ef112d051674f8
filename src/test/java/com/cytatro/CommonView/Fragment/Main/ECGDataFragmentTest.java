package com.cytatro.CommonView.Fragment.Main;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatro.CommonView.Activity.EcgHistoryActivity;
import com.cytatro.CommonView.Activity.EcgHistoryOfflineActivity;
import com.cytatro.CommonView.Tools.entity.CalendarInfo;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.testing.MainScreenTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.cytatro.testing.EcgRecordRows.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar, tab 2 of the main screen of a newly logged-in user. */
public class ECGDataFragmentTest extends MainScreenTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private ECGDataFragment openTab() {
        main = MainScreenFixture.openMain(server);
        main.get().findViewById(R.id.relay2).performClick();
        idle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof ECGDataFragment && !f.isHidden())
                return (ECGDataFragment) f;
        throw new AssertionError("the calendar tab is not shown");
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

    private static String day(Calendar c) {
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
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
        fragment.lvEcg.performItemClick(row(fragment, position), position, 0);
        idle();
    }

    /** Records finished while the tab is open: each one's "ecgUpdate" refreshes the tab. */
    private static int recorded(long start, String dataType, int deviceType) {
        int dbIndex = record(start, 12, dataType, deviceType);
        idle();
        return dbIndex;
    }

    @Test
    public void aDayWithRecordsIsMarkedAndListsThem() {
        ECGDataFragment fragment = openTab();
        String today = day(Calendar.getInstance());
        assertEquals("[]", marks(fragment).toString());

        int morning = recorded(today(9), "1", 1);
        recorded(today(10), "1", 2);
        assertEquals("[" + today + " 2条数据]", marks(fragment).toString());
        assertEquals(2, fragment.lvEcg.getAdapter().getCount());
        View newest = row(fragment, 0);
        assertEquals(EcgRecordRows.DEVICE_NAME, text(newest, R.id.ECG_txt1));
        assertEquals("10:00:00", text(newest, R.id.ECG_txt2));
        assertEquals("10:00:12", text(newest, R.id.ECG_txt3));
        assertEquals("09:00:00", text(row(fragment, 1), R.id.ECG_txt2));

        // The morning record was uploaded, given to a family member and then diagnosed: the day
        // says so and its row is flagged and names the owner.
        EcgRecordRows.uploaded(morning, 501);
        EcgRecordRows.db().execSQL("insert into userBindData values(?, ?, ?)", new Object[]{501, "张三", 7});
        EcgRecordRows.diagnose(501, 1, "窦性心律");
        main.get().sendBroadcast(new Intent("getDiagnose").putExtra("ecgNetId", 501L));
        idle();
        assertEquals("[" + today + " 新的诊断]", marks(fragment).toString());
        View morningRow = row(fragment, 1);
        assertEquals(EcgRecordRows.DEVICE_NAME + "(新)", text(morningRow, R.id.ECG_txt1));
        assertEquals("张三", text(morningRow, R.id.dataowner));
        assertEquals("", text(row(fragment, 0), R.id.dataowner));
    }

    @Test
    public void pagingMonthsRefreshesTheMarks() {
        ECGDataFragment fragment = openTab();
        Calendar earlier = Calendar.getInstance();
        earlier.set(Calendar.DAY_OF_MONTH, 1);
        earlier.set(Calendar.HOUR_OF_DAY, 8);
        earlier.add(Calendar.MONTH, -1);
        recorded(earlier.getTimeInMillis(), "1", 1);
        assertEquals("[]", marks(fragment).toString());

        ViewGroup titleBar = (ViewGroup) fragment.circleCalendarView.getChildAt(0);
        titleBar.getChildAt(0).performClick();
        idle();
        assertEquals("[" + day(earlier) + " 1条数据]", marks(fragment).toString());
        titleBar.getChildAt(2).performClick();
        idle();
        assertEquals("[]", marks(fragment).toString());
    }

    @Test
    public void tappingARecordOpensItsScreenAndMarksItRead() {
        ECGDataFragment fragment = openTab();
        int online = recorded(today(9), "1", 2);
        EcgRecordRows.uploaded(online, 600);
        EcgRecordRows.diagnose(600, 1, "窦性心律");
        // offline records (synced from the device) open without a check of the file
        int offline = recorded(today(10), "0", 2);
        FileUtils.deleteFile(EcgRecordRows.address(offline));

        assertEquals("TH902", text(row(fragment, 0), R.id.ECG_txt1));
        clickRow(fragment, 0);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EcgHistoryOfflineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + offline, next.getStringExtra("dbIndex"));

        clickRow(fragment, 1);
        next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + online, next.getStringExtra("dbIndex"));
        assertEquals(2, next.getIntExtra("deviceType", -1));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from ecgMainTable where hasNoRead = 'Y'"));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from diagnose where isRead = 'N'"));
        assertEquals(2, EcgRecordRows.intQuery("select count(*) from ecgMainTable"));
    }

    @Test
    public void aRecordWhoseFileIsGoneIsDropped() {
        ECGDataFragment fragment = openTab();
        recorded(today(9), "1", 1);
        int gone = recorded(today(10), "1", 1);
        FileUtils.deleteFile(EcgRecordRows.address(gone));

        clickRow(fragment, 0);
        assertEquals("数据已经被删除！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from ecgMainTable where _id = ?", "" + gone));
        assertEquals(1, fragment.lvEcg.getAdapter().getCount());
        assertEquals("09:00:00", text(row(fragment, 0), R.id.ECG_txt2));
        assertTrue(marks(fragment).get(0).endsWith(" 1条数据"));
    }
}

package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Looper;

import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.SignedInTestBase;
import com.cytatro.testing.EcgRecordRows;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EcgHistoryOfflineActivityTest extends SignedInTestBase {

    @Test
    public void anOfflineRecordShowsItsTimesAndDiagnoses() throws Exception {
        long start = System.currentTimeMillis() / 1000 * 1000 - 3_600_000;
        int dbIndex = EcgRecordRows.record(start, 20, "0", 2);
        EcgRecordRows.uploaded(dbIndex, 812);
        EcgRecordRows.diagnose(812, 1, "窦性心律");
        EcgRecordRows.diagnose(812, 1, "偶发室性早搏");

        Intent intent = new Intent(XdshApplication.getInstance(), EcgHistoryOfflineActivity.class)
                .putExtra("dbIndex", "" + dbIndex);
        EcgHistoryOfflineActivity activity = Robolectric.buildActivity(EcgHistoryOfflineActivity.class, intent)
                .setup().get();
        for (int i = 0; i < 500 && activity.tvStartTime.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String from = f.format(start);
        String to = f.format(start + 20_000);
        assertEquals(from, activity.tvChooseTime.getText().toString());
        assertEquals(from.replace(' ', '\n'), activity.tvStartTime.getText().toString());
        assertEquals(to.replace(' ', '\n'), activity.tvEndTime.getText().toString());
        assertEquals(2, activity.diagnoseInfo.getAdapter().getCount());
    }
}

package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.SignedInTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.example.th802.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CanvasSurfaceViewShadow.class)
public class AutoDiagnoseActivityTest extends SignedInTestBase {

    @Test
    public void theReportLinkOpensThePageOfTheRecordsId() throws Exception {
        int dbIndex = EcgRecordRows.record(System.currentTimeMillis() - 60000, 12, "1", 1);
        EcgRecordRows.uploaded(dbIndex, 4711);
        EcgRecordRows.diagnose(4711, 2,
                "{\"RwaveInfo\":{\"HRV\":42.4,\"avgHr\":72.6,\"maxHr\":101,\"minHr\":55,\"rNum\":860}}");
        EcgHistoryActivity record = EcgHistoryActivityTest.open(dbIndex, 1);

        ListView list = record.diagnoseInfo;
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.glWatch).getVisibility());
        assertEquals("73", ((TextView) row.findViewById(R.id.tvMeanHR1)).getText().toString());
        row.findViewById(R.id.skip).performClick();
        Intent web = shadowOf(record).getNextStartedActivity();
        assertEquals(AutoDiagnoseActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        String head = UrlsPorts.getUrlHeadWeb() + "ID=";
        assertTrue(url, url.startsWith(head));
        // the id goes encrypted with the adapter's report key, as the server's page expects it
        String id = URLDecoder.decode(url.substring(head.length()), "utf-8");
        assertEquals("4711", AesUtil.decrypt(id, "AES_KEY_PLACEHOLDER"));

        AutoDiagnoseActivity page = Robolectric.buildActivity(AutoDiagnoseActivity.class, web).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = page.findViewById(R.id.wvAutoDiagnose);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }
}

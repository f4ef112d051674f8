package com.cytatro.CommonView.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.cytatro.CommonView.Fragment.Main.ECGDataFragment;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.host.CanvasSurfaceViewShadow;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.example.th802.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CanvasSurfaceViewShadow.class, qualifiers = "w400dp-h720dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarScreensShot extends AppTestBase {
    static void save(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/cal-shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        EcgRecordRows.signIn();
        long now = System.currentTimeMillis() - 3_600_000;
        int a = EcgRecordRows.record(now, 12, "1", 1);
        int b = EcgRecordRows.record(now + 60_000, 12, "1", 2);
        EcgRecordRows.record(now + 120_000, 12, "0", 2);
        EcgRecordRows.uploaded(a, 11);
        EcgRecordRows.diagnose(11, 1, "窦性心律，未见异常");
        EcgRecordRows.diagnose(11, 2, "{\"RwaveInfo\":{\"HRV\":42.4,\"avgHr\":72.6,\"maxHr\":101,\"minHr\":55,\"rNum\":860}}");
        EcgRecordRows.db().execSQL("insert into userBindData values(?, ?, ?)", new Object[]{11, "张三", 7});
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ECGDataFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(host.getWindow().getDecorView(), "calendar");

        EcgHistoryActivity h = EcgHistoryActivityTest.open(a, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = h.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        root.draw(c);
        int[] loc = new int[2];
        h.imgECG.getLocationInWindow(loc);
        Bitmap wave = ((CanvasSurfaceViewShadow) Shadow.extract(h.imgECG)).getLastFrame();
        c.drawBitmap(wave, loc[0], loc[1], null);
        try (FileOutputStream out = new FileOutputStream("/tmp/cal-shots/history.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent web = new Intent(XdshApplication.getInstance(), AutoDiagnoseActivity.class).putExtra("url", "https://service.example:8043/DiagnoseReport/PhoneRequest.do?ID=x");
        Activity page = Robolectric.buildActivity(AutoDiagnoseActivity.class, web).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(page.getWindow().getDecorView(), "report");
        EcgRecordRows.clear();
    }
}

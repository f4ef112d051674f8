package com.cytatro.CommonView.Activity;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cytatro.CommonView.Fragment.Main.ECGDataFragment;
import com.cytatro.CommonView.Fragment.Main.ECGTestFragment;
import com.cytatro.CommonView.Fragment.Main.MySettingFragment;
import com.cytatro.CommonView.Fragment.Main.StepInfoFragment;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgTestTabStandIn;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = EcgTestTabStandIn.class)
public class MainActivityTest extends AppTestBase {
    @Rule
    public final TestServer server = new TestServer();
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        if (main != null)
            { long t = System.currentTimeMillis(); main.pause().stop().destroy(); System.err.println("TIMING close " + (System.currentTimeMillis() - t)); }
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment visible = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (!f.isHidden()) {
                assertTrue("one tab at a time", visible == null);
                visible = f;
            }
        return visible;
    }

    private int colour(int id) {
        return ((TextView) main.get().findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void tabsSwitch() {
        long t0 = System.currentTimeMillis();
        main = MainScreenFixture.openMain(server);
        System.err.println("TIMING open " + (System.currentTimeMillis() - t0));
        MainActivity a = main.get();
        assertTrue(shown() instanceof ECGTestFragment);
        a.findViewById(R.id.btn_part4).performClick();
        assertTrue(shown() instanceof MySettingFragment);
        assertEquals(a.getResources().getColor(R.color.colorPrimary), colour(R.id.main_txt_part4));
        assertEquals(a.getResources().getColor(R.color.tabNormalColor), colour(R.id.main_txt_part1));
        a.findViewById(R.id.relay2).performClick();
        assertTrue(shown() instanceof ECGDataFragment);
        a.findViewById(R.id.btn_part3).performClick();
        assertTrue(shown() instanceof StepInfoFragment);
        System.err.println("TIMING tabs " + (System.currentTimeMillis() - t0));
    }
}

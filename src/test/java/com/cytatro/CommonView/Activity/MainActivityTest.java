package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cytatro.CommonView.Fragment.Main.ECGDataFragment;
import com.cytatro.CommonView.Fragment.Main.ECGTestFragment;
import com.cytatro.CommonView.Fragment.Main.MySettingFragment;
import com.cytatro.CommonView.Fragment.Main.StepInfoFragment;
import com.cytatro.standin.server.StandInServer;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.MainScreenFixture;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    private StandInServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        server = MainScreenFixture.startServer();
    }

    @After
    public void stop() {
        if (main != null)
            main.pause().stop().destroy();
        server.stop();
    }

    private Fragment shown() {
        Fragment visible = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (!f.isHidden()) {
                assertTrue("one tab at a time", visible == null);
                visible = f;
            }
        return visible;
    }

    @Test
    public void tabsSwitch() {
        main = MainScreenFixture.newUserOnMainScreen(server);
        MainActivity a = main.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof ECGTestFragment);
        a.findViewById(R.id.btn_part4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof MySettingFragment);
        assertEquals(a.getResources().getColor(R.color.colorPrimary), ((TextView) a.findViewById(R.id.main_txt_part4)).getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.tabNormalColor), ((TextView) a.findViewById(R.id.main_txt_part1)).getCurrentTextColor());
        a.findViewById(R.id.relay2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof ECGDataFragment);
        a.findViewById(R.id.btn_part3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof StepInfoFragment);
    }
}

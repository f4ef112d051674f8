package com.cytatro.CommonView.Activity;

import android.content.Context;

import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.example.th802.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutUsActivityTest extends AppTestBase {
    @Test
    public void aboutShowsTheInstalledVersion() {
        XdshApplication.getInstance().getSharedPreferences("records", Context.MODE_PRIVATE)
                .edit().putBoolean("privacyRead", true).commit();
        Robolectric.buildActivity(StartUPActivity.class).setup();
        LoggedInUser.openLogin();

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("版本号: 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.backClickAdjust).performClick();
        assertTrue(about.isFinishing());
    }
}

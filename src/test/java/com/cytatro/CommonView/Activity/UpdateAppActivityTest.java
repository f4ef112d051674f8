package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateAppActivityTest extends AppTestBase {
    @Rule
    public final TestServer server = new TestServer();
    private ActivityController<MainActivity> main;
    private ActivityController<UpdateAppActivity> update;

    @After
    public void close() {
        if (update != null)
            update.pause().stop().destroy();
        if (main != null)
            main.pause().stop().destroy();
    }

    /** The update screen as the settings tab's "应用更新" row opens it, its check answered. */
    private UpdateAppActivity openFromSettings() {
        main = MainScreenFixture.openMain(server);
        main.get().findViewById(R.id.btn_part4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.rlAppUpdate).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), next.getComponent().getClassName());
        update = Robolectric.buildActivity(UpdateAppActivity.class, next).setup();
        UpdateAppActivity u = update.get();
        TestServer.await("the update check", () -> u.findViewById(R.id.btUpdate).isEnabled());
        assertEquals("当前版本：" + MainScreenFixture.INSTALLED, text(u, R.id.tvCurrVersion));
        return u;
    }

    private static String text(UpdateAppActivity u, int id) {
        return ((TextView) u.findViewById(id)).getText().toString();
    }

    @Test
    public void newAppIsOfferedDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        server.get().addApp("1.0.1", apk, "修复问题$提升速度", false);
        UpdateAppActivity u = openFromSettings();
        assertEquals("最新版本", text(u, R.id.tvNewVersionTile));
        assertEquals("1.0.1", text(u, R.id.tvNewVersion));
        assertEquals("修复问题\n提升速度", text(u, R.id.tvUpdateLog));
        assertEquals(View.VISIBLE, u.findViewById(R.id.tvUpdateLog).getVisibility());
        Button button = (Button) u.findViewById(R.id.btUpdate);
        assertEquals("确认更新", button.getText().toString());

        button.performClick();
        TestServer.await("the progress dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.promptTV) != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView percent = (TextView) progress.findViewById(R.id.promptTV);
        List<String> shown = new ArrayList<>();
        shown.add(percent.getText().toString());
        percent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        TestServer.await("the download", () -> !progress.isShowing());
        assertEquals("下载中... 0%", shown.get(0));
        assertEquals("下载中... 100%", shown.get(shown.size() - 1));
        assertTrue("percentages in between: " + shown, shown.stream().anyMatch(t -> t.matches("下载中\\.\\.\\. [1-9][0-9]?%")));

        File saved = new File(FilePaths.APK + "/xdsh.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent[] install = new Intent[1];
        TestServer.await("the installer", () -> (install[0] = shadowOf(u).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://com.example.th802.fileProvider/apk/xdsh.apk", install[0].getData().toString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anUpToDateAppSaysSo() throws Exception {
        UpdateAppActivity u = openFromSettings();
        assertEquals("当前已是最新版本", text(u, R.id.tvNewVersionTile));
        assertEquals(View.VISIBLE, u.findViewById(R.id.tvNewVersionTile).getVisibility());
        assertEquals(View.INVISIBLE, u.findViewById(R.id.tvUpdateLog).getVisibility());
        assertEquals("检查更新", ((Button) u.findViewById(R.id.btUpdate)).getText().toString());
        // checking again asks the server again, which has a newer build by now
        server.get().addApp("1.1.0", new byte[10], "新功能", false);
        u.findViewById(R.id.btUpdate).performClick();
        TestServer.await("the second check", () -> text(u, R.id.tvNewVersion).equals("1.1.0"));
        assertEquals("最新版本", text(u, R.id.tvNewVersionTile));
        assertEquals("确认更新", ((Button) u.findViewById(R.id.btUpdate)).getText().toString());
    }
}

package com.cytatro.CommonView.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonView.Fragment.Main.ECGDataFragment;
import com.cytatro.CommonView.Fragment.Main.ECGTestFragment;
import com.cytatro.CommonView.Fragment.Main.MySettingFragment;
import com.cytatro.CommonView.Fragment.Main.StepInfoFragment;
import com.cytatro.testing.MainScreenTestBase;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends MainScreenTestBase {
    @Rule
    public final TestServer server = new TestServer();

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment visible = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (!f.isHidden()) {
                assertNull("one tab at a time", visible);
                visible = f;
            }
        return visible;
    }

    private boolean ecgChartShown() {
        return main.get().findViewById(R.id.ecgChart).getVisibility() == View.VISIBLE;
    }

    private boolean highlighted(int textId) {
        int colour = ((TextView) main.get().findViewById(textId)).getCurrentTextColor();
        return colour == main.get().getResources().getColor(R.color.colorPrimary);
    }

    private void back() {
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsSwitch() {
        main = MainScreenFixture.openMain(server);
        MainActivity a = main.get();
        assertTrue(shown() instanceof ECGTestFragment);
        assertTrue(highlighted(R.id.main_txt_part1));

        a.findViewById(R.id.btn_part4).performClick();
        assertTrue(shown() instanceof MySettingFragment);
        assertTrue(highlighted(R.id.main_txt_part4));
        assertFalse(highlighted(R.id.main_txt_part1));
        assertFalse(ecgChartShown());
        a.findViewById(R.id.relay2).performClick();
        assertTrue(shown() instanceof ECGDataFragment);
        assertTrue(highlighted(R.id.main_txt_part2));
        assertFalse(highlighted(R.id.main_txt_part4));
        a.findViewById(R.id.btn_part3).performClick();
        assertTrue(shown() instanceof StepInfoFragment);
        a.findViewById(R.id.relay1).performClick();
        assertTrue(shown() instanceof ECGTestFragment);
        assertTrue(ecgChartShown());
        assertTrue(highlighted(R.id.main_txt_part1));
        assertFalse(highlighted(R.id.main_txt_part3));
    }

    @Test
    public void withoutStorageAccessTheMainScreenAsksForIt() {
        Intent toMain = MainScreenFixture.logInFromStart(server);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        assertTrue(Arrays.asList(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void withoutBoundDeviceItAsksToConnectAndTheReturnShowsTheEcgTab() {
        main = MainScreenFixture.openMain(server);
        MainActivity a = main.get();
        TestServer.await("the connect prompt", () -> ShadowDialog.getLatestDialog() != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("未连接设备,是否去连接？", ((TextView) ask.findViewById(R.id.content)).getText().toString());
        ask.findViewById(R.id.submit).performClick();
        assertFalse(ask.isShowing());
        assertEquals(BLEActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // BLEActivity hands back to the running main screen after a PATCH connected
        a.findViewById(R.id.btn_part4).performClick();
        assertTrue(shown() instanceof MySettingFragment);
        DeviceInfo.getInstance().setConnectState(DeviceInfo.BLEConnectState.CONNECTED);
        DeviceInfo.getInstance().setDeviceType(DeviceInfo.DeviceType.PATCH);
        main.newIntent(new Intent(a, MainActivity.class).putExtra("skipName", "bleActivity"));
        assertTrue(shown() instanceof ECGTestFragment);
        assertTrue(highlighted(R.id.main_txt_part1));
        assertFalse(highlighted(R.id.main_txt_part4));
        Dialog manual = ShadowDialog.getLatestDialog();
        assertTrue(manual.isShowing());
        assertEquals("是否需要查看用户手册？", ((TextView) manual.findViewById(R.id.content)).getText().toString());
        manual.findViewById(R.id.submit).performClick();
        assertEquals(UserManualActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // offered after the first PATCH connection only, also on a later start
        assertTrue(a.getSharedPreferences("historyUser", Context.MODE_PRIVATE).getBoolean("patchConnected", false));
        main.newIntent(new Intent(a, MainActivity.class).putExtra("skipName", "bleActivity"));
        assertFalse(manual.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        main = MainScreenFixture.openMain(server);
        back();
        assertEquals("再点击一次退出程序!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back();
        assertFalse("a press after 2 s counts as a first one again", main.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        back();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void theMainScreenOutlastsTheLeakWatchersDelayWithoutAHeapDump() throws Exception {
        main = MainScreenFixture.openMain(server);
        for (int i = 0; i < 30; i++) {              // 7.5 s; LeakCanary checks what it watches after 5 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);                        // for its background thread
        }
        assertNull("no heap analysis", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}

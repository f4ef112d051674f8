package com.cytatro.CommonView.Fragment.Main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Activity.AboutUsActivity;
import com.cytatro.CommonView.Activity.AssociatedUserInformationActivity;
import com.cytatro.CommonView.Activity.ClearSpaceActivity;
import com.cytatro.CommonView.Activity.DeviceSetting;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.CommonView.Activity.OrderActivity;
import com.cytatro.CommonView.Activity.PrivacyAgreementActivity;
import com.cytatro.CommonView.Activity.TalkActivity;
import com.cytatro.CommonView.Activity.UpdateAppActivity;
import com.cytatro.CommonView.Activity.UserManualActivity;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.MainScreenTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static com.cytatro.testing.MainScreenFixture.dot;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySettingFragmentTest extends MainScreenTestBase {
    @Rule
    public final TestServer server = new TestServer();

    /** The settings tab of a new user's main screen. */
    private MainActivity settings(Intent toMain) {
        main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        main.get().findViewById(R.id.btn_part4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Taps a row as a person does: the rows ignore a second tap before the main thread has moved on. */
    private Intent tap(int id) {
        main.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void opens(int row, Class<?> screen) {
        assertEquals(screen.getName(), tap(row).getComponent().getClassName());
    }

    @Test
    public void eachRowOpensItsScreen() {
        settings(MainScreenFixture.logInFromStart(server));
        opens(R.id.rlUserInfo, AssociatedUserInformationActivity.class);
        opens(R.id.rlTalk, TalkActivity.class);
        opens(R.id.rlDeviceSetting, DeviceSetting.class);
        opens(R.id.rlAppUpdate, UpdateAppActivity.class);
        opens(R.id.rlClearCache, ClearSpaceActivity.class);
        opens(R.id.rlManual, UserManualActivity.class);
        opens(R.id.rlProtocol, PrivacyAgreementActivity.class);
        Intent about = tap(R.id.rlAboutUs);
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity us = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("版本号: " + MainScreenFixture.INSTALLED, ((TextView) us.findViewById(R.id.version)).getText().toString());
        us.findViewById(R.id.backClickAdjust).performClick();
        assertTrue(us.isFinishing());
    }

    @Test
    public void fourQuickTapsOnTheTitleShowTheDeveloperRow() {
        MainActivity a = settings(MainScreenFixture.logInFromStart(server));
        View developer = a.findViewById(R.id.rlDeveloper);
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.txtTil).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        assertEquals("four taps over 2.4 s", View.GONE, developer.getVisibility());
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.txtTil).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(View.VISIBLE, developer.getVisibility());
        Cursor row = XdshApplication.getInstance().getDB().rawQuery("select showDevelop from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        assertTrue(row.moveToNext());
        assertEquals("kept for later visits", 1, row.getInt(0));
        row.close();
        opens(R.id.rlDeveloper, OrderActivity.class);
    }

    @Test
    public void redDotsForANewAppANewFirmwareAndTheDoctorsMessages() throws Exception {
        server.get().addApp("1.0.1", new byte[10], "新版本", false);
        Intent toMain = MainScreenFixture.logInFromStart(server);
        server.get().doctorSend(UserInfo.getInstance().getDoctorUserName(), UserInfo.getInstance().getUserName(), "请复查");
        MainActivity a = settings(toMain);
        TestServer.await("the unread count", () -> dot(a.findViewById(R.id.ivBadgeTalk)) == Color.RED);
        assertEquals(Color.RED, dot(a.findViewById(R.id.ivBadgeApp)));
        View device = a.findViewById(R.id.ivBadgeDevice);
        assertEquals(0, dot(device));
        a.sendBroadcast(new Intent("getNewMCU"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, dot(device));
        a.sendBroadcast(new Intent("noNewMCU"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("white on the white row", Color.WHITE, dot(device));
    }

    @Test
    public void noAppDotWhenTheAppIsUpToDate() {
        MainActivity a = settings(MainScreenFixture.logInFromStart(server));
        assertEquals(0, dot(a.findViewById(R.id.ivBadgeApp)));
    }

    @Test
    public void theFirstLoginFetchesTheOwnProfile() {
        MainScreenFixture.launch();
        LoggedInUser user = LoggedInUser.logIn(server);
        // the profile as the user left it on another phone
        String profile = "{\"phone\":\"" + user.phone + "\",\"name\":\"张三\",\"gender\":1,\"height\":172,\"weight\":65.7,"
                + "\"birthday\":\"1980-02-03\",\"medicalHistory\":\"高血压\"}";
        assertEquals(0, NetworkRequests.getInstance().getService().savePersonalInfo(user.phone, UserInfo.getInstance().getToken(),
                RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), profile)).blockingFirst().getResult());
        settings(shadowOf(user.login).getNextStartedActivity());
        Context app = XdshApplication.getInstance();
        TestServer.await("the profile", () -> "N".equals(app.getSharedPreferences("historyUser", Context.MODE_PRIVATE).getString("firstLogin", "Y")));
        Cursor row = XdshApplication.getInstance().getDB().rawQuery(
                "select gender, height, weight, birthday, medicalHistory from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(user.phone)});
        assertTrue(row.moveToNext());
        assertEquals("1", row.getString(0));
        assertEquals("172", row.getString(1));
        assertEquals("65", row.getString(2));
        assertEquals("1980-02-03", row.getString(3));
        assertEquals("高血压", row.getString(4));
        row.close();
    }
}

package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.NetWork.NetworkState;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private static SharedPreferences history() {
        return XdshApplication.getInstance().getSharedPreferences("historyUser", Context.MODE_PRIVATE);
    }

    private static NetworkService service() {
        return NetworkRequests.getInstance().getService();
    }

    private static void awaitToast(String text) {
        TestServer.await("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Switches the screen to the code mode and asks for a code for the phone. */
    private static void requestCode(LoginActivity login, String phone) {
        login.messageLogin.performClick();
        login.etPhone.setText(phone);
        login.verificationCode.performClick();
    }

    private static String awaitLoginCode(String phone) {
        TestServer.await("the login code of " + phone, () -> server.get().lastCode(phone, "3") != null);
        return server.get().lastCode(phone, "3");
    }

    @Test
    public void passwordLoginKeepsTheSessionAndTheUsersAndOpensMain() {
        String phone = server.register();
        String token = service().login(phone, TestServer.PASSWORD).blockingFirst().getToken();
        int measuredId = service().saveUserInfo(phone, token, RequestBody.create(MediaType.parse("application/json"),
                "{\"name\":\"小红\",\"gender\":\"0\",\"height\":\"160\",\"weight\":\"50\",\"birthday\":\"1990-01-01\"}"))
                .blockingFirst().getId();

        LoggedInUser user = LoggedInUser.logIn(phone);

        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(user.login.cycle.isShowing());
        assertTrue(user.login.isFinishing());
        UserInfo info = UserInfo.getInstance();
        assertEquals(phone, info.getPhone());
        assertEquals("u" + phone, info.getUserName());
        assertNotEquals(token, info.getToken());
        assertEquals("Y", history().getString("Status", null));
        assertEquals(phone, AesUtil.aesDecrypt(history().getString("User", null)));
        assertEquals(info.getToken(), history().getString("Token", null));
        TestServer.await("the phone's info", () -> server.get().mobileInfo(phone).get("mobileModel") != null);
        Cursor own = XdshApplication.getInstance().getDB().rawQuery(
                "select username from userInfo where phone = ?", new String[]{AesUtil.aesEncrypt(phone)});
        assertTrue(own.moveToNext());
        assertEquals("u" + phone, own.getString(0));
        own.close();
        Cursor measured = XdshApplication.getInstance().getDB().rawQuery(
                "select userid, height from associatedUserInfo where name = ?", new String[]{AesUtil.aesEncrypt("小红")});
        assertTrue(measured.moveToNext());
        assertEquals(measuredId, measured.getInt(0));
        assertEquals("160", measured.getString(1));
        measured.close();
    }

    @Test
    public void maintenanceShowsItsDialog() {
        String phone = server.register();
        server.get().setMaintenance(true);
        try {
            LoginActivity login = LoggedInUser.openLogin();
            login.etPhone.setText(phone);
            login.etPwd.setText(TestServer.PASSWORD);
            login.btLogin.performClick();
            TestServer.await("the maintenance dialog", () -> login.showMaintain != null && login.showMaintain.isShowing());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            server.get().setMaintenance(false);
        }
    }

    @Test
    public void wrongPasswordShowsTheServersRemark() {
        String phone = server.register();
        LoginActivity login = LoggedInUser.openLogin();
        login.etPhone.setText(phone);
        login.etPwd.setText("wrong99");
        login.btLogin.performClick();

        awaitToast("密码错误");
        assertFalse(login.cycle.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(history().getString("Status", null));
    }

    @Test
    public void loginCodeIsAcceptedOnce() {
        String phone = server.register();
        LoginActivity login = LoggedInUser.openLogin();
        requestCode(login, phone);
        assertEquals("短信登录", login.pswLogin.getText().toString());
        assertEquals(View.GONE, login.etPwd.getVisibility());
        assertEquals(View.VISIBLE, login.etPwdmessage.getVisibility());
        String code = awaitLoginCode(phone);
        login.etPwdmessage.setText(code);
        login.btLogin.performClick();
        TestServer.await("MainActivity", () -> LoggedInUser.startedMain(login));
        assertEquals(phone, UserInfo.getInstance().getPhone());
        assertEquals(TestServer.PASSWORD, UserInfo.getInstance().getPwd());
        shadowOf(login).getNextStartedActivity();

        // signed out (as the sign-out leaves the preferences), the same code again
        history().edit().putString("Status", "N").putString("Token", "th800").commit();
        LoginActivity again = LoggedInUser.openLogin();
        again.messageLogin.performClick();
        again.etPhone.setText(phone);
        again.etPwdmessage.setText(code);
        again.btLogin.performClick();
        awaitToast("验证码错误");
        assertFalse(LoggedInUser.startedMain(again));
    }

    /**
     * The saved password stopped working (changed on another phone), so the launch's auto-login
     * failed and the session stays saved: the code mode must still ask the server for the code,
     * and only online.
     */
    @Test
    public void codeLoginOverAStaleSessionNeedsTheNetworkAndTheCode() {
        LoggedInUser user = LoggedInUser.logIn(server);
        shadowOf(user.login).getNextStartedActivity();
        String oldToken = UserInfo.getInstance().getToken();
        service().requestVerifyCode(user.phone, "2").blockingFirst();
        service().modifyPwd(user.phone, "other22", server.get().lastCode(user.phone, "2")).blockingFirst();
        LoginActivity login = LoggedInUser.openLogin();
        awaitToast("密码错误");

        NetworkState.getInstance().setNetworkConnected(false);
        try {
            login.messageLogin.performClick();
            login.etPwdmessage.setText("123456");
            login.btLogin.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("无网络连接，请检查网络！", ShadowToast.getTextOfLatestToast());
            assertFalse(LoggedInUser.startedMain(login));
        } finally {
            NetworkState.getInstance().setNetworkConnected(true);
        }

        login.verificationCode.performClick();
        login.etPwdmessage.setText(awaitLoginCode(user.phone));
        login.btLogin.performClick();
        TestServer.await("MainActivity", () -> LoggedInUser.startedMain(login));
        assertNotEquals(oldToken, UserInfo.getInstance().getToken());
        assertEquals("other22", UserInfo.getInstance().getPwd());
    }

    @Test
    public void codeButtonCountsDownSixtySeconds() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            String phone = server.register();
            LoginActivity login = LoggedInUser.openLogin();
            requestCode(login, phone);
            assertFalse(login.verificationCode.isClickable());
            awaitLoginCode(phone);

            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("60s后可重新获取", login.verificationCode.getText().toString());
            clock.advanceTimeBy(59, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("获取验证码", login.verificationCode.getText().toString());
            assertTrue(login.verificationCode.isClickable());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void codeForAnUnknownPhoneShowsTheRemarkAndFreesTheButton() {
        LoginActivity login = LoggedInUser.openLogin();
        requestCode(login, TestServer.newPhone());
        awaitToast("该手机号未注册");
        assertTrue(login.verificationCode.isClickable());
        assertEquals("获取验证码", login.verificationCode.getText().toString());
    }

    @Test
    public void savedAccountLogsInAgainAtLaunch() {
        LoggedInUser user = LoggedInUser.logIn(server);
        shadowOf(user.login).getNextStartedActivity();
        String firstToken = UserInfo.getInstance().getToken();

        LoginActivity login = LoggedInUser.openLogin();
        assertEquals(user.phone, login.etPhone.getText().toString());
        assertEquals(user.password, login.etPwd.getText().toString());
        TestServer.await("MainActivity", () -> LoggedInUser.startedMain(login));
        assertNotEquals(firstToken, UserInfo.getInstance().getToken());
        assertEquals(UserInfo.getInstance().getToken(), history().getString("Token", null));
    }

    @Test
    public void privacyLinkOpensTheAgreement() {
        LoginActivity login = LoggedInUser.openLogin();
        login.tvprivacyagreement.performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyAgreementActivity.class.getName(), next.getComponent().getClassName());
    }
}

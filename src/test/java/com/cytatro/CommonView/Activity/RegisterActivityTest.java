package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private static RegisterActivity openFromLogin() {
        LoginActivity login = LoggedInUser.openLogin();
        login.btRegister.performClick();
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static String awaitCode(String phone) {
        TestServer.await("the registration code", () -> server.get().lastCode(phone, "1") != null);
        return server.get().lastCode(phone, "1");
    }

    @Test
    public void newUserRegistersLogsInAndFillsTheProfileOnTheWayToMain() {
        RegisterActivity register = openFromLogin();
        String phone = TestServer.newPhone();
        register.etPhone.setText(phone);
        register.btGetCode.performClick();
        assertFalse(register.btGetCode.isClickable());
        register.etCode.setText(awaitCode(phone));
        register.etPwd.setText("abc123");
        register.etPwdSure.setText("abc123");
        register.btSure.performClick();

        TestServer.await("the profile form", () -> LoggedInUser.started(register, InitialUserInfoActivity.class));
        assertTrue(register.isFinishing());
        assertEquals(phone, UserInfo.getInstance().getPhone());
        assertEquals("Y", XdshApplication.getInstance().getSharedPreferences("historyUser", Context.MODE_PRIVATE)
                .getString("Status", null));
        Intent toProfile = shadowOf(register).getNextStartedActivity();
        assertTrue(toProfile.getBooleanExtra("fromRegister", false));
        assertEquals(2, ((AssociatedUserInformationBeen) toProfile.getSerializableExtra("AIBeen")).getType());

        InitialUserInfoActivity form = Robolectric.buildActivity(InitialUserInfoActivity.class, toProfile).setup().get();
        assertEquals("", form.etName.getText().toString());
        LoggedInUser.fillProfile(form, "李华", false, "162", "51", "1992-07-08", "无");
        form.btSure.performClick();
        TestServer.await("MainActivity", () -> LoggedInUser.started(form, MainActivity.class));
        assertTrue(form.isFinishing());

        Map<String, Object> saved = (Map<String, Object>) NetworkRequests.getInstance().getService()
                .getPersonalInfo(phone, UserInfo.getInstance().getToken(), phone).blockingFirst().getInfo();
        assertEquals("李华", saved.get("name"));
        assertEquals(162.0, saved.get("height"));
        assertEquals("1992-07-08", saved.get("birthday"));
        Cursor own = XdshApplication.getInstance().getDB().rawQuery(
                "select name, gender, weight from userInfo where phone = ?", new String[]{AesUtil.aesEncrypt(phone)});
        assertTrue(own.moveToNext());
        assertEquals("李华", AesUtil.aesDecrypt(own.getString(0)));
        assertEquals("0", own.getString(1));
        assertEquals("51", own.getString(2));
        own.close();
    }

    @Test
    public void registrationRefusesAKnownPhoneAndAWrongCode() {
        String known = server.register();
        RegisterActivity register = openFromLogin();
        register.etPhone.setText(known);
        register.btGetCode.performClick();
        TestServer.await("the refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(register.btGetCode.isClickable());
        assertEquals("获取", register.btGetCode.getText().toString());

        String phone = TestServer.newPhone();
        register.etPhone.setText(phone);
        register.btGetCode.performClick();
        String code = awaitCode(phone);
        register.etCode.setText(code.equals("000000") ? "000001" : "000000");
        register.etPwd.setText("abc123");
        register.etPwdSure.setText("abc123");
        register.btSure.performClick();
        TestServer.await("the failure", () -> "注册失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }
}

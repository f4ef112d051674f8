package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

    /** Registers the phone through the screens, up to the profile form that the login opens. */
    private static RegisterActivity register(String phone) {
        RegisterActivity register = openFromLogin();
        register.etPhone.setText(phone);
        register.btGetCode.performClick();
        assertFalse(register.btGetCode.isClickable());
        register.etCode.setText(awaitCode(phone));
        register.etPwd.setText("abc123");
        register.etPwdSure.setText("abc123");
        register.btSure.performClick();
        TestServer.await("the profile form", () -> LoggedInUser.started(register, InitialUserInfoActivity.class));
        return register;
    }

    @Test
    public void newUserRegistersLogsInAndFillsTheProfileOnTheWayToMain() {
        String phone = TestServer.newPhone();
        RegisterActivity register = register(phone);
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
    public void aSkippedProfileShowsAsUnknownUntilFilledAndTheUserCanSignOut() {
        RegisterActivity register = register(TestServer.newPhone());
        InitialUserInfoActivity form = Robolectric.buildActivity(InitialUserInfoActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        form.backClickAdjust.performClick();
        assertTrue(LoggedInUser.started(form, MainActivity.class));

        ActivityController<AssociatedUserInformationActivity> users =
                Robolectric.buildActivity(AssociatedUserInformationActivity.class).setup();
        AssociatedUserInformationActivity list = users.get();
        View own = AssociatedUserInformationActivityTest.row(list, 0);
        assertEquals("未知", AssociatedUserInformationActivityTest.text(own, R.id.username));
        assertEquals("--", AssociatedUserInformationActivityTest.text(own, R.id.usergender));

        InitialUserInfoActivity edit = AssociatedUserInformationActivityTest.tap(list, 0);
        LoggedInUser.fillProfile(edit, "李华", false, "162", "51", "1992-07-08", "无");
        edit.btSure.performClick();
        TestServer.await("the profile saved", edit::isFinishing);
        users.pause().resume();
        own = AssociatedUserInformationActivityTest.row(list, 0);
        assertEquals("李华", AssociatedUserInformationActivityTest.text(own, R.id.username));
        assertEquals("女", AssociatedUserInformationActivityTest.text(own, R.id.usergender));

        list.bt_signout.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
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

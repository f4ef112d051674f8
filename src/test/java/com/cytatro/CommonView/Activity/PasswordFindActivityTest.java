package com.cytatro.CommonView.Activity;

import android.content.Intent;

import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PasswordFindActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private static String awaitCode(String phone) {
        TestServer.await("the reset code", () -> server.get().lastCode(phone, "2") != null);
        return server.get().lastCode(phone, "2");
    }

    @Test
    public void forgottenPasswordIsResetAndTheLoginGetsThePhone() {
        String phone = server.register();
        LoginActivity login = LoggedInUser.openLogin();
        login.btFind.performClick();
        ShadowActivity.IntentForResult toFind = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(2, toFind.requestCode);
        PasswordFindActivity find = Robolectric.buildActivity(PasswordFindActivity.class, toFind.intent).setup().get();
        find.etPhone.setText(phone);
        find.btGet.performClick();
        assertFalse(find.btGet.isClickable());
        find.etCode.setText(awaitCode(phone));
        find.etPwd.setText("newpass2");
        find.etPwdSure.setText("newpass2");
        find.btSure.performClick();

        TestServer.await("the reset", find::isFinishing);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(find).getResultCode());
        Intent result = shadowOf(find).getResultIntent();
        shadowOf(login).receiveResult(toFind.intent, 1, result);
        assertEquals(phone, login.etPhone.getText().toString());

        login.etPwd.setText("newpass2");
        login.btLogin.performClick();
        TestServer.await("MainActivity", () -> LoggedInUser.startedMain(login));
    }

    @Test
    public void weakPasswordOrWrongCodeChangeNothing() {
        String phone = server.register();
        LoggedInUser.openLogin();
        PasswordFindActivity find = Robolectric.buildActivity(PasswordFindActivity.class).setup().get();
        find.etPhone.setText(phone);
        find.btGet.performClick();
        String code = awaitCode(phone);
        find.etCode.setText(code);
        find.etPwd.setText("123456");
        find.etPwdSure.setText("123456");
        find.btSure.performClick();
        assertEquals("请输入数字加字母!", ShadowToast.getTextOfLatestToast());

        find.etCode.setText(code.equals("000000") ? "000001" : "000000");
        find.etPwd.setText("newpass2");
        find.etPwdSure.setText("newpass2");
        find.btSure.performClick();
        TestServer.await("the refusal", () -> "密码修改失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(find.isFinishing());
        assertEquals("密码错误", NetworkRequests.getInstance().getService()
                .login(phone, "newpass2").blockingFirst().getRemark());
    }
}

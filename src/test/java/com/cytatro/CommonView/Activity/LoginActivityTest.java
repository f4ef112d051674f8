package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private static SharedPreferences history() {
        return XdshApplication.getInstance().getSharedPreferences("historyUser", Context.MODE_PRIVATE);
    }

    @Test
    public void passwordLoginKeepsTheSessionAndOpensMain() {
        LoggedInUser user = LoggedInUser.logIn(server);

        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(user.login.isFinishing());
        UserInfo info = UserInfo.getInstance();
        assertEquals(user.phone, info.getPhone());
        assertEquals("u" + user.phone, info.getUserName());
        assertEquals("Y", history().getString("Status", null));
        assertEquals(user.phone, AesUtil.aesDecrypt(history().getString("User", null)));
        assertEquals(info.getToken(), history().getString("Token", null));
        assertNotEquals("th800", info.getToken());
        Cursor row = XdshApplication.getInstance().getDB().rawQuery(
                "select username from userInfo where phone = ?", new String[]{AesUtil.aesEncrypt(user.phone)});
        assertTrue(row.moveToNext());
        assertEquals("u" + user.phone, row.getString(0));
        row.close();
    }
}

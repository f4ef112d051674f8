package com.cytatro.CommonView.Activity;

import android.database.Cursor;

import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InitialUserInfoActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private LoggedInUser user;
    private AssociatedUserInformationActivity list;

    /** A new user with the profile filled, on the user information screen. */
    @Before
    public void openTheList() {
        user = LoggedInUser.withProfile(server);
        shadowOf(user.login).getNextStartedActivity();
        list = Robolectric.buildActivity(AssociatedUserInformationActivity.class).setup().get();
    }

    @Test
    public void ownProfileOpensFilledInAndItsChangeReachesTheServer() {
        InitialUserInfoActivity form = AssociatedUserInformationActivityTest.tap(list, 0);
        assertEquals(2, ((AssociatedUserInformationBeen) form.getIntent().getSerializableExtra("AIBeen")).getType());
        TestServer.await("the form filled in", () -> LoggedInUser.NAME.equals(form.etName.getText().toString()));
        assertEquals(R.id.rbGenderMan, form.rgGender.getCheckedRadioButtonId());
        assertEquals(LoggedInUser.BIRTHDAY, form.tvBirthday.getText().toString());
        form.etHeight.setText("180");
        form.btSure.performClick();
        TestServer.await("the change saved", form::isFinishing);
        assertFalse(LoggedInUser.started(form, MainActivity.class));

        Map<String, Object> saved = (Map<String, Object>) NetworkRequests.getInstance().getService()
                .getPersonalInfo(user.phone, UserInfo.getInstance().getToken(), user.phone).blockingFirst().getInfo();
        assertEquals(180.0, saved.get("height"));
        assertEquals(LoggedInUser.NAME, saved.get("name"));
        Cursor own = XdshApplication.getInstance().getDB().rawQuery(
                "select height from userInfo where phone = ?", new String[]{AesUtil.aesEncrypt(user.phone)});
        assertTrue(own.moveToNext());
        assertEquals("180", own.getString(0));
        own.close();
    }

    @Test
    public void newUserFormRefusesGapsAndATakenName() {
        InitialUserInfoActivity form = AssociatedUserInformationActivityTest.tap(list, 1);
        form.etName.setText("小红");
        form.btSure.performClick();
        assertEquals("请输入完整信息！", ShadowToast.getTextOfLatestToast());

        LoggedInUser.fillProfile(form, LoggedInUser.NAME, true, "170", "60", "2000-01-01", "无");
        form.btSure.performClick();
        assertEquals("用户名已存在请修改后提交", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(AssociatedUserInformationActivityTest.serverUsers(user.phone).isEmpty());
    }
}

package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AssociatedUserInformationActivityTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private LoggedInUser user;
    private ActivityController<AssociatedUserInformationActivity> controller;
    private AssociatedUserInformationActivity list;

    /** A new user with the profile filled, on the user information screen. */
    @Before
    public void openTheList() {
        user = LoggedInUser.withProfile(server);
        shadowOf(user.login).getNextStartedActivity();
        controller = Robolectric.buildActivity(AssociatedUserInformationActivity.class).setup();
        list = controller.get();
    }

    static View row(AssociatedUserInformationActivity list, int position) {
        return list.listView.getAdapter().getView(position, null, list.listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row; returns the form it opens. */
    static InitialUserInfoActivity tap(AssociatedUserInformationActivity list, int position) {
        list.listView.performItemClick(row(list, position), position, 0);
        return Robolectric.buildActivity(InitialUserInfoActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }

    /** Adds a measured user through the add row and its form, then comes back to the list. */
    static void addMeasuredUser(ActivityController<AssociatedUserInformationActivity> controller, String name) {
        AssociatedUserInformationActivity list = controller.get();
        InitialUserInfoActivity form = tap(list, list.userinformationlist.size() - 1);
        LoggedInUser.fillProfile(form, name, false, "160", "50", "2010-01-01", "无");
        form.btSure.performClick();
        TestServer.await("the new user saved", form::isFinishing);
        controller.pause().resume();
    }

    static List<Map<String, Object>> serverUsers(String phone) {
        return (List<Map<String, Object>>) NetworkRequests.getInstance().getService()
                .getGroupUsers(phone, UserInfo.getInstance().getToken(), null).blockingFirst().getInfo();
    }

    @Test
    public void listShowsTheOwnProfileThenAnAddRowThatAddsAMeasuredUser() {
        assertEquals(2, list.listView.getAdapter().getCount());
        View own = row(list, 0);
        assertEquals("主用户信息", text(own, R.id.usertype));
        assertEquals(LoggedInUser.NAME, text(own, R.id.username));
        assertEquals("男", text(own, R.id.usergender));
        assertEquals(LoggedInUser.HEIGHT + " cm", text(own, R.id.userheight));
        assertEquals(LoggedInUser.HISTORY, text(own, R.id.pasecases));
        assertEquals(View.GONE, own.findViewById(R.id.delete).getVisibility());
        assertTrue(row(list, 1).findViewById(R.id.username) == null);

        list.listView.performItemClick(row(list, 1), 1, 0);
        Intent toForm = shadowOf(list).peekNextStartedActivity();
        assertEquals(0, ((AssociatedUserInformationBeen) toForm.getSerializableExtra("AIBeen")).getType());
        assertFalse(toForm.getBooleanExtra("fromRegister", false));
        shadowOf(list).getNextStartedActivity();
        addMeasuredUser(controller, "小红");

        assertEquals(3, list.listView.getAdapter().getCount());
        View measured = row(list, 1);
        assertEquals("测量用户信息", text(measured, R.id.usertype));
        assertEquals("小红", text(measured, R.id.username));
        assertEquals("女", text(measured, R.id.usergender));
        List<Map<String, Object>> onServer = serverUsers(user.phone);
        assertEquals(1, onServer.size());
        assertEquals("小红", onServer.get(0).get("name"));
        Cursor local = XdshApplication.getInstance().getDB().rawQuery(
                "select userid from associatedUserInfo where name = ?", new String[]{AesUtil.aesEncrypt("小红")});
        assertTrue(local.moveToNext());
        assertEquals(((Double) onServer.get(0).get("id")).intValue(), local.getInt(0));
        local.close();
    }

    @Test
    public void editingAMeasuredUserSavesItOnBothSides() {
        addMeasuredUser(controller, "小红");
        InitialUserInfoActivity form = tap(list, 1);
        TestServer.await("the form filled in", () -> "小红".equals(form.etName.getText().toString()));
        assertEquals(R.id.rbGenderWoman, form.rgGender.getCheckedRadioButtonId());
        form.etWeight.setText("52");
        form.btSure.performClick();
        TestServer.await("the change saved", form::isFinishing);
        assertFalse(LoggedInUser.started(form, MainActivity.class));

        assertEquals(52.0, serverUsers(user.phone).get(0).get("weight"));
        controller.pause().resume();
        assertEquals("52 kg", text(row(list, 1), R.id.userweight));
    }

    @Test
    public void deleteAsksThenRemovesTheMeasuredUser() {
        addMeasuredUser(controller, "小红");
        addMeasuredUser(controller, "小明");
        // The second is renamed to the first one's name; deleting one of them leaves the other.
        String first = text(row(list, 1), R.id.username);
        InitialUserInfoActivity form = tap(list, 2);
        TestServer.await("the form filled in", () -> form.etName.getText().length() > 0);
        form.etName.setText(first);
        form.btSure.performClick();
        TestServer.await("the change saved", form::isFinishing);
        controller.pause().resume();
        row(list, 1).findViewById(R.id.delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否要删除此用户？", ((TextView) ask.findViewById(R.id.content)).getText().toString());
        ask.findViewById(R.id.submit).performClick();

        TestServer.await("the list without the user", () -> list.listView.getAdapter().getCount() == 3);
        assertEquals(1, serverUsers(user.phone).size());
        Cursor local = XdshApplication.getInstance().getDB().rawQuery("select * from associatedUserInfo", null);
        assertEquals(1, local.getCount());
        local.close();
    }

    @Test
    public void signingOutForgetsTheSessionAndReturnsToLogin() {
        list.bt_signout.performClick();

        SharedPreferences history = XdshApplication.getInstance().getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        assertEquals("N", history.getString("Status", null));
        assertEquals("th800", history.getString("Token", null));
        assertTrue(list.isFinishing());
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("", login.etPhone.getText().toString());
        assertFalse(login.cycle.isShowing());
    }
}

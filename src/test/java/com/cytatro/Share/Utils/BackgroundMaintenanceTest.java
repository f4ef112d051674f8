package com.cytatro.Share.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatro.CommonView.Activity.AssociatedUserInformationActivity;
import com.cytatro.CommonView.Activity.InitialUserInfoActivity;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundMaintenanceTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    /** The account logged in on another phone: this one's next request is refused with -100. */
    @Test
    public void sessionTakenOverElsewhereLogsOutToTheLoginScreen() {
        LoggedInUser user = LoggedInUser.withProfile(server);
        shadowOf(user.login).getNextStartedActivity();
        NetworkRequests.getInstance().getService().login(user.phone, user.password).blockingFirst();

        Activity list = Robolectric.buildActivity(AssociatedUserInformationActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lv_associateduserinformation);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Activity form = Robolectric.buildActivity(InitialUserInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestServer.await("the form filled in",
                () -> LoggedInUser.NAME.equals(((TextView) form.findViewById(R.id.etName)).getText().toString()));
        form.findViewById(R.id.btSure).performClick();

        TestServer.await("the maintenance notice", () -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("后台服务升级，请稍后登录", ((TextView) notice.findViewById(R.id.content)).getText().toString());
        notice.findViewById(R.id.submit).performClick();

        SharedPreferences history = XdshApplication.getInstance().getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        assertEquals("N", history.getString("Status", null));
        assertEquals("th800", history.getString("Token", null));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}

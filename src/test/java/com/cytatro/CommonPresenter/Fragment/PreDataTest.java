package com.cytatro.CommonPresenter.Fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Activity.EcgHistoryActivity;
import com.cytatro.CommonView.Fragment.Main.ECGDataFragment;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Choosing whose a record is: the row's button, the name dialog, group/updateEcgUser. */
public class PreDataTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    @After
    public void signOut() {
        EcgRecordRows.clear();
    }

    @Test
    public void anotherOwnerIsBoundOnTheServerAndTheRecordOpens() {
        LoggedInUser user = LoggedInUser.logIn(server);
        String token = UserInfo.getInstance().getToken();
        NetworkService service = NetworkRequests.getInstance().getService();
        // a family member, saved as the associated-users screen saves one
        int memberId = service.saveUserInfo(user.phone, token, RequestBody.create(MediaType.parse("application/json"),
                "{\"name\":\"王五\",\"gender\":1,\"height\":170,\"weight\":60,\"birthday\":\"1980-01-01\"}"))
                .blockingFirst().getId();
        ContentValues member = new ContentValues();
        member.put("name", AesUtil.aesEncrypt("王五"));
        member.put("userid", memberId);
        EcgRecordRows.db().insert("associatedUserInfo", null, member);
        // a record the upload job has sent
        int dbIndex = EcgRecordRows.record(System.currentTimeMillis() - 60000, 12, "1", 1);
        Map<String, RequestBody> file = new HashMap<>();
        file.put("file\"; filename=\"1_data.dat", RequestBody.create(MediaType.parse("application/octet-stream"), new byte[64]));
        Map<String, RequestBody> fields = new HashMap<>();
        fields.put("deviceType", RequestBody.create(MediaType.parse("text/plain"), "1"));
        int dataId = service.uploadEcgFiles(user.phone, token, file, fields).blockingFirst().getDataId();
        EcgRecordRows.uploaded(dbIndex, dataId);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ECGDataFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = host.findViewById(R.id.ecgList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.view_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup names = dialog.findViewById(R.id.radiouser);
        assertEquals(2, names.getChildCount());
        RadioButton other = (RadioButton) names.getChildAt(1);
        assertEquals("王五", other.getText().toString());
        other.setChecked(true);
        dialog.findViewById(R.id.confirm).performClick();

        TestServer.await("the binding", () -> EcgRecordRows.intQuery(
                "select nameid from userBindData where dataid = ?", "" + dataId) == memberId);
        assertEquals(memberId, server.get().recording(dataId).get("groupUserId"));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + dbIndex, next.getStringExtra("dbIndex"));
        assertEquals("王五", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.dataowner)).getText().toString());
    }
}

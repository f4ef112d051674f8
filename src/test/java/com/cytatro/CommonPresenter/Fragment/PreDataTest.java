package com.cytatro.CommonPresenter.Fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Activity.EcgHistoryActivity;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.testing.MainScreenTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Whose a record is: the calendar row's button, the name dialog, group/updateEcgUser. */
public class PreDataTest extends MainScreenTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();

    private Dialog askOwner(ListView list) {
        list.getAdapter().getView(0, null, list).findViewById(R.id.view_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theOwnAccountOpensTheRecordAndAnotherIsBoundOnTheServerFirst() {
        main = MainScreenFixture.openMain(server);
        String phone = UserInfo.getInstance().getPhone();
        String token = UserInfo.getInstance().getToken();
        NetworkService service = NetworkRequests.getInstance().getService();
        // a family member, saved as the associated-users screen saves one
        int memberId = service.saveUserInfo(phone, token, RequestBody.create(MediaType.parse("application/json"),
                "{\"name\":\"王五\",\"gender\":1,\"height\":170,\"weight\":60,\"birthday\":\"1980-01-01\"}"))
                .blockingFirst().getId();
        ContentValues member = new ContentValues();
        member.put("name", AesUtil.aesEncrypt("王五"));
        member.put("userid", memberId);
        EcgRecordRows.db().insert("associatedUserInfo", null, member);
        // a record the upload job has sent
        main.get().findViewById(R.id.relay2).performClick();
        int dbIndex = EcgRecordRows.record(System.currentTimeMillis() - 60000, 12, "1", 1);
        Map<String, RequestBody> file = new HashMap<>();
        file.put("file\"; filename=\"1_data.dat", RequestBody.create(MediaType.parse("application/octet-stream"), new byte[64]));
        Map<String, RequestBody> fields = new HashMap<>();
        fields.put("deviceType", RequestBody.create(MediaType.parse("text/plain"), "1"));
        int dataId = service.uploadEcgFiles(phone, token, file, fields).blockingFirst().getDataId();
        EcgRecordRows.uploaded(dbIndex, dataId);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.get().findViewById(R.id.ecgList);

        Dialog dialog = askOwner(list);
        RadioGroup names = dialog.findViewById(R.id.radiouser);
        assertEquals(2, names.getChildCount());
        assertEquals("a new account without a profile", "未知", ((RadioButton) names.getChildAt(0)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("" + dbIndex, next.getStringExtra("dbIndex"));
        assertEquals(0, EcgRecordRows.intQuery("select count(*) from userBindData"));

        dialog = askOwner(list);
        RadioButton other = (RadioButton) ((RadioGroup) dialog.findViewById(R.id.radiouser)).getChildAt(1);
        assertEquals("王五", other.getText().toString());
        other.setChecked(true);
        dialog.findViewById(R.id.confirm).performClick();
        TestServer.await("the binding", () -> EcgRecordRows.intQuery(
                "select nameid from userBindData where dataid = ?", "" + dataId) == memberId);
        assertEquals(memberId, server.get().recording(dataId).get("groupUserId"));
        next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("王五", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.dataowner)).getText().toString());
    }
}

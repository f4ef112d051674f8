/*
 * Shows a maintenance notice over the current activity. Closing it with either button resets the
 * stored login state and restarts the app at the login screen. backLoginin builds and shows the
 * dialog, and its listener calls backdetail and then dismisses it through the static showMaintain
 * reference.
 */
package com.cytatro.Share.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.th802.R;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.CommonView.Activity.MyActivityManager;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.Share.XdshApplication;

public class BackgroundMaintenance {
    static CommonDialog showMaintain=null;

    private static void backdetail() {
        SharedPreferences userHistory = XdshApplication.getInstance().getSharedPreferences("historyUser", 0);

        SharedPreferences.Editor editor = userHistory.edit();
        editor.putString("Status", "N");
        editor.putString("Token", "th800");
        // commit writes synchronously, so the reset Status and Token are stored before the login
        // screen starts.
        editor.commit();

        Activity activity = MyActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        // The combined flags start the login screen in a fresh task and clear the old back stack,
        // so Back cannot return to an earlier screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public  static void backLoginin() {
        showMaintain = new CommonDialog(MyActivityManager.getInstance().getCurrentActivity(), R.style.dialogCommon, "后台服务升级，请稍后登录", new CommonDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    backdetail();
                } else {
                    backdetail();
                }
                showMaintain.dismiss();
                showMaintain = null;
            }
        });
        showMaintain.show();


    }
}

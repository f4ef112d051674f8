/*
 * Shows the splash screen and asks for privacy consent on first launch, then starts a version
 * check and opens LoginActivity after two seconds. Consent is kept as the privacyRead flag in the
 * "records" preferences, so the dialog appears until the user confirms once. Declining closes the
 * screen without the check or the jump. The Handler field holds the delayed jump so that onDestroy
 * can cancel it.
 */
package com.cytatro.CommonView.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.example.th802.R;
import com.cytatro.CommonModel.NetWork.CheckApp;
import com.cytatro.CommonModel.NetWork.ICheckApp;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.CommonView.Dialog.CustomDialog;
import com.cytatro.Share.GetStatus;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class StartUPActivity extends Activity {
    XdshApplication app;
    ICheckApp checkApp;     //app更新模块的接口
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = XdshApplication.getInstance();
        final SharedPreferences records = app.getSharedPreferences("records", Context.MODE_PRIVATE);
        boolean privacyRead = records.getBoolean("privacyRead", false);
        if (!privacyRead) {
            final Dialog dialog = new CustomDialog(StartUPActivity.this, R.style.dialogCommon, new CommonDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        dialog.dismiss();
                        SharedPreferences.Editor edit = records.edit();
                        edit.putBoolean("privacyRead", true);
                        // commit writes synchronously, so the flag is stored before the check and
                        // the jump start.
                        edit.commit();
                        getAppInfo();
                        activitySkipDelay();
                    } else {
                        dialog.dismiss();
                        // Declining finishes without storing the flag, so the dialog appears again
                        // on the next launch.
                        finish();
                    }
                }
            }, new CustomDialog.OnClickPrivacy() {
                @Override
                public void onClick() {
                    AppStatusManager.getInstance().setAppStatus(1);
                    Intent intent = new Intent(StartUPActivity.this, PrivacyAgreementActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();
            DisplayMetrics dm = new DisplayMetrics(); //获取屏幕信息
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenWidth = dm.widthPixels;
            //获取对话框当前的参数值
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            //宽度为屏幕宽度的4/5
            p.width = screenWidth * 4 / 5;
            dialog.getWindow().setAttributes(p);
        } else {
            getAppInfo();
            activitySkipDelay();
        }
    }

    private void getAppInfo() {
        checkApp = new CheckApp();
        // The installed versionName is stored on the application and sent to getLatestApp as the
        // current version.
        String lowVersions = GetStatus.getPackageInfo(app).versionName;
        app.setAppVersion(lowVersions);
        // Both result callbacks are empty, so the check's outcome never delays or changes the jump
        // to LoginActivity.
        checkApp.getLatestApp(lowVersions, new CheckApp.ICheckAppResult() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail() {

            }
        });
    }

    //activity跳转 延时2秒
    private void activitySkipDelay() {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(StartUPActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops the pending two-second jump, so a screen closed early, for example by Back,
            // does not start LoginActivity afterwards.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}

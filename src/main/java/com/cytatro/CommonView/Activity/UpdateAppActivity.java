/*
 * Shows the installed app version, asks a presenter whether a newer version exists, and lets the
 * user download it while a loading dialog reports progress. onCreate binds the views, hides the
 * new-version and log rows, disables the update button and starts the check. The presenter then
 * calls back through the view interface to reveal the result, enable and relabel the button, and
 * report download start, progress, completion or error. Several callbacks post their work with
 * runOnUiThread, so they can be called from a non-UI thread. The loading dialog is created in
 * updateStart and used by the progress, completion and error callbacks, so those rely on
 * updateStart having run first.
 */
package com.cytatro.CommonView.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.CommonPresenter.Activity.IPreUpdateApp;
import com.cytatro.CommonPresenter.Activity.PreUpdateApp;
import com.cytatro.CommonView.Interface.IViewUpdateApp;
import com.cytatro.CommonView.PlugIn.ShapeLoadingDialog;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class UpdateAppActivity extends BaseActivity implements IViewUpdateApp {
    //UI
    ImageView ivBack;
    TextView tvCurrVersion;
    TextView tvUpdateLog;
    TextView tvNewVersion;
    Button btUpdate;
    TextView tvTitle;
    TextView tvNewVersionTile;
    TextView tvUpdateLogTitle;
    //other
    ShapeLoadingDialog shapeLoadingDialog;
    /**
     * Cast from getApplication in onCreate; it supplies the current version string.
     */
    XdshApplication app;
    //Pre
    IPreUpdateApp preUpdateApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A status of -1 makes onCreate return before any layout is set or views are bound, so
        // every view field and the presenter stay null.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            //APP已退出,资源被回收
            return;
        }
        // requestWindowFeature must come before setContentView, otherwise Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_update_app);
        // Fills the view fields through the binder; every view use below needs this to have run.
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (XdshApplication) getApplication();
        // The presenter is built after binding, because checkNewApp at the end may call back into
        // the views.
        preUpdateApp = new PreUpdateApp(this);
        //UI
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvCurrVersion.setText("当前版本：" + app.getAppVersion());
        // The new-version and log rows stay hidden until getLatestAppSuccess or getLatestAppFail
        // reveals them.
        tvNewVersionTile.setVisibility(View.INVISIBLE);
        tvNewVersion.setVisibility(View.INVISIBLE);
        tvUpdateLogTitle.setVisibility(View.INVISIBLE);
        tvUpdateLog.setVisibility(View.INVISIBLE);
        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the earlier version text before the presenter starts the update.
                tvNewVersion.setVisibility(View.INVISIBLE);
                preUpdateApp.onClickUpdate();
            }
        });
        // Starts disabled; within this class only setBtUpdateEnable turns it back on.
        btUpdate.setEnabled(false);
        preUpdateApp.checkNewApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same early exit as onCreate. When onCreate returned early, preUpdateApp was never
        // created, so skipping here avoids calling destroy on null.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            //APP已退出,资源被回收
            return;
        }
        // The dialog exists only once updateStart has run.
        if (shapeLoadingDialog != null) {
            shapeLoadingDialog.dismiss();
        }
        preUpdateApp.destroy();
        // Hands the finishing activity to the application's reference watcher, which tracks
        // whether the activity is later released.
        XdshApplication.getRefWatcher().watch(this);
    }


    @Override
    public void showBLEConnectDialog() {
    }

    @Override
    public void setBtUpdateEnable(boolean isEnable) {
        btUpdate.setEnabled(isEnable);
        // Enabled shows cornflower blue text, and disabled shows light gray.
        if (isEnable) {
            btUpdate.setTextColor(this.getResources().getColor(R.color.cornflowerblue));
        } else {
            btUpdate.setTextColor(this.getResources().getColor(R.color.lightGray));
        }
    }

    @Override
    public void getLatestAppSuccess(String newVersion, String updateLog) {
        tvNewVersionTile.setVisibility(View.VISIBLE);
        tvNewVersion.setVisibility(View.VISIBLE);
        tvUpdateLogTitle.setVisibility(View.VISIBLE);
        tvUpdateLog.setVisibility(View.VISIBLE);
        tvNewVersion.setText(newVersion);
        tvUpdateLog.setText(updateLog);
    }

    @Override
    public void setTvNewVersionTile(String content) {
        tvNewVersionTile.setText(content);
    }

    @Override
    public void showTvNewVersionTitle(final boolean show) {
        // Returns quietly if the views were never bound, for example after the early exit in
        // onCreate.
        if (tvNewVersionTile == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) tvNewVersionTile.setVisibility(View.VISIBLE);
                else tvNewVersionTile.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void getLatestAppFail() {
        // On failure only tvNewVersion is shown, reused to carry the error text, while the title
        // and log rows stay hidden.
        tvNewVersionTile.setVisibility(View.INVISIBLE);
        tvNewVersion.setVisibility(View.VISIBLE);
        tvUpdateLogTitle.setVisibility(View.INVISIBLE);
        tvUpdateLog.setVisibility(View.INVISIBLE);
        tvNewVersion.setText("获取最新版本失败！");
    }

    @Override
    public void showForcibleDialog(boolean show) {
    }

    @Override
    public void setBtUpdateText(String content) {
        btUpdate.setText(content);
    }

    @Override
    public void updateStart() {
        // Each call creates a new dialog and replaces the field, so later progress and dismiss
        // calls act on the latest dialog.
        shapeLoadingDialog = new ShapeLoadingDialog(UpdateAppActivity.this);
        shapeLoadingDialog.setLoadingText("下载中... 0%");
        shapeLoadingDialog.show();
        // When the dialog is cancelled, the presenter is told to stop the download.
        shapeLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                preUpdateApp.onCancelUpdate();
            }
        });
    }

    @Override
    public void setProgressBar(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progress is a fraction that is scaled and truncated: 0.375 gives (int) 37.5 =
                // 37, shown as 37%.
                shapeLoadingDialog.setLoadingText("下载中... " + (int) (progress * 100) + "%");
            }
        });

    }

    @Override
    public void updateComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shapeLoadingDialog.dismiss();
            }
        });

    }

    @Override
    public void updateError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog before showing a one-button alert; the button has no
                // listener, so pressing it only closes the alert.
                shapeLoadingDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(UpdateAppActivity.this)
                        .setMessage("下载失败，请重试")
                        .setPositiveButton("确定", null)
                        .show();
            }
        });

    }
}

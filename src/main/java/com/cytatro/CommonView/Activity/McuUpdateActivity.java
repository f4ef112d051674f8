/*
 * Drives a firmware update screen through a PreMcuUpdate presenter. onCreate styles the wave
 * progress view, builds a cancellable loading dialog and the back handling, then asks the
 * presenter to check the Bluetooth link. The presenter reports back through the IViewMcuUpdate
 * methods, and most of them hand their view changes to the main thread. Tapping the wave starts
 * the update when the centre label reads 确认更新, or asks for the version again when it reads 检查更新.
 * backFlag marks a running update so that leaving the screen first asks for confirmation.
 */
package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.modificator.waterwave_progress.WaterWaveProgress;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.McuNetVersion;
import com.cytatro.CommonPresenter.Activity.IPreMcuUpdate;
import com.cytatro.CommonPresenter.Activity.PreMcuUpdate;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.CommonView.Interface.IViewMcuUpdate;
import com.cytatro.CommonView.PlugIn.ShapeLoadingDialog;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class McuUpdateActivity extends BaseActivity implements IViewMcuUpdate {

    /**
     * Created at the end of onCreate. The view methods below are its callbacks, and onDestroy
     * calls its destroy.
     */
    IPreMcuUpdate preMcuUpdate;

    private ImageView backClick;// 回退按钮
    TextView txtReminder;// 提示语

    WaterWaveProgress water;

    TextView textCenter;

    TextView progressLog;

    TextView progressChange;

    TextView uplog;

    CommonDialog dialogBack;

    ShapeLoadingDialog shapeLoadingDialog;
    /**
     * Set to 1 when onViewClicked starts an update and back to 0 by view_gone; while it is 1, both
     * the back icon and the back key ask before finishing.
     */
    private int backFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_update);
        ButterKnife.bind(this);

        water.setShowProgress(false);
        water.setShowNumerical(false);
        water.setWaveSpeed(0.05f);
        water.setCrestCount(1.5f);

        // Keeps the screen from turning off while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 常亮

        app = XdshApplication.getInstance();

        shapeLoadingDialog = new ShapeLoadingDialog(this);
        shapeLoadingDialog.setCanceledOnTouchOutside(false);
        // Outside touches are disabled, so this runs on the back key; it also cancels the
        // presenter's current work.
        shapeLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                shapeLoadingDialog.dismiss();
                preMcuUpdate.cancel();
            }
        });

        txtReminder = (TextView) findViewById(R.id.txtReminder);

        txtReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        backClick = (ImageView) findViewById(R.id.backClickAdjust);
        backClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: during an update the user must confirm before the
                // activity finishes.
                if (backFlag == 1) {
                    dialogBack = new CommonDialog(McuUpdateActivity.this, R.style.dialogCommon, "固件正在升级，是否要退出!", new CommonDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                dialogBack.dismiss();
                                McuUpdateActivity.this.finish();
                            } else {
                                dialogBack.dismiss();
                            }
                        }
                    }).setPositiveButton("确定").setNegativeButton("取消");
                    dialogBack.show();
                } else {
                    McuUpdateActivity.this.finish();
                }
            }
        });
        preMcuUpdate = new PreMcuUpdate(this);
        // The first Bluetooth check; its results arrive through the setters below.
        preMcuUpdate.checkBLE();
    }

    @Override
    public void setTxtReminder(final String state) {
        // runOnUiThread runs the change at once on the main thread and queues it from any other
        // thread, so callers need not be on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtReminder.setText(state);
            }
        });
    }


    @Override
    public void setReminderColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtReminder.setTextColor(color);
            }
        });
    }

    @Override
    public void setToast(final String toastdes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, toastdes, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setLoadingDialogTxt(String toastdes) {
        if (shapeLoadingDialog == null)
            return;
    }

    @Override
    public void cancelLoadingDialog() {
        if (shapeLoadingDialog == null)
            return;
    }

    @Override
    public void showLoadingDialog() {
        if (shapeLoadingDialog == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void setCenterText(final String state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textCenter.setText(state);
            }
        });

    }

    @Override
    public void setLoadingwater(final int state) {
        // View.post queues this on the main thread, so the wave level and the text change
        // together; for 42 the text reads 已完成42%.
        water.post(new Runnable() {
            @Override
            public void run() {
                water.setProgress(state);
                progressChange.setText("已完成" + state + "%");
            }
        });

    }

    @Override
    public void setCenterTextColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textCenter.setTextColor(color);
            }
        });
    }

    @Override
    public void view_gone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressChange.setVisibility(View.GONE);
                progressLog.setVisibility(View.GONE);
                // Resetting backFlag here lets the back button leave without the confirmation
                // dialog once the progress texts are hidden.
                backFlag = 0;
            }
        });
    }

    /**
     * Only ever set to 0 in this class, on each wave tap, and returned by getDataNum.
     */
    int datanum = 0;


    @Override
    public int getDataNum() {
        return datanum;
    }

    /**
     * Unlike the setters above, this runs directly on the caller's thread; onViewClicked calls it
     * from the click handler.
     */
    @Override
    public void setWaterColor(int color) {
        water.setWaterColor(color);
    }

    @Override
    public void setupdateLog(final boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    // The stored log keeps line breaks as a backslash followed by n, and these
                    // become real newlines; a null log becomes empty, so the header still shows.
                    String log = McuNetVersion.getInstance().getUpdateLog();
                    if (log != null) {
                        log = log.replace("\\n", "\n");
                    } else log = "";
                    uplog.setText("更新日志  \n" + log);
                    uplog.setVisibility(View.VISIBLE);
                } else {
                    uplog.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void sendMCU() {
        uplog.post(new Runnable() {
            @Override
            public void run() {
                    if (app.control_softrev == 0) {   //从控没获取到
                        // Five-byte frame whose last byte is overwritten by the checksum computed
                        // below.
                        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x02, (byte) 0x91, (byte) 0x00};
                        int checksum = 0;
                        // Adds every byte except the last as signed values. Only the low eight
                        // bits matter, so 55+AA+02+91 gives a low byte of 0x92 whether the bytes
                        // are read as signed or unsigned.
                        for (int i = 0; i < data.length - 1; i++) {
                            checksum = (checksum + data[i]);
                        }
                        // The last byte is the inverted low byte of the sum, here ~0x92 = 0x6D.
                        data[data.length - 1] = (byte) ((~checksum) & 0xff);
                        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), data);
                    }
                Log.i("info", "==电量后面发送版本==");
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        preMcuUpdate.destroy();
        XdshApplication.getRefWatcher().watch(this);
    }

    public void onViewClicked(View view) {
        datanum = 0;
        switch (view.getId()) {
            case R.id.waterWaveProgress1:
                // The update starts only when the label reads 确认更新 and the device port mode is
                // FREE.
                if(textCenter.getText().equals("确认更新")  && DeviceInfo.getInstance().getPortUsedMode() == DeviceInfo.PortUsedMode.FREE) {
                    preMcuUpdate.startUpdate();
                    // Clearing the label also stops the version-check branch below from matching
                    // on the same tap.
                    textCenter.setText("");
                    progressChange.setVisibility(View.VISIBLE);
                    progressLog.setVisibility(View.VISIBLE);
                    progressChange.setText("开始初始化..");
                    setWaterColor(Color.parseColor("#39BEEB"));
                    water.animateWave();
                    backFlag = 1;
                }
                // The version check needs the colour #0FB5EF as well as the label, so a 检查更新 label
                // in any other colour does nothing when tapped.
                if (textCenter.getText().equals("检查更新") && textCenter.getCurrentTextColor() == Color.parseColor("#0FB5EF")) {
                    Log.i("info", "=======检查更新==");
                    uplog.setText("更新日志");
                    txtReminder.setText("正在获取最新版本.....");
                   sendMCU();
                    preMcuUpdate.checkBLE();
                }
                break;

        }
    }

    /**
     * The back key follows the same rule as the back icon and never calls super, so leaving always
     * goes through finish().
     */
    @Override
    public void onBackPressed() {
        if (backFlag == 1) {
            dialogBack = new CommonDialog(McuUpdateActivity.this, R.style.dialogCommon, "固件正在升级，是否要退出!", new CommonDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        dialogBack.dismiss();
                        McuUpdateActivity.this.finish();
                    } else {
                        dialogBack.dismiss();
                    }
                }
            }).setPositiveButton("确定").setNegativeButton("取消");
            dialogBack.show();
        } else {
            McuUpdateActivity.this.finish();
        }
    }

    /**
     * Application instance set in onCreate; setToast uses it as the toast context and sendMCU
     * reads control_softrev from it.
     */
    XdshApplication app;

}

/*
 * Hosts the app's four main tabs as fragments in one container and switches between them with
 * show/hide transactions, highlighting the matching bottom button and label. onCreate binds views,
 * adds the fragments, attaches one shared click listener to all eight tab views and hands start-up
 * work to the PreMain presenter, which receives this activity as its IViewMain. onNewIntent and
 * onResume can force the first tab back into view, and onNewIntent may offer a one-time user
 * manual prompt for a connected patch device. Lifecycle methods bail out early when
 * AppStatusManager reports -1, because onCreate then returns before any field is set.
 */
package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonPresenter.Activity.IPreMain;
import com.cytatro.CommonPresenter.Activity.PreMain;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.CommonView.Fragment.Main.ECGDataFragment;
import com.cytatro.CommonView.Fragment.Main.ECGTestFragment;
import com.cytatro.CommonView.Fragment.Main.MySettingFragment;
import com.cytatro.CommonView.Fragment.Main.StepInfoFragment;
import com.cytatro.CommonView.Interface.IViewMain;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Logs.LogcatHelper;
import com.cytatro.Share.ProtectService;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.PermissionUtils;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity implements IViewMain {
    static String TAG = MainActivity.class.getName();
    Button m_button_Part1;
    Button m_button_Part2;
    Button m_button_Part3;
    Button m_button_Part4;
    TextView m_tv_Part1;
    TextView m_tv_Part2;
    TextView m_tv_Part3;
    TextView m_tv_Part4;
    RelativeLayout relay1;
    RelativeLayout relay2;
    RelativeLayout relay3;
    RelativeLayout relay4;
    private FragmentManager manager;
    private MySettingFragment mySettingFragment;
    private ECGDataFragment ecgDataFragment;
    private ECGTestFragment ecgTestFragment;
    private StepInfoFragment stepInfoFragment;
    private XdshApplication app;
    private List<Class<?>> mList;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Handler handler;
    IPreMain preMain;

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable. A second press
     * while it is still true lets the activity exit.
     */
    boolean click_back = false;

    /**
     * Created lazily in onNewIntent and then reused, so repeated intents show the same dialog
     * instance rather than new ones.
     */
    CommonDialog dialogManual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing the support library's saved fragment state before super.onCreate stops old
        // fragments from being restored. initFragment always adds four new instances to
        // R.id.replace, so restored ones would otherwise sit in the same container alongside them.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
        }

        Log.i(TAG, TAG + " onCreate");
        // With status -1 the method returns before setContentView and binding, leaving every view,
        // every fragment and the presenter null. onResume, onPause and onDestroy repeat this check
        // for that reason.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            Log.i(TAG, TAG + " onCreate return");
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Binding must come before the setOnClickListener calls below, since the view fields stay
        // null until the binder assigns them.
        ButterKnife.bind(this);
        handler = new Handler();
        app = XdshApplication.getInstance();
        PermissionUtils.verifyStoragePermissions(this);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        //初始化用户界面各项控件
        initFragment();
        // initFragment has already set manager and the four fragments, and the shared listener
        // reads them on every click.
        m_button_Part1.setOnClickListener(clickListener);
        m_button_Part2.setOnClickListener(clickListener);
        m_button_Part3.setOnClickListener(clickListener);
        m_button_Part4.setOnClickListener(clickListener);

        relay1.setOnClickListener(clickListener);
        relay2.setOnClickListener(clickListener);
        relay3.setOnClickListener(clickListener);
        relay4.setOnClickListener(clickListener);
        initData();

        m_button_Part1.setSelected(true);
        // The presenter gets this activity as its view, so the views and fragments are in place
        // before systemInitial runs.
        preMain = new PreMain(this);
        preMain.systemInitial();
    }

    @Override
    public void showBLEConnectDialog() {
        // Posted with runOnUiThread so the presenter can request it from any thread. The dialog
        // says no device is connected and asks whether to connect one. Confirming opens
        // BLEActivity, and either button dismisses the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CommonDialog(MainActivity.this, R.style.dialogCommon, "未连接设备,是否去连接？", new CommonDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            Intent intent = new Intent(MainActivity.this, BLEActivity.class);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                }).setTitle("提示").show();
            }
        });
    }


    /**
     * Lists the four fragment classes in tab order: test, data, step info, settings.
     */
    private void initData() {
        mList = new ArrayList<>();
        mList.add(ECGTestFragment.class);
        mList.add(ECGDataFragment.class);
        mList.add(StepInfoFragment.class);
        mList.add(MySettingFragment.class);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a skipName extra equal to "bleActivity" does anything. A missing extra or any other
        // value leaves the current tab unchanged.
        String skipName = intent.getStringExtra("skipName");
        if (skipName == null) {
            return;
        }
        if (skipName.equals("bleActivity")) {
            // Makes the same switch to the first tab as the click listener does, but sets every
            // button background explicitly, including the highlighted first one.
            FragmentTransaction ft = manager.beginTransaction();
            ft.show(ecgTestFragment);
            ecgTestFragment.showEcgChart(true);
            ft.hide(ecgDataFragment);
            ft.hide(mySettingFragment);
            ft.hide(stepInfoFragment);
            m_button_Part1.setBackgroundResource(R.drawable.main_btn_part1);
            m_button_Part2.setBackgroundResource(R.drawable.main_btn_part2_gray);
            m_button_Part3.setBackgroundResource(R.drawable.main_btn_part3_gray);
            m_button_Part4.setBackgroundResource(R.drawable.main_btn_part4_gray);
            m_tv_Part1.setTextColor(getResources().getColor(R.color.colorPrimary));
            m_tv_Part2.setTextColor(getResources().getColor(R.color.tabNormalColor));
            m_tv_Part3.setTextColor(getResources().getColor(R.color.tabNormalColor));
            m_tv_Part4.setTextColor(getResources().getColor(R.color.tabNormalColor));
            ft.commit();
            // The manual prompt is offered only when a device is connected and that device is of
            // type PATCH. In any other case the method stops after the tab switch.
            if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                return;
            }
            if (DeviceInfo.getInstance().getDeviceType() != DeviceInfo.DeviceType.PATCH) {
                return;
            }
            // patchConnected in the historyUser preferences records that the prompt was already
            // shown. It is set to true as soon as the dialog is displayed, whatever the user then
            // picks, so the prompt appears only once while those preferences are kept.
            SharedPreferences sharedPreferences = app.getSharedPreferences("historyUser", Context.MODE_PRIVATE);
            boolean patchConnected = sharedPreferences.getBoolean("patchConnected", false);
            if (!patchConnected) {
                if (dialogManual == null) {
                    dialogManual = new CommonDialog(this, R.style.dialogCommon, "是否需要查看用户手册？", new CommonDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            // Both buttons dismiss the dialog; only confirm then opens
                            // UserManualActivity.
                            if (confirm) {
                                if (dialogManual != null) {
                                    dialogManual.dismiss();
                                }
                                Intent intent = new Intent(MainActivity.this, UserManualActivity.class);
                                startActivity(intent);

                            } else {
                                if (dialogManual != null) {
                                    dialogManual.dismiss();
                                }
                            }
                        }
                    }).setPositiveButton("确定").setNegativeButton("取消");
                }
                dialogManual.show();
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("patchConnected", true);
                // commit writes the flag synchronously before returning, so it is stored before
                // the method ends.
                edit.commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed by returning true, and the toast tells the user to
        // press again to exit. handler is null after onDestroy, so the reset runnable is posted
        // only while the activity is alive.
        if (keyCode == KeyEvent.KEYCODE_BACK && !click_back) {
            Toast.makeText(app, "再点击一次退出程序!", Toast.LENGTH_SHORT).show();
            click_back = true;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        click_back = false;
                    }
                }, 2000);
            }

            return true;
        }
        // Runs only for the second back press, which is then passed on to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clears the BLE manager's service reference before the default back handling, which
            // normally finishes the activity.
            BleManager.setBleServiceNull();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, TAG + " onResume");
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            Log.i(TAG, TAG + " onResume return");
            return;
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }
        if (app != null) {
            // isFinish is a one-shot flag on the application object. When it is set, resuming
            // returns the activity to the first tab and clears the flag, so later resumes keep
            // whatever tab the user chose.
            if (app.isFinish) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.show(ecgTestFragment);
                ecgTestFragment.showEcgChart(true);
                ft.hide(ecgDataFragment);
                ft.hide(mySettingFragment);
                ft.hide(stepInfoFragment);
                m_button_Part1.setBackgroundResource(R.drawable.main_btn_part1);
                m_button_Part2.setBackgroundResource(R.drawable.main_btn_part2_gray);
                m_button_Part3.setBackgroundResource(R.drawable.main_btn_part3_gray);
                m_button_Part4.setBackgroundResource(R.drawable.main_btn_part4_gray);
                m_tv_Part1.setTextColor(getResources().getColor(R.color.colorPrimary));
                m_tv_Part2.setTextColor(getResources().getColor(R.color.tabNormalColor));
                m_tv_Part3.setTextColor(getResources().getColor(R.color.tabNormalColor));
                m_tv_Part4.setTextColor(getResources().getColor(R.color.tabNormalColor));
                ft.commit();
                app.isFinish = false;
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, TAG + " onPause");
        super.onPause();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            Log.i(TAG, TAG + " onPause return");
            return;
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }


    /**
     * Every tab view shares this listener. It first greys every button and label, then shows the
     * chosen fragment, hides the other three and highlights only the chosen button and label, all
     * in one transaction. Only the first tab turns the ECG chart on; the other three call
     * showEcgChart(false). The single | between the two id tests is the non-short-circuit OR,
     * which gives the same result as || here because both sides are plain comparisons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            m_tv_Part1.setTextColor(getResources().getColor(R.color.tabNormalColor));
            m_tv_Part2.setTextColor(getResources().getColor(R.color.tabNormalColor));
            m_tv_Part3.setTextColor(getResources().getColor(R.color.tabNormalColor));
            m_tv_Part4.setTextColor(getResources().getColor(R.color.tabNormalColor));
            m_button_Part1.setBackgroundResource(R.drawable.main_btn_part1_gray);
            m_button_Part2.setBackgroundResource(R.drawable.main_btn_part2_gray);
            m_button_Part3.setBackgroundResource(R.drawable.main_btn_part3_gray);
            m_button_Part4.setBackgroundResource(R.drawable.main_btn_part4_gray);
            FragmentTransaction ft = manager.beginTransaction();

            // Each tab answers to two ids, its button and its wrapping layout. For example, a tap
            // on relay3 takes the third branch just like a tap on btn_part3.
            if (id == R.id.btn_part1 | id == R.id.relay1) {
                ft.show(ecgTestFragment);
                ecgTestFragment.showEcgChart(true);
                ft.hide(ecgDataFragment);
                ft.hide(mySettingFragment);
                ft.hide(stepInfoFragment);
                m_button_Part1.setBackgroundResource(R.drawable.main_btn_part1);
                m_tv_Part1.setTextColor(getResources().getColor(R.color.colorPrimary));

            } else if (id == R.id.btn_part2 | id == R.id.relay2) {
                ft.show(ecgDataFragment);
                ft.hide(ecgTestFragment);
                ecgTestFragment.showEcgChart(false);
                ft.hide(mySettingFragment);
                ft.hide(stepInfoFragment);
                m_button_Part2.setBackgroundResource(R.drawable.main_btn_part2);
                m_tv_Part2.setTextColor(getResources().getColor(R.color.colorPrimary));

            } else if (id == R.id.btn_part3 | id == R.id.relay3) {
                ft.show(stepInfoFragment);
                ft.hide(ecgTestFragment);
                ecgTestFragment.showEcgChart(false);
                ft.hide(mySettingFragment);
                ft.hide(ecgDataFragment);
                m_button_Part3.setBackgroundResource(R.drawable.main_btn_part3);
                m_tv_Part3.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else if (id == R.id.btn_part4 | id == R.id.relay4) {
                ft.show(mySettingFragment);
                ft.hide(ecgDataFragment);
                ft.hide(stepInfoFragment);
                ft.hide(ecgTestFragment);
                ecgTestFragment.showEcgChart(false);
                m_button_Part4.setBackgroundResource(R.drawable.main_btn_part4);
                m_tv_Part4.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            // Each view registered in onCreate matches one branch, so this commit carries one show
            // and three hides.
            ft.commit();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, TAG + " onDestroy");
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            Log.i(TAG, TAG + " onDestroy return");
            return;
        }
        // Stops log capture, then drops every pending runnable, including a pending back-press
        // reset. handler is then set to null so onKeyDown no longer posts to it.
        LogcatHelper.getInstance(this).stop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Stops ProtectService and lets the presenter release its own resources. RefWatcher then
        // watches this destroyed activity so LeakCanary can report it if it stays reachable.
        stopService(new Intent(getApplicationContext(), ProtectService.class));

        Log.i(TAG, TAG + " onDestroy");
        preMain.destroy();
        XdshApplication.getRefWatcher().watch(this);
    }


    /**
     * Adds all four fragments once, with only the test fragment visible. Tab switches then use
     * show/hide, so each fragment keeps its view and state instead of being recreated. This must
     * run before any click, since the listener uses manager and these fields.
     */
    private void initFragment() {
        manager = getSupportFragmentManager();
        ecgTestFragment = new ECGTestFragment();
        ecgDataFragment = new ECGDataFragment();
        mySettingFragment = new MySettingFragment();
        stepInfoFragment = new StepInfoFragment();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.replace, ecgTestFragment).show(ecgTestFragment);
        ft.add(R.id.replace, ecgDataFragment).hide(ecgDataFragment);
        ft.add(R.id.replace, mySettingFragment).hide(mySettingFragment);
        ft.add(R.id.replace, stepInfoFragment).hide(stepInfoFragment);
        ft.commit();
    }
}

/*
 * Band settings screen. It reads the user's left-hand and Wi-Fi-only flags from the local userInfo
 * table into two toggles. Taps on each settings row go through checks and then open the matching
 * screen, and toggle changes are written back to the table and to UserSetting. A red badge on the
 * firmware row shows whether new firmware is known: first from the application's flag in initView,
 * then from broadcasts caught by brMcuVersion. The receiver is registered at the end of onCreate
 * and unregistered in onDestroy, and the status -1 check skips both together.
 */
package com.cytatro.CommonView.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * 手环设置
 */
public class DeviceSetting extends BaseActivity {
    ImageView ivBradgeFirmware;
    ImageView ivBack;
    RelativeLayout rlBindDevice;
    RelativeLayout rlClockAdjust;
    RelativeLayout rlSetScreenTheme;
    RelativeLayout rlFirmwareUpdate;
    RelativeLayout rlDataSyn;
    ToggleButton tbLeftHand;
    ToggleButton canUseGPRS;
    RelativeLayout rlChargeDevice;

    Badge badge;

    /**
     * Database taken from the application object. initView uses it to read the flags and
     * onViewClicked uses it to flip them.
     */
    private SQLiteDatabase xdshDB;
    private XdshApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }

        setContentView(R.layout.activity_device_setting);
        ButterKnife.bind(this);

        app = (XdshApplication) getApplication();
        xdshDB = app.getDB();

        initView();
        SystemCall.registerAppReceiver(this, brMcuVersion, getIntentFilter());
    }


    private void initView() {
        // The badge is bound to ivBradgeFirmware, so ButterKnife must already have bound that view
        // before initView runs.
        badge = new QBadgeView(this)
                .bindTarget(ivBradgeFirmware);
        badge.setBadgeBackgroundColor(Color.RED);
        // When the application already knows of new firmware, the badge is shown as a dot by
        // giving it empty text.
        if (app.isHasNewMcu()) {
            badge.hide(false);
            badge.setBadgeText("");
        }
        String sql = "select * from userInfo where phone = ?";
        // The phone column is compared with the AES-encrypted phone number, so a row matches only
        // if it was stored in the same encrypted form. Only the first matching row is read; if
        // there is none, both toggles keep their layout defaults.
        Cursor asCursor =xdshDB.rawQuery(sql, new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        if (asCursor.moveToNext()) {
            if (asCursor.getInt(asCursor.getColumnIndex("leftHand")) == 1){
                tbLeftHand.setChecked(true);
            }else {
                tbLeftHand.setChecked(false);
            }
            // onlyWifi is the inverse of the toggle: a value of 1 leaves canUseGPRS unchecked, and
            // any other value checks it.
            if (asCursor.getInt(asCursor.getColumnIndex("onlyWifi")) ==1){
                canUseGPRS.setChecked(false);
            }else {
                canUseGPRS.setChecked(true);
            }
        }
        asCursor.close();
    }


    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                this.finish();
                break;
            case R.id.rlBindDevice:
                // The stopAutoConnect broadcast goes out before BLEActivity is opened.
                sendBroadcast(new Intent("stopAutoConnect"));
                startActivity(new Intent(this, BLEActivity.class));
                break;
            case R.id.rlChargeDevice:
                startActivity(new Intent(this,SmartDeviceActivity.class));
                break;
            case R.id.rlClockAdjust:
                // The checks run in order, and the first one that fails shows its toast and
                // returns. Bluetooth must be connected, the port must be free, and the device must
                // be a watch.
                if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                    Toast.makeText(app, "蓝牙未连接，请先连接蓝牙！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                    Toast.makeText(app, "蓝牙端口被占用！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (DeviceInfo.getInstance().getDeviceType() != DeviceInfo.DeviceType.WATCH) {
                    Toast.makeText(app, "当前设备不支持调针！", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, ClockAdjustActivity.class));
                break;
            case R.id.rlSetScreenTheme:
                // Same order as clock adjust, except that the last check is whether the device has
                // a screen.
                if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                    Toast.makeText(app, "蓝牙未连接，请先连接蓝牙！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                    Toast.makeText(app, "蓝牙端口被占用！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!DeviceInfo.getInstance().isHasScreen()) {
                    Toast.makeText(app, "当前设备不支持设置屏幕！", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, ScreenActivity.class));
                break;
            case R.id.rlFirmwareUpdate:
                // Users whose super-user flag equals "Y" get a no-permission toast and stay on
                // this screen; everyone else goes on to the connection and port checks. The flag
                // is dereferenced, so it has to be non-null here.
                if (UserInfo.getInstance().getIsSuperUser().equals("Y")) {
                    Toast.makeText(this, "无权限！", Toast.LENGTH_SHORT).show();
                    break;
                } else if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                    Toast.makeText(app, "蓝牙未连接，请先连接蓝牙！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                    Toast.makeText(app, "蓝牙端口被占用！", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, McuUpdateActivity.class));

                break;
            case R.id.rlDataSyn:
                startActivity(new Intent(this, DataSyncActivityNew.class));
                break;
            case R.id.tbLeftHand:
                // 1-leftHand flips the stored flag in SQL, so 0 becomes 1 and 1 becomes 0, and
                // UserSetting is flipped to match. The two stay in step only if they agreed before
                // the tap.
                xdshDB.execSQL("update userInfo set leftHand = 1-leftHand where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                UserSetting.getInstance().setOnLeftHand(!UserSetting.getInstance().isOnLeftHand());
                break;
            case R.id.canUseGPRS:
                xdshDB.execSQL("update userInfo set onlyWifi = 1-onlyWifi where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                UserSetting.getInstance().setGPRSable(!UserSetting.getInstance().isGPRSable());
                // The toggle has already flipped when this runs, so the enable broadcast goes out
                // only when the tap turned GPRS use on. Turning it off sends nothing.
                if (canUseGPRS.isChecked()){
                    sendBroadcast(new Intent("com.spaceon.xdsh.enableGPRS"));
                }
                break;
        }
    }


    /**
     * Keeps the firmware badge in line with events. A disconnect, a finished update or a
     * no-new-firmware notice hides it, and a new-firmware notice shows it as a dot.
     */
    private BroadcastReceiver brMcuVersion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    badge.hide(true);
                    break;
                case "getNewMCU":
                    badge.hide(false);
                    badge.setBadgeText("");
                    break;
                case "updateMcuDone":
                case "noNewMCU":
                    badge.hide(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        unregisterReceiver(brMcuVersion);
        XdshApplication.getRefWatcher().watch(this);
    }

    /**
     * These four actions are the ones brMcuVersion handles. An action added here without a case in
     * its switch falls to the default branch and is ignored.
     */
    private IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getNewMCU");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("updateMcuDone");
        intentFilter.addAction("noNewMCU");
        return intentFilter;
    }
}

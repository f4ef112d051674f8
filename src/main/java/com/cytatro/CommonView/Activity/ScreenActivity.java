/*
 * Lets the user switch a connected device's screen between the TIME and STEP themes. A tap checks
 * the shared DeviceInfo state, sends a set-theme request over BLE, records the wanted theme in
 * pendingTheme and locks both panels. The 2A broadcast receiver then stores the new theme in
 * DeviceInfo, moves the highlight and unlocks the panels. If DeviceInfo still shows a different
 * theme one second later, a delayed check reports no response and unlocks the panels so the user
 * can retry.
 */
package com.cytatro.CommonView.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.Enumeration.ScreenTheme;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

public class ScreenActivity extends BaseActivity {

    ImageView back;
    RelativeLayout showOne;
    RelativeLayout showTwo;
    DeviceInfo deviceInfo;
    XdshApplication app;
    // Theme most recently requested from the device; null until a request is sent.
    ScreenTheme pendingTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        setContentView(R.layout.activity_screen);
        ButterKnife.bind(this);
        app = XdshApplication.getInstance();
        // Registered before the connection and screen checks below, so the receiver exists
        // whenever setup got this far and onDestroy can unregister it.
        SystemCall.registerAppReceiver(this, brSetScreen, getFilter());
        //当前设备的信息
        deviceInfo = DeviceInfo.getInstance();
        // These early returns leave the panels unhighlighted, but the activity stays open, and
        // each tap repeats the same checks.
        if (deviceInfo.getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
            Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!deviceInfo.isHasScreen()) {
            Toast.makeText(this, "设备不支持屏幕设置", Toast.LENGTH_SHORT).show();
            return;
        }
        ScreenTheme screen = deviceInfo.getTheme();
        // Only TIME and STEP select a highlight; the other panel keeps whatever background the
        // layout gives it.
        switch (screen) {
            case STEP:
                showTwo.setBackgroundResource(R.drawable.circle_theme_true);
                break;
            case TIME:
                showOne.setBackgroundResource(R.drawable.circle_theme_true);
                break;
        }
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.showOne:
                //点击时间样式
                if (deviceInfo.getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                    Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!deviceInfo.isHasScreen()) {
                    Toast.makeText(this, "设备不支持屏幕设置", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A tap is refused unless the device is connected, has a screen and has port mode
                // FREE. A tap on the theme that is already active does nothing at all.
                if (deviceInfo.getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                    Toast.makeText(this, "蓝牙端口被占用", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (deviceInfo.getTheme() == ScreenTheme.TIME) {
                    return;
                }
                // 发送设置屏幕的协议
                pendingTheme = ScreenTheme.TIME;
                // This request differs from the STEP request only in its fifth byte, which is 0x01
                // here and 0x00 there.
                byte[] send = {(byte) 0x55, (byte) 0xAA, 0x03, (byte) 0xAA, 0x01, 0x00};
                APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(),
                        BleManager.getInstance(),
                        send);

                // Both panels stay unclickable until the receiver or the one-second check below
                // makes them clickable again.
                showOne.setClickable(false);
                showTwo.setClickable(false);
                showOne.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 1000 ms later on the main thread. If the receiver has already set
                        // TIME it does nothing; otherwise it reports no response and unlocks both
                        // panels. pendingTheme stays TIME, so a late broadcast still applies it.
                        if (deviceInfo.getTheme() != ScreenTheme.TIME) {
                            Toast.makeText(ScreenActivity.this, "未响应", Toast.LENGTH_SHORT).show();
                            showOne.setClickable(true);
                            showTwo.setClickable(true);
                        }
                    }
                }, 1000);
                break;
            case R.id.showTwo:
                if (deviceInfo.getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                    Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!deviceInfo.isHasScreen()) {
                    Toast.makeText(this, "设备不支持屏幕设置", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (deviceInfo.getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                    Toast.makeText(this, "蓝牙端口被占用", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (deviceInfo.getTheme() == ScreenTheme.STEP) {
                    return;
                }

                // 发送设置屏幕的协议
                pendingTheme = ScreenTheme.STEP;
                byte[] BytesToWatch = {(byte) 0x55, (byte) 0xAA, 0x03, (byte) 0xAA, 0x00, 0x00};
                APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(),
                        BleManager.getInstance(),
                        BytesToWatch);
                showOne.setClickable(false);
                showTwo.setClickable(false);
                showOne.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfo.getTheme() != ScreenTheme.STEP) {
                            Toast.makeText(ScreenActivity.this, "未响应", Toast.LENGTH_SHORT).show();
                            showOne.setClickable(true);
                            showTwo.setClickable(true);
                        }
                    }
                }, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * Listens for the single 2A action only, so the receiver reacts to no other command broadcast.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.spaceon.xdsh.cmd.2A");
        return filter;
    }

    /**
     * Nothing is read from the intent. Each 2A broadcast sets the stored theme to the last requested
     * one (or, with no request yet, flips it between TIME and STEP) and moves the highlight to the
     * new theme; any other theme value is ignored.
     */
    BroadcastReceiver brSetScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pendingTheme is never cleared here, so after a first request every later broadcast
            // reapplies that same theme instead of flipping.
            if (pendingTheme == ScreenTheme.STEP
                    || (pendingTheme == null && deviceInfo.getTheme() == ScreenTheme.TIME)) {
                showOne.setBackgroundResource(R.drawable.circle_theme_false);
                showTwo.setBackgroundResource(R.drawable.circle_theme_true);
                Toast.makeText(ScreenActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                showOne.setClickable(true);
                showTwo.setClickable(true);
                deviceInfo.setTheme(ScreenTheme.STEP);
            } else if (pendingTheme == ScreenTheme.TIME
                    || (pendingTheme == null && deviceInfo.getTheme() == ScreenTheme.STEP)) {
                showOne.setBackgroundResource(R.drawable.circle_theme_true);
                showTwo.setBackgroundResource(R.drawable.circle_theme_false);
                Toast.makeText(ScreenActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                showOne.setClickable(true);
                showTwo.setClickable(true);
                deviceInfo.setTheme(ScreenTheme.TIME);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the -1 early return in onCreate, which returns before registerAppReceiver, so
        // the unregister below only runs when the receiver was registered.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        unregisterReceiver(brSetScreen);
        XdshApplication.getRefWatcher().watch(this);
    }
}

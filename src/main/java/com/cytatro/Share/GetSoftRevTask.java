/*
 * Asks the watch's MCU for its software version over BLE and handles the reply. The lazily created
 * instance registers brGetSoftVer when it is built. "bleInitialDone" starts a timer that sends the
 * request at most five times, but only while the device is connected and the port is free. The
 * "cmd.11" reply stores the version, stops the timer and compares the version with the network
 * version to flag an update. A GATT disconnect stops the timer. destroy stops the timer, drops the
 * instance and unregisters the receiver.
 */
package com.cytatro.Share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.McuNetVersion;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.McuVersionUtils;
import com.cytatro.Share.Utils.SystemCall;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 获取软件版本信息，启动操作
 */
public class GetSoftRevTask {
    static String TAG = GetSoftRevTask.class.getName();
    Disposable disposeGetSoftRev;

    private static GetSoftRevTask ourInstance;
    XdshApplication app;

    public static GetSoftRevTask getInstance() {
        if(ourInstance == null){
            synchronized (GetSoftRevTask.class){
                if(ourInstance == null)
                    ourInstance = new GetSoftRevTask();
            }
        }
        return ourInstance;
    }

    /**
     * Building the instance is what registers the receiver, so a "bleInitialDone" broadcast only
     * starts polling once getInstance has been called.
     */
    private GetSoftRevTask() {
        app = XdshApplication.getInstance();
        SystemCall.registerAppReceiver(app, brGetSoftVer, getFilter());
    }

    /**
     * 启动获取版本信息任务,定时向MCU发送获取版本信息
     */
    public void startTask() {
        // Only a live subscription blocks a restart. One that was disposed, or that ended after
        // its five ticks, is replaced.
        if(disposeGetSoftRev != null && !disposeGetSoftRev.isDisposed())
            return;

        // Ticks start with no delay and repeat every GET_SOFT_VERSION milliseconds on RxJava's
        // computation scheduler. take(5) keeps ticks 0 to 4, and a tick skipped by the checks
        // below still counts toward the five.
        disposeGetSoftRev = Flowable.interval(0L, TimeInterval.GET_SOFT_VERSION, TimeUnit.MILLISECONDS)
                .take(5)
                .subscribe((Long aLong) -> {
                    Log.i(TAG, "run getSoftVer task " + aLong + "   ====" + "thread is " + Thread.currentThread().getName());

                    //只有蓝牙建立连接后才可以向MCU发送命令
                    if(com.cytatro.Been.RealBean.DeviceInfo.getInstance().getConnectState()!= com.cytatro.Been.RealBean.DeviceInfo.BLEConnectState.CONNECTED) return;
                    //处于蓝牙端口空闲状态时才可以向MCU发送命令
                    if(com.cytatro.Been.RealBean.DeviceInfo.getInstance().getPortUsedMode()!= com.cytatro.Been.RealBean.DeviceInfo.PortUsedMode.FREE) return;

                    requestGetSoftVer();
                });
    }

    /**
     * 停止获取版本信息任务
     */
    public void stopTask() {
        if (disposeGetSoftRev == null)
            return;
        disposeGetSoftRev.dispose();
        disposeGetSoftRev = null;
    }

    /**
     * 取消任务，反注册
     */
    public void destroy() {
        stopTask();
        // Clearing the instance means the next getInstance builds a new object and registers a new
        // receiver.
        ourInstance = null;
        app.unregisterReceiver(brGetSoftVer);
    }

    /**
     * ******************* 私有方法 **************
     */
    /**
     * 向MCU发送获取版本请求
     */
    private void requestGetSoftVer() {
        byte[] getSoftVerCmd = {0x55, (byte) 0xAA, 0x02, (byte) 0x91, 0};
        // Sends the request frame as it is, using the getBgcSend value from DeviceInfo and the
        // BleManager singleton.
        APPSendData.APPSendDataToWatch(com.cytatro.Been.RealBean.DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), getSoftVerCmd);
    }

    BroadcastReceiver brGetSoftVer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "bleInitialDone": {
                    //蓝牙初始化完成，开启数据通信线程
                    Log.i("broadcastTest", "get broacastgetversion");
                    startTask();
                    break;
                }
                case "com.spaceon.xdsh.cmd.11": {
                    intent.getBooleanExtra("crc", true);
                    byte[] arrData = intent.getByteArrayExtra("data");
                    // A missing or empty payload is ignored and polling goes on.
                    if (arrData == null || arrData.length == 0) {
                        return;
                    }
                    //取得软件版本信息
                    com.cytatro.Been.RealBean.DeviceInfo.getInstance().setSoftRev(new String(arrData).trim());
                    stopTask();
                    // A true result broadcasts "getNewMCU" and sets the application flag. A false
                    // result leaves hasNewMcu as it was.
                    boolean remindUpdate = McuVersionUtils.compareMcu(com.cytatro.Been.RealBean.DeviceInfo.getInstance().getSoftRev(), McuNetVersion.getInstance().getMcuNetVersion());
                    if (remindUpdate) {
                        Intent UpdateIntent = new Intent("getNewMCU");
                        app.sendBroadcast(UpdateIntent);
                        app.setHasNewMcu(true);
                    }
                    break;
                }
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED": {
                    stopTask();
                }
            }
        }
    };

    /**
     * 获取消息过滤器
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bleInitialDone");
        filter.addAction("com.spaceon.xdsh.cmd.11");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return filter;
    }
}

/*
 * Drives automatic Bluetooth LE reconnection to the last device stored for the current user, and
 * mirrors the progress to an IViewAutoConnect view. onStart and the broadcast receiver registered
 * in the constructor decide when to begin: Bluetooth must be on and a history row must exist,
 * after which a repeating connect/disconnect cycle runs on the main thread. A GATT connect,
 * Bluetooth turning off or a "stopAutoConnect" broadcast ends the cycle through stopAutoConnect,
 * which clears the disposable and the isAutoConnecting flag together. "appBackground" and
 * "appForeground" broadcasts toggle isForeground and a countdown notification. destroy must be
 * called to dispose the timers and unregister the receiver registered here.
 */
package com.cytatro.CommonPresenter.Base.AutoConnect;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.cytatro.Been.Enumeration.BleConnectMode;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Fragment.Main.IViewAutoConnect;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.ConnectInitial;
import com.cytatro.Share.NotificationOperation;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class PreAutoConnect implements IPreAutoConnect {
    static String TAG = "PreAutoConnect";
    private XdshApplication app;
    private DeviceInfo deviceInfo;
    private BleManager bleService;
    IViewAutoConnect viewAutoConnect;

    public PreAutoConnect(IViewAutoConnect iViewAutoConnect) {
        viewAutoConnect = iViewAutoConnect;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        deviceInfo = DeviceInfo.getInstance();
        bleService = BleManager.getInstance();

        isAutoConnecting = false;
        Log.i(TAG, "isAutoConnecting value false");
        // The receiver is registered on the application context, so it outlives any view until
        // destroy unregisters it; creating a second instance without destroying the first leaves
        // two receivers reacting to the same broadcasts.
        SystemCall.registerAppReceiver(app, brBLEConnectState, getFilter());
    }

    @Override
    public void onStart() {
        // The receiver branches for GATT and Bluetooth-on events return early unless the mode is
        // AUTO_CONNECT, so setting it here is what lets those events drive reconnection.
        DeviceInfo.getInstance().setConnectMode(BleConnectMode.AUTO_CONNECT);

        switch (DeviceInfo.getInstance().getConnectState()) {
            // A connection attempt is already in progress, so nothing is started and the view is
            // left as it is.
            case CONNECTING:
                break;
            case CONNECTED:
                Log.i(TAG, "device CONNECTED");
                viewAutoConnect.setBleState(true);
                viewAutoConnect.showBleState(true);
                viewAutoConnect.autoConnectLoad(false);
                break;
            // Only the disconnected state starts the history and adapter checks that may schedule
            // a reconnect.
            case DISCONNECTED:
                Log.i(TAG, "onStart");
                checkNeedAutoConnect();
                break;
            default:
                Log.i(TAG, "device default");
                break;
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void destroy() {
        // The pending one-second start is disposed first so it cannot fire startAutoConnect after
        // the cycle below has been stopped.
        if(disposeDelayStart!=null) disposeDelayStart.dispose();
        stopAutoConnect();
        cancelReConnectNotify();
        NotificationOperation.getInstance().cancel();
        app.unregisterReceiver(brBLEConnectState);
    }

    @Override
    public boolean getAutoConnectState() {
        return isAutoConnecting;
    }

    /**
     * True from the start of the connect cycle until stopAutoConnect; it is set only after the
     * one-second delay, not when the delay is scheduled.
     */
    boolean isAutoConnecting;
    /**
     * Starts true and is switched only by the "appBackground" and "appForeground" broadcasts.
     */
    boolean isForeground = true;
    /**
     * Volatile; startAutoConnect and the receiver both touch this on the main thread.
     */
    volatile  Disposable disposeAutoConnect;
    /**
     * Holds the one-second delay scheduled by checkNeedAutoConnect before startAutoConnect runs.
     */
    Disposable disposeDelayStart;

    /**
     * Either guard (flag or non-null disposable) blocks a second cycle, so repeated triggers never
     * stack intervals.
     */
    private void startAutoConnect() {
        Log.i(TAG, "Start AutoConnect");
        if(isAutoConnecting) {
            Log.i(TAG, "isAutoConnecting is true");
            return;
        }
        if(disposeAutoConnect != null) {
            Log.i(TAG, "disposeAutoConnect is not null");
            return;
        }
        // Without a stored address there is nothing to connect to, and the flag stays false.
        if(deviceInfo.getPreConnectAddress()==null) return;

        //启动自动连接
        isAutoConnecting  = true;
        Log.i(TAG, "isAutoConnecting value true");
        Log.i(TAG, "create new disposeAutoConnect");
        // Tick values count up from 0 every baseTime seconds; with connectCycle 6 and
        // deadlineDisConnect 5, ticks 0, 6, 12 start a connect and ticks 5, 11, 17 disconnect and
        // close, so each attempt gets five seconds before the next one.
        disposeAutoConnect = Flowable.interval(0, baseTime, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long second) throws Exception {
                        Log.i(TAG, "" + this.hashCode());
                        if(second%connectCycle==0){
                            bleService.connectDevice(deviceInfo.getPreConnectAddress());
                            Log.i(TAG, "auto connect");
                        }
                        else if (second%connectCycle==deadlineDisConnect){
                            bleService.disconnect();
                            bleService.close();
                            Log.i(TAG, "autoConnect disconnect");
                        }
                    }
                });
        if(disposeAutoConnect == null) {
            Log.i(TAG, "disposeAutoConnect is null");
        }
        Log.i(TAG, "disposeAutoConnect end " + disposeAutoConnect.hashCode());
    }

    /**
     * Returns early when no cycle exists, so calling it twice or before any start is harmless and
     * does not disconnect.
     */
    private void stopAutoConnect() {
        Log.i(TAG, "stop AutoConnect");

        if(disposeAutoConnect==null) return;

        //关闭自动连接
        disposeAutoConnect.dispose();
        disposeAutoConnect = null;
        isAutoConnecting = false;
        Log.i(TAG, "isAutoConnecting value false");
        Log.i(TAG, "disposeAutoConnect take null");

        // The disconnect and close run only when DeviceInfo does not report CONNECTED, so an
        // established link is kept while an unfinished attempt is torn down.
        if(deviceInfo.getConnectState()==DeviceInfo.BLEConnectState.CONNECTED) return;
        bleService.disconnect();
        bleService.close();
        Log.i(TAG, "stopAutoConnect disconnect");
    }

    //检查历史设备记录
    //true存在设备，读取赋值 false不存在设备
    private boolean checkHistoryDevice(){

        // The phone number is encrypted with AesUtil before the lookup, so the stored phone column
        // is matched against its encrypted form.
        String username = UserInfo.getInstance().getPhone();
        Cursor cursor = xdshDB.rawQuery("select lastDeviceName,lastDeviceAddress from userInfo where phone = ?", new String[]{
                        AesUtil.aesEncrypt(username)
        });
        String deviceName = null;
        String deviceAddress = null;;
        // Only the first matching row is read; with no row both values stay null.
        if(cursor.moveToNext()) {
            deviceName = cursor.getString(0);
            deviceAddress = cursor.getString(1);
        }
        cursor.close();

        // A row with a null address counts as no history, and the previous pre-connect address and
        // name are then left unchanged.
        if(deviceAddress==null) return false;

        deviceInfo.setPreConnectAddress(deviceAddress);
        deviceInfo.setPreConnectName(deviceName);
        return true;
    }

    //自动连接前检查，决定是否自动连接
    //true存在设备，需启动自动连接 false不存在设备
    private boolean checkNeedAutoConnect(){
        //判断蓝牙是否开启
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // With Bluetooth off the view is told to prompt for enabling it, and no connection is
            // attempted.
            viewAutoConnect.showOpenBle(true);
            viewAutoConnect.setBleState(false);
            viewAutoConnect.showBleState(true);
            viewAutoConnect.autoConnectLoad(false);
            return false;
        }
        else viewAutoConnect.showOpenBle(false);

        //检查历史设备记录
        if(!checkHistoryDevice())
        {
            viewAutoConnect.setBleState(false);
            viewAutoConnect.showBleState(true);
            viewAutoConnect.autoConnectLoad(false);
            return false;
        }
        else {
            Log.i(TAG, "checkNeedAutoConnect");

            //延迟1秒后启动自动连接
            if(disposeDelayStart!=null) disposeDelayStart.dispose();
            // Any earlier pending delay was disposed just before this, so only the most recent
            // call starts the cycle one second later.
            disposeDelayStart = Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    startAutoConnect();
                    Log.i(TAG,"start auto connect, thread is "+ Thread.currentThread().getName());
                }
            });
            // The loading state is shown at once, although the connect cycle itself starts only
            // after the delay.
            viewAutoConnect.showBleState(false);
            viewAutoConnect.autoConnectLoad(true);
            return true;
        }
    }

    ///////广播服务/////

    private IntentFilter getFilter(){
        // The two GATT actions, "stopAutoConnect", "appBackground" and "appForeground" are custom
        // action strings that must match the strings used by the senders of these broadcasts.
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("stopAutoConnect");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("appBackground");
        filter.addAction("appForeground");
        return filter;
    }

    BroadcastReceiver brBLEConnectState =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch ((intent.getAction())) {
                case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
                    // Outside AUTO_CONNECT mode a connect is left to other code and this presenter
                    // does nothing.
                    if (deviceInfo.getConnectMode() != BleConnectMode.AUTO_CONNECT) return;
                    // Stopping before updating the view also clears isAutoConnecting, so a later
                    // disconnect broadcast can start a new recovery.
                    stopAutoConnect();

                    viewAutoConnect.autoConnectLoad(false);
                    viewAutoConnect.setBleState(true);
                    viewAutoConnect.showBleState(true);

                    // A non-null countdown means the reconnect happened in the background, so the
                    // notification is switched to a connected message instead of being cancelled.
                    if(disposeReConnectNotify!=null){
                        disposeReConnectNotify.dispose();
                        disposeReConnectNotify = null;
                        NotificationOperation.getInstance().update("蓝牙已连接！", "心电守护持续为您服务！");
                    }

                    //连接后的操作
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs half a second after the connect broadcast on the handler of the
                            // receiving thread.
                            ConnectInitial.getInstance().BLEInitial();
                        }
                    }, 500);
                    break;
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    // A disconnect while the cycle is running is part of the cycle's own
                    // disconnect/close step, so the check below keeps the cycle from being
                    // restarted by itself.
                    if (deviceInfo.getConnectMode() != BleConnectMode.AUTO_CONNECT) return;

                    //已经进入自动连接则跳过恢复
                    if(isAutoConnecting)return;

                    // In the background, devices whose stored name starts with "TH8" are not
                    // reconnected at all.
                    if(!isForeground &&  deviceInfo.getPreConnectName().startsWith("TH8")) return;

                    Log.i(TAG, "ACTION_GATT_DISCONNECTED");
                    // Returns when Bluetooth is off or no history exists; otherwise a start is
                    // already scheduled.
                    if(!checkNeedAutoConnect()) return;

                    //后台且为TH9设备时提示重连进度
                    if (!isForeground
                            && deviceInfo.getPreConnectName().startsWith("TH9")
                            && deviceInfo.getConnectMode()!=BleConnectMode.NONE)
                        updateReConnectNotify();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i(TAG, "ACTION_STATE_CHANGED");
                    // EXTRA_STATE defaults to 0, which matches neither case, so an intent without
                    // the extra changes nothing.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0))
                    {
                        // Turning Bluetooth off stops the cycle whatever the connect mode is.
                        case BluetoothAdapter.STATE_OFF:
                            stopAutoConnect();

                            viewAutoConnect.setBleState(false);
                            viewAutoConnect.showBleState(true);
                            viewAutoConnect.autoConnectLoad(false);
                            viewAutoConnect.showOpenBle(true);

                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (deviceInfo.getConnectMode() != BleConnectMode.AUTO_CONNECT) return;
                            viewAutoConnect.showOpenBle(false);

                            //检查是否有设备记录，如若有启动自动连接
                            if(!checkHistoryDevice()) return;
                            // Unlike checkNeedAutoConnect, this starts the cycle immediately,
                            // without the one-second delay.
                            startAutoConnect();

                            viewAutoConnect.showBleState(false);
                            viewAutoConnect.autoConnectLoad(true);
                            break;
                    }
                    break;
                case "stopAutoConnect":
                    // Only a running cycle is paused; otherwise the view is left unchanged.
                    if(!isAutoConnecting) return;
                    //暂停自动连接
                    stopAutoConnect();

                    viewAutoConnect.autoConnectLoad(false);
                    viewAutoConnect.setBleState(false);
                    viewAutoConnect.showBleState(true);
                    break;
                case "appBackground":
                    // The flag is updated before the mode check, so it is tracked even when not in
                    // AUTO_CONNECT mode.
                    isForeground = false;
                    if (deviceInfo.getConnectMode() != BleConnectMode.AUTO_CONNECT) return;

                    //自动连接时才会提示
                    if(disposeAutoConnect!=null){
                        // While the cycle runs, "TH8" devices are stopped on entering the
                        // background, while "TH9" devices keep trying and show a countdown
                        // notification.
                        if(DeviceInfo.getInstance().getPreConnectName().startsWith("TH8")){
                            stopAutoConnect();

                            viewAutoConnect.autoConnectLoad(false);
                            viewAutoConnect.setBleState(false);
                            viewAutoConnect.showBleState(true);
                        }
                       else if(DeviceInfo.getInstance().getPreConnectName().startsWith("TH9")){
                            updateReConnectNotify();
                        }
                    }//非扫描状态（已连接）提示正常状态
                    else if (DeviceInfo.getInstance().getConnectState()== DeviceInfo.BLEConnectState.CONNECTED){
                        //设备类型为手表或者当前设备为实时心电模式，无需执行
                        if(deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH) return;
                        // Watches and real-time ECG mode get no connected notification.
                        if(deviceInfo.getPortUsedMode() == DeviceInfo.PortUsedMode.REAL_TIME_ECG) return;
                        NotificationOperation.getInstance().update("蓝牙已连接", "心电守护持续为您服务！");
                    }
                    break;
                case "appForeground":
                    // Returning to the foreground removes both the countdown and any notification
                    // it left.
                    isForeground = true;
                    cancelReConnectNotify();
                    NotificationOperation.getInstance().cancel();
                    break;
            }
        }
    };


    /////////数据库///////////

    SQLiteDatabase xdshDB;

    /**
     * Non-null only while a background countdown is running; updateReConnectNotify uses it to
     * avoid starting two countdowns.
     */
    Disposable disposeReConnectNotify;
    /**
     * Period of the connect cycle's interval, in seconds.
     */
    public static int baseTime = 1;
    /**
     * Number of ticks in one connect attempt; a connect is issued when the tick value is a
     * multiple of this.
     */
    public static int connectCycle = 6;
    /**
     * Tick within each cycle at which the attempt is abandoned; it must be below connectCycle and
     * above 0 to ever fire.
     */
    public static int deadlineDisConnect = 5;
    /**
     * 600 ticks of one second, a ten-minute background limit for the countdown.
     */
    static int autoConnectTimeoutBackground = 10*60;
    private void updateReConnectNotify(){
        if(disposeReConnectNotify!=null) return;
        // The first value, 0, arrives after one second, so the notification counts 0 to 599
        // seconds; after the 600th value take completes the stream and the completion action runs.
        disposeReConnectNotify = Observable
                .interval(1, 1, TimeUnit.SECONDS)
                .take(autoConnectTimeoutBackground)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                               @Override
                               public void accept(Long second) throws Exception {

                                   NotificationOperation.getInstance().update("蓝牙正在连接中： " + second + "秒", "请耐心等待");
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {

                               }
                           }
                        , new Action() {
                            @Override
                            public void run() {
                                // When the countdown runs out, the notification reports the
                                // failure, and the connect cycle and countdown are both ended.
                                NotificationOperation.getInstance().update("蓝牙未连接！", "请检查蓝牙状态！");
                                stopAutoConnect();
                                cancelReConnectNotify();
                            }
                        });
    }

    /**
     * Disposing stops further countdown updates but leaves the current notification in place;
     * callers cancel it separately when needed.
     */
    private void cancelReConnectNotify(){
        if(disposeReConnectNotify!=null){
            disposeReConnectNotify.dispose();
            disposeReConnectNotify = null;

        }
    }
}

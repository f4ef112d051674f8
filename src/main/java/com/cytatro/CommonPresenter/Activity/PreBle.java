/*
 * Drives a Bluetooth LE device-binding screen through the IViewBle view: it scans for nearby
 * devices, connects to the chosen one, runs a pairing-code handshake when the device has a screen,
 * and records the bound device in the local userInfo table. The usual path is chooseDevice, then
 * onTie, which starts the connection and arms a timeout. The broadcast receiver then reacts to the
 * connected event by sending a random code and waiting for the device to acknowledge it, or, for a
 * device without a screen, by binding at once. onInputPw or cancelPwPair finishes the handshake.
 * The flags isScanning, isPwBoxShow and isConnecting and the two disposables are shared by UI
 * calls, broadcasts and Rx callbacks. The constructor registers the receiver, so onDestroy is
 * needed to unregister it and stop any pending work.
 */
package com.cytatro.CommonPresenter.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Interface.IViewBle;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.ConnectInitial;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Presenter state is per instance, but the scan callback and the weak view reference are static,
 * so they are shared by every PreBle.
 */
public class PreBle implements IPreBle{
    static String TAG = "PreBle";
    /**
     * Replaced by each constructor call, so scan results go to the view most recently handed to a
     * PreBle; being weak, it does not keep that view alive.
     */
    static WeakReference<IViewBle> wrfViewBle;
    IViewBle viewBle;
    XdshApplication app;
    SQLiteDatabase xdshDB;
    BleManager bleService;
    DeviceInfo deviceInfo;
    ConnectInitial connectInitial;
    BluetoothAdapter bleAdapter;
    /**
     * Holds the pending connection timeout from onTie and the periodic code sender from the
     * connected broadcast; each is nulled once it is cancelled or has done its work, so a non-null
     * value means that stage is still pending.
     */
    Disposable disposeConnectTimeout;
    Disposable disposeSendPw;

    /**
     * Scan length in milliseconds, used by ScanThread to stop the scan it started.
     */
    static final int SCAN_PERIOD = 6000;
    /**
     * Connection timeout in seconds, used by the timer in onTie.
     */
    static final int CONNECT_TIME = 10;

    boolean isMyConnect; //是否自己发起的连接
    boolean isScanning; //是否在扫描
    boolean isPwBoxShow; //配对输入框是否已显示
    boolean isConnecting; //是否正在连接（整个过程，包括到最终连接成功）

    String deviceName;
    String deviceMac;
    /**
     * Random pairing code sent to the device when a screen is present, and checked later in
     * onInputPw.
     */
    short pw;

    /**
     * Every device-level collaborator comes from a getInstance call, so the connection, device
     * state and database are shared with the rest of the app rather than owned here.
     */
    public PreBle(IViewBle viewBle) {
        this.viewBle = viewBle;
        wrfViewBle = new WeakReference<IViewBle>(viewBle);
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        bleService = BleManager.getInstance();
        deviceInfo = DeviceInfo.getInstance();
        connectInitial = ConnectInitial.getInstance();

        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        bleAdapter = bluetoothManager.getAdapter();

        // The receiver is registered on the application context and is removed only in onDestroy,
        // so each constructed PreBle needs a matching onDestroy.
        SystemCall.registerAppReceiver(app, brBleConnect, getIntentFilter());
        isMyConnect = false;
        isScanning = false;
        isPwBoxShow = false;
        isConnecting = false;
    }


    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    //选择设备
    public void chooseDevice(BluetoothDevice bluetoothDevice){
        // A null device is ignored, which keeps the previous selection, so onTie still acts on
        // whatever was chosen before.
        if(bluetoothDevice == null){
            return;
        }
        deviceName = bluetoothDevice.getName();
        deviceMac = bluetoothDevice.getAddress();
    }

    //刷新
    @Override
    public void onRefresh(){
        if(isConnecting){
            viewBle.showToast("正在连接，暂时不能操作！");
            return;
        }
        // Clearing the selection means onTie does nothing until chooseDevice is called again after
        // the new scan.
        deviceName = null;
        deviceMac = null;

        //断开连接
        if(deviceInfo.getConnectState() == DeviceInfo.BLEConnectState.CONNECTED){
            BleManager.getInstance().disconnect();
        }
        // run is called directly, so the scan starts on the calling thread and the Handler inside
        // binds to that thread's looper.
        new ScanThread().run();
        viewBle.clearBleList();
        viewBle.startRefresh();
    }

    //重新绑定设备
    @Override
    public void onBindNewDevice(){
        if(isConnecting){
            viewBle.showToast("正在连接，暂时不能操作！");
            return;
        }
        // Same reset as onRefresh, but any running scan is stopped first, and the view then
        // switches to its device-search mode instead of its refresh animation.
        deviceMac = null;
        deviceName = null;
        if(deviceInfo.getConnectState() == DeviceInfo.BLEConnectState.CONNECTED){
            BleManager.getInstance().disconnect();
        }
        if(isScanning){
            isScanning = false;
            bleAdapter.stopLeScan(mLeScanCallback);
        }
        new ScanThread().run();
        viewBle.clearBleList();
        viewBle.findDevice();
    }

    //解除绑定
    @Override
    public void onRemoveBind()
    {
        // Any state other than DISCONNECTED leads to a disconnect, so a connection still in
        // progress is also dropped.
        if(deviceInfo.getConnectState() != DeviceInfo.BLEConnectState.DISCONNECTED){//蓝牙处于连接状态，则断开连接
            BleManager.getInstance().disconnect();
        }
        // The phone column holds the AES-encrypted number, so the lookup key is encrypted the same
        // way; all four last-device columns are set to NULL, which onResume reads as "no device
        // bound".
        xdshDB.execSQL("update userInfo set lastDeviceName = ?, lastDeviceType = ?, lastDeviceAddress = ?, lastDeviceSN = ? where phone = ?",
                new String[]{null, null, null,null, AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
    }

    //连接按钮
    @Override
    public void onTie()
    {
        // Requires a prior chooseDevice; with no selected address, or with a link already up, the
        // button does nothing.
        if(deviceMac == null){
            return;
        }
        if(deviceInfo.getConnectState() == DeviceInfo.BLEConnectState.CONNECTED) {
            return;
        }
        viewBle.showConnectLoader(true);
        viewBle.startConnectLoader();
        viewBle.showTie(false);
        viewBle.clearRefresh();

        // The scan is stopped before connecting, so scan results cannot refill the list during the
        // attempt.
        if(isScanning){
            isScanning = false;
            bleAdapter.stopLeScan(mLeScanCallback);
        }
        // isConnecting stays true until a success, failure, cancel or timeout path clears it, and
        // onRefresh, onBindNewDevice and onKeyBack refuse to act while it is set.
        isMyConnect = true;
        isConnecting = true;
        deviceInfo.setPreConnectName(deviceName);
        deviceInfo.setPreConnectAddress(deviceMac);
        // The connection result arrives later as a broadcast, and GATT_CONNECTED cancels this
        // timer.
        bleService.connectDevice(deviceMac);
        // If no connected broadcast arrives within 10 seconds, the timer fires on the main thread,
        // tears down the link, clears the device state, restores the connect button and shows the
        // failure dialog.
        disposeConnectTimeout = Flowable.timer(CONNECT_TIME, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        bleService.disconnect();
                        bleService.close();
                        deviceInfo.clear();
                        viewBle.clearConnectLoader();
                        viewBle.showConnectLoader(false);
                        viewBle.showTie(true);
                        // The timer fires only once, so disposing here just clears the field,
                        // which is what onDestroy and the connected handler test.
                        if (disposeConnectTimeout != null) {
                            disposeConnectTimeout.dispose();
                            disposeConnectTimeout = null;
                        }
                        viewBle.connectFailDialog();
                        isConnecting = false;
                    }
                });
    }

    //配对密码输入框内输入密码
    @Override
    public void onInputPw(String pwInput){
        // Pads the code to four digits by adding 10000 and taking characters 1 to 4: for a pw of
        // 42 the sum 10042 gives "0042", which must match the user's text exactly.
        String tempPw = String.valueOf(pw + 10000).substring(1,5);
        if(pwInput.equals(tempPw)){
            // Four ticks at 100, 300, 500 and 700 ms; the first three send the pair-success
            // message, so it goes out three times, and the fourth only marks the end.
            Flowable.interval(100, 200, TimeUnit.MILLISECONDS).take(4).observeOn(Schedulers.io())
                    .map(new Function<Long, Long>()
                    {
                        @Override
                        public Long apply(Long aLong) throws Exception
                        {
                            // Tick values run 0 to 3, so the test value of 3 excludes only the
                            // last tick.
                            if(aLong < 3){
                                APPSendData.APPSendDataToWatch(deviceInfo.getBgcSend(), bleService, APPSendData.getPairSuccess(true));
                            }
                            return aLong;
                        }
                    }).takeLast(1).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    // takeLast(1) delivers only tick 3 after the stream completes, so
                    // initialisation and the move to the main screen happen about 700 ms after a
                    // correct code.
                    isConnecting = false;
                    connectInitial.BLEInitial();
                    viewBle.turnToMain();
                }
            });
            viewBle.showPwBox(false);
            isPwBoxShow = false;
            viewBle.setConnectState(true); //修改连接状态文字视图（已连接）
            // The date is formatted as yyyyMMdd, so each day gives an eight-digit string such as
            // 20240105.
            String timeStamp = "时间：" + new SimpleDateFormat("yyyyMMdd")
                    .format(new Date(System.currentTimeMillis()));
            String deviceAddress = deviceInfo.getConnectedAddress();
            String deviceName = deviceInfo.getConnectedName();
            //修改已连接设备图标控件内容
            viewBle.deviceBind("设备名称：" + deviceName,
                    "MAC地址：" + deviceAddress, timeStamp);

            // Names beginning with "TH8" store device type "1" and all others "2"; the SN column
            // is reset to NULL because the screen path does not query it.
            xdshDB.execSQL("update userInfo set lastDeviceName = ?, lastDeviceType = ?, lastDeviceAddress = ?, lastDeviceSN = ? where phone = ?",
                    new String[]{deviceName, deviceName.startsWith("TH8")? "1" : "2",
                            deviceAddress, null, AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        } else{
            viewBle.showToast("配对密码错误！");
            viewBle.clearInputPw();
        }
    }

    //恢复（onResume）时，重新加载
    @Override
    public void onResume()
    {
        //获取最后绑定的设备信息，如果没有，则开启扫描，如果有，则在已绑定设备信息框里显示
        String deviceName = null;
        String deviceAddress = null;
        String deviceSn = null;
        // Reads the last bound device for the current user; if there is no row, all three values
        // stay null.
        Cursor cursor = xdshDB.rawQuery("select lastDeviceName, lastDeviceAddress,lastDeviceSN from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        // Only the first matching row is used.
        if(cursor.moveToNext()){
            deviceName = cursor.getString(0);
            deviceAddress = cursor.getString(1);
            deviceSn = cursor.getString(2);
        }
        cursor.close();

        //初始化连接状态显示
        if(deviceInfo.getConnectState() == DeviceInfo.BLEConnectState.CONNECTED) {
            viewBle.setConnectState(true);
        } else{
            viewBle.setConnectState(false);
        }

        // A null address means nothing is bound, so the device list is cleared and a fresh
        // six-second scan starts; any earlier scan is stopped first so the callback is not started
        // twice.
        if (deviceAddress == null) {
            viewBle.findDevice();
            viewBle.clearBleList();
            if(isScanning)
            {
                isScanning = false;
                bleAdapter.stopLeScan(mLeScanCallback);
            }
            new ScanThread().run();
        } else {
            String timeStamp = "时间：" + new SimpleDateFormat("yyyyMMdd")
                    .format(new Date(System.currentTimeMillis()));
            // A null or empty SN is shown as the "unregistered" text; the SN is filled in only
            // after the server lookup in the no-screen path succeeds.
            if(deviceSn == null || deviceSn.equals("")){
                deviceSn = "未注册";
            }
            viewBle.deviceBind("设备名称：" + deviceName, "MAC地址：" + deviceAddress,
                    "SN：" + deviceSn,
                    timeStamp);
        }
    }

    //取消配对
    @Override
    public void cancelPwPair()
    {
        isPwBoxShow = false;
        viewBle.showPwBox(false);
        // Sends the pair-fail message three times at 100, 300 and 500 ms, then disconnects after
        // the fourth tick at 700 ms; the GATT_DISCONNECTED broadcast then updates the connection
        // label.
        Flowable.interval(100, 200, TimeUnit.MILLISECONDS).take(4).observeOn(Schedulers.io())
                .map(new Function<Long, Long>()
                {
                    @Override
                    public Long apply(Long aLong) throws Exception
                    {
                        if(aLong < 3){
                            APPSendData.APPSendDataToWatch(deviceInfo.getBgcSend(), bleService, APPSendData.getPairSuccess(false));
                        }
                        return aLong;
                    }
                }).takeLast(1).subscribe(new Consumer<Long>()
        {
            @Override
            public void accept(Long aLong) throws Exception
            {
                // isConnecting is cleared only here, after the fail messages have been sent.
                BleManager.getInstance().disconnect();
                isConnecting = false;
            }
        });
    }

    @Override
    public void onKeyBack(){
        // Leaving the screen is blocked while a connection is in progress, so the timers and
        // broadcasts above always have a live view to update.
        if(isConnecting){
            viewBle.showToast("正在连接，请稍等！");
            return;
        }
        viewBle.onFinish();
    }

    @Override
    public void onDestroy(){
        Log.i(TAG, "onDestroy");
        // A pending timeout or code sender means a connection was mid-handshake, so the link is
        // torn down and the device state cleared instead of being left half-open.
        if(disposeConnectTimeout != null){
            Log.i(TAG, "disposeConnectTimeout is not null");
            disposeConnectTimeout.dispose();
            disposeConnectTimeout = null;
            bleService.disconnect();
            bleService.close();
            deviceInfo.clear();
        }
        if(disposeSendPw != null){
            Log.i(TAG, "disposeSendPw is not null");
            disposeSendPw.dispose();
            disposeSendPw = null;
            bleService.disconnect();
            bleService.close();
            deviceInfo.clear();
        }
        if(isScanning){
            bleAdapter.stopLeScan(mLeScanCallback);
            isScanning = false;
        }
        // Pairs with the registration in the constructor; calling onDestroy a second time would
        // try to unregister an already removed receiver.
        app.unregisterReceiver(brBleConnect);
    }


    //创建过滤
    private IntentFilter getIntentFilter(){
        // The two GATT actions and the three cmd actions are app-defined broadcasts; ACTION_FOUND
        // is the platform's classic-discovery event.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("com.spaceon.xdsh.cmd.10");
        intentFilter.addAction("com.spaceon.xdsh.cmd.13");
        intentFilter.addAction("com.spaceon.xdsh.cmd.24");
        return intentFilter;
    }


    //搜索蓝牙设备回调
    public static BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                {
                    //扫描到设备
                    Log.i(TAG, "find device: " + device.getAddress() + "  rssi:" + rssi);
                    // Each scan hit is passed to the view with its signal strength; nothing here
                    // filters repeated reports of the same device.
                    wrfViewBle.get().addBleList(device, rssi);
                }
            };

    //刷新扫描
    public class ScanThread implements Runnable {
        @Override
        public void run() {
            // The stop is posted before the scan starts and checks isScanning, so if the scan was
            // already stopped, a later stop is skipped.
            new Handler().postDelayed(new Runnable() { //六秒过后停止扫描
                @Override
                public void run() {
                    if(isScanning)
                    {
                        isScanning = false;
                        bleAdapter.stopLeScan(mLeScanCallback);
                    }
                }
            }, SCAN_PERIOD);
            // Sets the flag that onBindNewDevice, onTie, onResume and onDestroy test before they
            // stop the scan.
            isScanning = true;
            bleAdapter.startLeScan(mLeScanCallback);
        }
    }


    //广播接收器
    BroadcastReceiver brBleConnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)){ //蓝牙断开
                // A drop while the code box is open ends the attempt, because no acknowledged
                // pairing can complete on that link.
                if(isPwBoxShow){//如果是等待输入密码时断开
                    viewBle.showPwBox(false);
                    isPwBoxShow = false;
                    isConnecting = false;
                }
                viewBle.setConnectState(false); //修改连接状态文字视图（未连接）
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) { //发现可用GATT连接
                Log.i(TAG, "ACTION_GATT_CONNECTED");
                //1. 撤销超时协同
                if(disposeConnectTimeout != null){
                    // Cancelling the timer keeps it from tearing down the link that has just come
                    // up.
                    disposeConnectTimeout.dispose();
                    disposeConnectTimeout = null;
                }

                // Devices with a screen must show the code and have it typed back; devices without
                // one are bound directly.
                if(deviceInfo.isHasScreen()){//是否有显示屏
                    //2.发送配对密码（3次），1000ms/次
                    pw = APPSendData.getRandomPw();//获取随机密码
                    // Ticks at 1, 2, 3 and 4 s; the first three send the code, and if the device
                    // never acknowledges it (the cmd.10 handler disposes this stream), completion
                    // after the fourth tick takes the failure path.
                    disposeSendPw = Flowable.interval(1000, 1000, TimeUnit.MILLISECONDS).take(4)
                            .observeOn(Schedulers.io())
                            .subscribe(new Consumer<Long>()
                            {
                                @Override
                                public void accept(Long aLong) throws Exception
                                {
                                    // Tick 3 sends nothing, so it only adds one second of waiting
                                    // after the last send.
                                    if (aLong < 3)
                                    {
                                        APPSendData.APPSendDataToWatch(deviceInfo.getBgcSend(),
                                                bleService,
                                                APPSendData.getPairPassword(pw));
                                        Log.i(TAG, "send once Pw");
                                    }

                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {

                                }
                            }, new Action() {
                                @Override
                                public void run() throws Exception {
                                    //3.发送结束仍未收到回应，配对失败
                                    viewBle.sendPwFailDialog();

                                    // On failure, pair-fail is sent three times at 0, 200 and 400
                                    // ms, and at 600 ms the main thread disconnects and resets the
                                    // connect controls.
                                    Flowable.interval(0, 200, TimeUnit.MILLISECONDS)
                                            .take(4).observeOn(Schedulers.io())
                                            .map(new Function<Long, Long>()
                                            {
                                                @Override
                                                public Long apply(Long aLong)
                                                        throws Exception
                                                {
                                                    if(aLong < 3){
                                                        APPSendData.APPSendDataToWatch(deviceInfo.getBgcSend(),
                                                                bleService,
                                                                APPSendData.getPairSuccess(false));
                                                    }
                                                    return aLong;
                                                }
                                            }).takeLast(1).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Long>() {
                                                @Override
                                                public void accept(Long aLong) throws Exception {
                                                    BleManager.getInstance().disconnect();
                                                    // Completion has already happened, so this only
                                                    // clears the field that onDestroy checks.
                                                    if(disposeSendPw != null){
                                                        disposeSendPw.dispose();
                                                        disposeSendPw = null;
                                                    }
                                                    isConnecting = false;
                                                    viewBle.clearConnectLoader();
                                                    viewBle.showConnectLoader(false);
                                                    viewBle.showTie(true);
                                                }
                                            });
                                }
                            });
                } else {
                    //如果无显示屏，直接绑定成功
                    viewBle.clearConnectLoader();
                    // The attempt ends here, so the connect controls are restored before the SN
                    // lookup and the move to the main screen.
                    viewBle.showConnectLoader(false);
                    viewBle.showTie(true);
                    // The SN lookup runs on the thread pool and returns nothing to this method; a
                    // failed or empty reply only leaves the SN column unchanged.
                    isConnecting = false;

                    //从服务器查询设备SN
                    ThreadPool.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            //创建OKhttp实例
                            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
                            //设置主机名校验
                            HTTPSCerUtils.setHostNameVerifier(okHttpBuilder);
                            //设置超时
                            okHttpBuilder.connectTimeout(2,TimeUnit.SECONDS)
                                    .writeTimeout(1,TimeUnit.SECONDS)
                                    .readTimeout(1,TimeUnit.SECONDS)
                                    .retryOnConnectionFailure(false);
                            //创建retrofit实例
                            Retrofit.Builder builder = new Retrofit.Builder()
                                    .client(okHttpBuilder.build())
                                    .baseUrl(UrlsPorts.getUrlHead())
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
                            // A new client is built for each lookup, with a 2 s connect timeout, 1
                            // s read and write timeouts and no retry, so an unreachable server
                            // fails fast.
                            Retrofit retrofit = builder.build();
                            NetworkService networkService = retrofit.create(NetworkService.class);

                            // The server expects the address with hyphens, so "AA:BB:CC:DD:EE:FF"
                            // is sent as "AA-BB-CC-DD-EE-FF"; with no scheduler set on the
                            // adapter, the call runs on the pool thread.
                            networkService.querySnByMac(deviceInfo.getConnectedAddress().replace(":", "-"))
                                    .subscribe(new Consumer<RetrofitResultUtils>() {
                                        @Override
                                        public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                                            // Only a result code of 0 with an info map holding an
                                            // "sn" key updates the database; any other reply
                                            // returns quietly.
                                            if (retrofitResultUtils.getResult() != 0) {
                                                return;
                                            }
                                            Map<String, String> queryMap = (Map<String, String>) retrofitResultUtils.getInfo();
                                            if (queryMap == null) {
                                                return;
                                            }
                                            String querySN = queryMap.get("sn");
                                            if (querySN == null) {
                                                return;
                                            }
                                            // The "lastDeviceName is not null" condition stops an
                                            // SN from being written after the binding has been
                                            // removed in the meantime.
                                            xdshDB.execSQL("update userInfo set lastDeviceSN = ? where phone = ? and lastDeviceName is not null",
                                                    new String[]{querySN, AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Log.e(TAG, throwable.toString());
                                        }
                                    });

                        }
                    });
                    viewBle.setConnectState(true); //修改连接状态文字视图（已连接）

                    String timeStamp = "时间：" + new SimpleDateFormat("yyyyMMdd")
                            .format(new Date(System.currentTimeMillis()));
                    String deviceAddress = deviceInfo.getConnectedAddress();
                    String deviceName = deviceInfo.getConnectedName();
                    //修改已连接设备图标控件内容
                    viewBle.deviceBind("设备名称：" + deviceName,
                            "MAC地址：" + deviceAddress,
                            timeStamp);

                    // Unlike the screen path, this update leaves lastDeviceSN alone, so the SN
                    // lookup can fill it in.
                    xdshDB.execSQL("update userInfo set lastDeviceName = ?, lastDeviceType = ?, lastDeviceAddress = ? where phone = ?",
                            new String[]{deviceName, deviceName.startsWith("TH8")? "1" : "2",
                                    deviceAddress,
                                    AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                    // Waits 500 ms before initialising and leaving the screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectInitial.BLEInitial();
                            viewBle.turnToMain();
                        }
                    }, 500);
                }
            } else if(action.equals("com.spaceon.xdsh.cmd.10")){//配对密码
                Log.i(TAG, "send Pw success");
                byte[] data = intent.getByteArrayExtra("data");
                // The acknowledgement must be exactly one byte; anything else is ignored.
                if(data.length != 1){
                    return;
                }
                if(data[0] == 0x01){//成功回调
                    // Repeated acknowledgements while the box is already open are ignored, so the
                    // box is not reopened and the sender is not cancelled twice.
                    if(isPwBoxShow){
                        return;
                    }
                    Log.i(TAG, "judge PwBox Show");
                    viewBle.clearConnectLoader();//清除连接动画
                    viewBle.showConnectLoader(false);
                    viewBle.showTie(true);
                    // Stopping the sender also prevents its completion callback, so the
                    // timeout-failure path never runs once the device has answered.
                    if (disposeSendPw != null) {
                        disposeSendPw.dispose();
                        disposeSendPw = null;
                    }

                    //4. 显示配对密码输入框
                    viewBle.showPwBox(true);
                    isPwBoxShow = true;
                }
            } else if(action.equals("com.spaceon.xdsh.cmd.13")){
                // Only the length is checked; a success byte currently triggers no action.
                byte[] data = intent.getByteArrayExtra("data");
                if(data.length != 1){
                    return;
                }
                if(data[0] == 0x01){//成功回调
                    //暂时不做
                }
            } else if(action.equals(BluetoothDevice.ACTION_FOUND)){
                // Classic-discovery results are only logged; the list is filled by the LE scan
                // callback.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, bluetoothDevice.getAddress() + "   " + bluetoothDevice.getName());
            }
        }
    };
}

/*
 * Runs the setup sequence after a watch connects: four BLE steps in a fixed order (read the
 * battery, set the clock, read the serial number, and on screen devices read the display theme),
 * then a firmware lookup on the server and a "bleInitialDone" broadcast. Each step is a one-value
 * Flowable joined by flatMap, so the next step starts only after the previous one emits. A step
 * emits either when bleInitialReceiver gets the watch's reply or when its interval timer runs out
 * of tries. The timer callback and the receiver share each step's Disposable and static emitter,
 * and a null Disposable marks a step that has already ended. BLEInitial starts a run, at most one
 * at a time, and stopInitial cancels it.
 */
package com.cytatro.Share;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.Gson;
import com.cytatro.Been.Enumeration.ScreenTheme;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.McuNetVersion;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemCall;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.reactivestreams.Publisher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * define what should we do if reconnect.
 *
 */

public class ConnectInitial {

    static String TAG = "ConnectInitial";

    /**
     * True from the receiver's registration in BLEInitial until one of the unregister paths runs.
     * Both paths check and clear it under the instance lock, so unregisterReceiver is called once
     * per registration; Android throws for a receiver that is not registered.
     */
    public boolean hasBRRegisted;

    XdshApplication app;

    /**
     * disposableTotal is non-null while a run is in progress, and it is what BLEInitial and
     * stopInitial test. Each step's Disposable is non-null only while that step's timer runs.
     * Ending the step disposes it and sets it to null, which is how a late reply or tick knows to
     * do nothing.
     */
    Disposable disposableTotal , disposeReadSn , disposeSetTime , disposeGetBattery , disposeGetTheme , disposeReadPNP;
    private BluetoothGattCharacteristic gattcharSN;
    /**
     * Each emitter is captured when flatMap subscribes to that step's Flowable, after apply
     * returns. Calling onNext on it is what moves the chain to the next step.
     */
    public static FlowableEmitter emitterReadSN , emitterGetBattery , emitterSetTime , emitterReadPNP , emitterGetTheme;
    /**
     * Tick counters for each step's retry timer; each goes back to zero when its step ends, so the
     * next run counts from one again.
     */
    int repeatNumSetTime , repeatNumReadSn, repeatNumGetBattery , repeatNumGetTheme, repeatNumReadPNP;

    public static ConnectInitial initialInstance;
    BleManager bleService;
    DeviceInfo deviceInfo;
    private BluetoothGattCharacteristic pnpid;
    private BluetoothGattCharacteristic gattCharacteristic_Send;

    private ConnectInitial() {
        app = XdshApplication.getInstance();
        deviceInfo = DeviceInfo.getInstance();
        bleService = BleManager.getInstance();
    }

    /**
     * Lazily creates the single shared instance, with double-checked locking on the class.
     */
    public static ConnectInitial getInstance(){
        if(initialInstance == null){
            synchronized (ConnectInitial.class){
                if(initialInstance == null)
                    initialInstance = new ConnectInitial();
            }
        }
        return initialInstance;
    }

    public void BLEInitial(){
        // Refreshed on every call, even while a run is already going, because sendElect checks
        // this field before sending the battery request.
        gattCharacteristic_Send = deviceInfo.getBgcSend();//如果之前有，那么这里就会更新
        // Only one run at a time: a second call while disposableTotal is set returns here without
        // registering the receiver again.
        if(disposableTotal != null)
            return;
        // Registered before the chain starts, so replies to the very first requests reach the
        // receiver.
        SystemCall.registerAppReceiver(app, bleInitialReceiver, getFilter());
        hasBRRegisted = true;
        repeatNumSetTime = 0;//在此处初始化，其实会被使用到，且不会影响后续
        repeatNumGetBattery = 0;//在此处初始化，其实会被使用到，且不会影响后续
        repeatNumGetTheme = 0;
        // The source emits a single 1 and never completes, which starts the first step; the run
        // ends only when disposableTotal is disposed in the final consumer or in stopInitial.
        disposableTotal = Flowable.create(new FlowableOnSubscribe<Integer>() {
            @Override
            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                e.onNext(1);
            }
        }, BackpressureStrategy.DROP)
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())

                //get the battery level
                .flatMap(new Function<Integer, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Integer integer) throws Exception {
                        Log.i(TAG , "get energy: thread is " + Thread.currentThread().getName());
                        // The step's result Flowable emits nothing on its own; it only stores its
                        // emitter, and the timer below or the cmd.20 reply later emits through it.
                        Flowable flowable = Flowable.create(new FlowableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                                emitterGetBattery = e;
                            }
                        }, BackpressureStrategy.DROP);
                        // Retries the battery request every 500 ms after a 100 ms delay. Ticks one
                        // to five send it. On the sixth tick, at about 2.6 s with no cmd.20 reply,
                        // the step gives up and emits so the sequence still moves on.
                        disposeGetBattery = Flowable.interval(100, 500, TimeUnit.MILLISECONDS)
                                .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        Log.i(TAG , "get energy sub: thread is " + Thread.currentThread().getName());
                                        repeatNumGetBattery ++ ;
                                        // Ending requires a non-null Disposable, so a tick does
                                        // not end the step again after the receiver has already
                                        // closed it.
                                        if(repeatNumGetBattery > 5 && disposeGetBattery != null){
                                            disposeGetBattery.dispose();
                                            disposeGetBattery = null;
                                            repeatNumGetBattery = 0;
                                            emitterGetBattery.onNext(1);
                                            emitterGetBattery.onComplete();
                                        }
                                        else{
                                            sendElect();
                                        }
                                        Log.i(TAG,"get battery");
                                        Log.i("jingjing","get battery");
                                    }
                                });
                        return flowable;
                    }
                }).observeOn(Schedulers.io())

                //set the time of the watch
                .flatMap(new Function<Integer, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Integer integer) throws Exception {
                        Log.i(TAG , "set time: thread is " + Thread.currentThread().getName());
                        Flowable flowable = Flowable.create(new FlowableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                                emitterSetTime = e;
                            }
                        }, BackpressureStrategy.DROP);
                        // Sends the current-time command at once and then every second. There is
                        // no else here, so the fourth tick, at about 3 s, both sends the command
                        // and ends the step: at most four sends, unless a cmd.24 reply with value
                        // 1 ends the step sooner.
                        disposeSetTime = Flowable.interval(0, 1000, TimeUnit.MILLISECONDS)
                                .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        Log.i(TAG , "set time sub: thread is " + Thread.currentThread().getName());
                                        repeatNumSetTime ++ ;
                                        if(repeatNumSetTime > 3 && disposeSetTime != null){
                                            disposeSetTime.dispose();
                                            disposeSetTime = null;
                                            repeatNumSetTime = 0;
                                            emitterSetTime.onNext(1);
                                            emitterSetTime.onComplete();
                                        }
                                        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend() , BleManager.getInstance() , APPSendData.generateNowTimeCmd());
                                    }
                                });
                        return flowable;
                    }
                }).observeOn(Schedulers.io())

                //read SN
                .flatMap(new Function<Integer, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Integer integer) throws Exception {
                        Log.i(TAG , "read sn: thread is " + Thread.currentThread().getName());
                        Flowable flowable = Flowable.create(new FlowableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                                emitterReadSN = e;
                            }
                        }, BackpressureStrategy.DROP);
                        // Reads the serial number characteristic every second after a 600 ms
                        // delay. The fourth tick, at about 3.6 s, ends the step and still falls
                        // through to one more read; a "gotSn" broadcast ends the step sooner.
                        disposeReadSn = Flowable.interval(600, 1000, TimeUnit.MILLISECONDS)
                                .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        Log.i(TAG , "read sn sub: thread is " + Thread.currentThread().getName());
                                        repeatNumReadSn ++ ;
                                        if(repeatNumReadSn > 3 && disposeReadSn != null){
                                            disposeReadSn.dispose();
                                            disposeReadSn = null;
                                            repeatNumReadSn = 0;
                                            emitterReadSN.onNext(1);
                                            emitterReadSN.onComplete();
                                        }
                                        // The characteristic is fetched again on each tick. While
                                        // BleManager has none, the tick only logs, and the step
                                        // can still end by count.
                                        gattcharSN = bleService.getSN();
                                        if(gattcharSN == null) {
                                            Log.i(TAG , "gattcharSN is null");
                                            return ;
                                        }
                                        bleService.readCharacteristic(gattcharSN);//一直读SN
                                    }
                                });
                        return flowable;
                    }
                }).observeOn(Schedulers.io())

                //if has screen,get the theme
                .flatMap(new Function<Integer, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Integer integer) throws Exception {
                        Log.i(TAG , "get theme: thread is " + Thread.currentThread().getName());
                        Flowable flowable = Flowable.create(new FlowableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                                emitterGetTheme = e;
                                // Without a screen the step emits as soon as flatMap subscribes,
                                // so the sequence goes straight to the final consumer and no theme
                                // timer is started.
                                if(!deviceInfo.isHasScreen())
                                    e.onNext(1);
                            }
                        }, BackpressureStrategy.DROP);
                        if(deviceInfo.isHasScreen()) {
                            // Sends the theme query at once and again one second later; the third
                            // tick, at about 2 s, ends the step through endGetTheme. Holding the
                            // same lock as endGetTheme keeps the count check and the end atomic
                            // against a cmd.16 reply.
                            disposeGetTheme = Flowable.interval(0, 1, TimeUnit.SECONDS)
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long aLong) throws Exception {
                                            Log.i(TAG, "get theme sub: thread is " + Thread.currentThread().getName());
                                            synchronized (ConnectInitial.this) {
                                            repeatNumGetTheme ++ ;
                                            if (repeatNumGetTheme > 2) {
                                                endGetTheme();
                                            } else {
                                                byte[] data = new byte[]{(byte)0x55 ,(byte)0xAA ,
                                                        0x02 , (byte)0x96 , 0x00};
                                                APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend() , BleManager.getInstance() , data);
                                            }
                                            }
                                        }
                                    });
                        }
                        return flowable;
                    }
                }).observeOn(Schedulers.io())

                .subscribe(new Consumer<Integer>() {
                    // Runs once, after the last step has emitted. It queues the firmware lookup,
                    // then tears the run down: it disposes leftover step timers, unregisters the
                    // receiver and clears disposableTotal.
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The firmware lookup does network I/O, so it goes to the thread pool
                        // rather than this Rx thread. bleInitialDone follows it, so that the
                        // device version check it starts (GetSoftRevTask) has the server's one.
                        ThreadPool.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                getLatestMcu();//根据获取的手环型号搜索云端的版本号
                                app.sendBroadcast(new Intent("bleInitialDone"));
                            }
                        });

                        if(disposeSetTime != null) {
                            disposeSetTime.dispose();
                            disposeSetTime = null;
                        }
                        if(disposeGetBattery != null) {
                            disposeGetBattery.dispose();
                            disposeGetBattery = null;
                        }
                        // Under the instance lock, so this path and stopInitial cannot both
                        // unregister the receiver.
                        synchronized (ConnectInitial.this) {
                            if (hasBRRegisted) {
                                app.unregisterReceiver(bleInitialReceiver);
                                hasBRRegisted = false;
                            }
                        }
                        // Clearing disposableTotal reopens BLEInitial for the next connection.
                        if(disposableTotal != null){
                            disposableTotal.dispose();
                            disposableTotal = null;
                        }
                    }
                });
    }
    /**
     * Cancels a running sequence and unregisters the receiver. When no run is in progress it
     * returns at once.
     */
    public void stopInitial(){
        Log.i(TAG , "stop Initial");
        // disposableTotal is null when no run has started or the last run has already torn itself
        // down.
        if(disposableTotal == null)
            return;
        if(disposeSetTime != null) {
            disposeSetTime.dispose();
            disposeSetTime = null;
        }
        if(disposeGetBattery != null) {
            disposeGetBattery.dispose();
            disposeGetBattery = null;
        }
        if(disposableTotal != null){
            disposableTotal.dispose();
            disposableTotal = null;
        }
        if(disposeReadSn != null) {
            disposeReadSn.dispose();
            disposeReadSn = null;
            repeatNumReadSn = 0;
        }
        // Disposed under the lock used by endGetTheme and the theme tick, so a tick in progress
        // finishes first, and afterwards endGetTheme returns false.
        synchronized (this) {
            if(disposeGetTheme != null) {
                disposeGetTheme.dispose();
                disposeGetTheme = null;
            }
            if (hasBRRegisted) {
                app.unregisterReceiver(bleInitialReceiver);
                hasBRRegisted = false;
            }
        }
    }
    /**
     * The serial number notice plus the three replies the steps wait on: cmd.24 for the time,
     * cmd.20 for the battery and cmd.16 for the theme.
     */
    private IntentFilter getFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spaceon.xdsh.cmd.24");
        intentFilter.addAction("com.spaceon.xdsh.cmd.20");
        intentFilter.addAction("com.spaceon.xdsh.cmd.16");
        intentFilter.addAction("gotSn");
        return intentFilter;
    }

    /**
     * 1.不能在广播里做太多耗时的工作
     * 2.自定义检验crc
     *
     */
    public BroadcastReceiver bleInitialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            byte[] data = intent.getByteArrayExtra("data");
            // A missing "crc" extra counts as passed; only an explicit false drops the message.
            boolean crc = intent.getBooleanExtra("crc" , true);
            if(!crc)
                return;
            switch (action){
                case "gotSn" :
                    // A null Disposable means the step already ended, by count or by an earlier
                    // message, so a duplicate notice is ignored and the step is not ended twice.
                    if (disposeReadSn == null)
                        return;
                    disposeReadSn.dispose();
                    disposeReadSn = null;
                    repeatNumReadSn = 0;
                    emitterReadSN.onNext(1);
                    emitterReadSN.onComplete();
                    break;
                //time set
                case "com.spaceon.xdsh.cmd.24":
                    // The time reply must be exactly one byte. Only the value 1 ends the step; any
                    // other value leaves the timer resending the time.
                    if(data == null || data.length != 1){
                        return;
                    }
                    if(disposeSetTime == null)
                        return;
                    if(data[0] == 1){
                        disposeSetTime.dispose();
                        disposeSetTime = null;
                        repeatNumSetTime = 0;
                        emitterSetTime.onNext(1);
                        emitterSetTime.onComplete();
                    }
                    break;
                //battery level
                case "com.spaceon.xdsh.cmd.20":
                    // Any cmd.20 reply ends the battery step; its payload is not read here.
                    if(disposeGetBattery == null)
                        return;
                    disposeGetBattery.dispose();
                    disposeGetBattery = null;
                    repeatNumGetBattery = 0;
                    emitterGetBattery.onNext(1);
                    emitterGetBattery.onComplete();
                    break;
                //theme
                case "com.spaceon.xdsh.cmd.16":
                    // endGetTheme returns false once the timer has given up or an earlier reply
                    // has ended the step, so only the reply that ends the step sets the theme.
                    if (!endGetTheme())
                        return;
                    analysisTheme(data);
                    Log.i(TAG , "get theme is " + (data != null && data.length > 0 ? data[0] : null));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the seven-byte battery request on the characteristic DeviceInfo holds now. The null
     * check is on the copy cached by BLEInitial, not on the one passed to the send call.
     */
    private void sendElect() {
        if(bleService == null) {
            return;
        }
        if(gattCharacteristic_Send == null){
            return;
        }
        byte[] data = new byte[]{(byte)0x55 , (byte)0xAA , 0x04 , (byte)0xA0 , 0x00 , 0x00 , 0x00 };
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend() , BleManager.getInstance() , data);
        Log.i("jingjing" , "sendcommend");
    }


    /**
     * 构造获取新版本的请求参数
     *
     */
    private RequestBody getMcuRequestPara(String type, String moduleName, String version){
        // Serializes to JSON of the form {"type": type, "info": [{"moduleName": moduleName,
        // "firmwareVersion": version}]}; key order follows HashMap iteration and is not fixed.
        Map<String, Object> dataBody;
        Map<String ,String> paraMap = new HashMap<>();
        paraMap.put("moduleName" , moduleName);
        paraMap.put("firmwareVersion" , version);
        List<Map<String , String>> list = new ArrayList<>();
        list.add(paraMap);
        dataBody = new HashMap<>();
        dataBody.put("type" , type);
        dataBody.put("info" , list);
        Gson gson = new Gson();
        String jsonPost = gson.toJson(dataBody);
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8") , jsonPost);
    }

    /**
     * 获取手环对应的固件版本
     *
     */
    private void getLatestMcu() {
        // With no connected device there is no model code to query, so nothing is sent and
        // McuNetVersion keeps its earlier values.
        if(DeviceInfo.getInstance().getConnectedName() == null)
            return;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //HTTPS setting
        HTTPSCerUtils.setHostNameVerifier(builder);
        // Each phase of the call is capped at 2 seconds, which keeps the lookup short, since the
        // bleInitialDone broadcast waits for it.
        OkHttpClient client = builder
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2 , TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        // The model code is characters 2 to 4 of the connected name; for example, "AB123X" gives
        // "123", so the name needs at least five characters. The adapter from
        // RxJava2CallAdapterFactory.create() runs the request synchronously on the subscribing
        // thread, here the pool thread.
        networkService.getMcuVersion(UserInfo.getInstance().getPhone() ,
                UserInfo.getInstance().getToken() ,
                DeviceInfo.getInstance().getConnectedName().substring(2,5) , "mcu")
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @Override
                    public void accept(RetrofitResultUtils resultUtils) throws Exception {
                        // A result of 0 is the success case; other codes and a missing info map
                        // leave McuNetVersion unchanged.
                        if(resultUtils.getResult() == 0){
                            Map<String ,Object> map
                                    = (Map<String, Object>) resultUtils.getInfo();
                            if(map == null)
                                return;
                            McuNetVersion version = McuNetVersion.getInstance();
                            version.setMcuNetVersion((String) map.get("firmwareVersion"));
                            // Gson reads JSON numbers into a Map<String, Object> as Double, hence
                            // the Double cast for size.
                            version.setSize((Double)map.get("size"));
                            version.setUrl((String) map.get("downUrl"));
                            version.setDeviceName(DeviceInfo.getInstance().getConnectedName().substring(2, 5));
                            version.setUpdateLog((String) map.get("updateLog"));
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Network and parse errors are only logged, and the caller's broadcast is
                    // still sent afterwards.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.i(TAG , "get MCU version throwable");
                    }
                });
    }

    /**
     * Ends the theme step once, from the reply or the third unanswered tick, whichever comes
     * first. Returns false when the step has already ended.
     */
    private synchronized boolean endGetTheme() {
        // Null once the timer or a reply has ended the step, after stopInitial, and on devices
        // without a screen, where no timer was started.
        if (disposeGetTheme == null)
            return false;
        disposeGetTheme.dispose();
        disposeGetTheme = null;
        repeatNumGetTheme = 0;
        emitterGetTheme.onNext(1);
        emitterGetTheme.onComplete();
        return true;
    }

    /**
     *
     * 0x01 : 时间
     * 0x00 : 步数
     */
    private void analysisTheme(byte[] data){
        // Only a one-byte payload is read; any value other than 0x00 or 0x01 leaves the stored
        // theme as it was.
        if(data == null)
            return;
        if(data.length != 1)
            return;
        switch (data[0]){
            case 0x00 :
                DeviceInfo.getInstance().setTheme(ScreenTheme.STEP);
                break;
            case 0x01 :
                DeviceInfo.getInstance().setTheme(ScreenTheme.TIME);
                break;
        }
    }
}

/*
 * Turns offline ECG packets broadcast from a patch into analysis input, chart points and saved
 * files, and runs the measurement session around them. On the receiver thread, each packet's SN
 * sets the elapsed time, and its samples are expanded four-to-one by linear interpolation and fed
 * to ObroZo analysis and, when raw display is on, to the chart. The same packet is then queued on
 * SaveDataThreadPool, where the first packet opens a session (new ModelEcgSave, one-second
 * signal-quality ticker, inactivity timeout) and later packets pad SN gaps with zeros before being
 * saved. Lifecycle broadcasts gate processing, end the session on disconnect and, for a connected
 * watch in the background, disconnect it when its frames stop arriving. Shared state, such as
 * isMeasure, ecgSave and the emitters, is read and written from the receiver, the save pool and Rx
 * callbacks.
 */
package com.cytatro.CommonPresenter.Base.EcgDataDeal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.example.th802.R;
import com.cytatro.Been.Enumeration.DataTransMode;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonModel.EcgProcess.IModelDataQuality;
import com.cytatro.CommonModel.EcgProcess.IModelEcgSave;
import com.cytatro.CommonModel.EcgProcess.IModelObroZo;
import com.cytatro.CommonModel.EcgProcess.ModelAcc;
import com.cytatro.CommonModel.EcgProcess.ModelDataQuality;
import com.cytatro.CommonModel.EcgProcess.ModelEcgSave;
import com.cytatro.CommonModel.EcgProcess.ModelObroZo;
import com.cytatro.CommonView.Fragment.Main.IViewEcgMeasure;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.NotificationOperation;
import com.cytatro.Share.SaveDataThreadPool;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.DataUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.Utils.TimeUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Subscription;

/**
 * Handles offline ECG packets that arrive from a patch device as broadcasts. Samples are
 * interpolated and fed to ObroZo analysis and the chart on the receiver thread, while files are
 * written on SaveDataThreadPool.
 */
public class PreOfflineDataDeal implements OfflineMeasureProcess {
    static String TAG = PreOfflineDataDeal.class.getName();

    XdshApplication app;
    int preData;
    DeviceInfo deviceInfo;
    /**
     * Handles for the one-second signal-quality ticker and the session inactivity timeout; each is
     * disposed and nulled together with its emitter so a later session can create fresh ones.
     */
    Disposable disposableGetSQ, disposeTimeOut;
    /**
     * isMeasure is true from the first packet of a session until stopMeasure finishes;
     * isForeground decides whether notification text is posted.
     */
    boolean isMeasure, isForeground;
    /**
     * Packets are dropped while this is false; it turns true on "bleInitialDone" and false on GATT
     * disconnect and in onDestroy.
     */
    boolean dataProcessEnable;

    IViewEcgMeasure viewEcgMeasure;           //绑定的fragment，界面操作
    IModelObroZo obroZo;
    IModelEcgSave ecgSave;
    ModelAcc modelAcc;
    IModelDataQuality dataQuality;

    /**
     * Counters for the measurement tips; badWaveTime counts consecutive one-second ticks with
     * signal quality of 3 or less.
     */
    int niceRrNum, totalNiceRr;
    int badWaveTime;
    int dataType;
    /**
     * startSN is the SN of the session's first packet and sequenceNumNow the SN last accepted,
     * used to find gaps.
     */
    long startSN, sequenceNumNow;
    int CRCNum, SNErrorNum;
    /**
     * testTime is elapsed seconds: each packet recomputes it from its SN, and between packets the
     * ticker adds one per second.
     */
    int heartRate, testTime;

    //离线的
    byte[] errSn;                   //保存最近收到的原始数据，SN出错时写入日志
    /**
     * preDataOffline holds the last clamped sample and is the start point for interpolating the
     * next one, even across packets; scale multiplies every drawn value.
     */
    int preDataOffline, scale;

    /**
     * Builds the analysis model with callbacks that update the heart-rate text and chart, then
     * registers the broadcast receiver, so packets can arrive as soon as this returns.
     */
    public PreOfflineDataDeal(IViewEcgMeasure viewEcgMeasure) {
        this.viewEcgMeasure = viewEcgMeasure;
        deviceInfo = DeviceInfo.getInstance();
        preData = 0;
        preDataOffline = 0;       //离线数据处理的preData
        scale = 1;                //控制波形幅值的比例系数

        app = XdshApplication.getInstance();
        obroZo = new ModelObroZo(new ModelObroZo.ECGAnalysisCallback() {
            @Override
            public void onHeartRateReceive(Object value) {
                // Heart rate is shown only while the device is in offline transfer mode.
                if (deviceInfo.getDataTransMode() == DataTransMode.OFFLINE) {
                    heartRate = Integer.valueOf(String.valueOf(value));
                    //Heart Rate
                    if (obroZo.getSignalQuality() < 4) {
                        viewEcgMeasure.setTextHR("  ---  ");
                    } else {
                        viewEcgMeasure.setTextHR(String.format("% 4d", heartRate) + " ");
                    }
                }
            }

            @Override
            public void onSmoothDataReceive(Object data) {
                //滤波后的数据用于绘图和存储
                if (!UserSetting.getInstance().isPatchShowRawData()) {
                    // Filtered points are drawn only when raw display is off; in raw mode the
                    // receiver draws the interpolated raw points instead.
                    viewEcgMeasure.addECGDrawFiltered(scale * Float.valueOf(String.valueOf(data)));
                }

                // Counts every smoothed output so that one in four is saved; it is reset to zero
                // when a session starts.
                neureSkyOutData++;
                //每4个点存一个滤波数据
                if ((neureSkyOutData % 4 == 0) && (ecgSave != null)) {
                    // Saving runs on the pool, and ecgSave is checked again inside the task
                    // because stopMeasure may null it first.
                    SaveDataThreadPool.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            if (ecgSave != null) {
                                // The value is parsed, cut to a short, halved, and written as two
                                // big-endian bytes; for example 300.7 becomes 300, then 150.
                                ecgSave.saveFilteredEcgData(CommonUtils.short2byteBE((short) (Float.valueOf(String.valueOf(data)).shortValue() / 2)));
                            }
                        }
                    });
                }
            }

            @Override
            public void onR2RInterval(Object value) {

            }
        });
        SystemCall.registerAppReceiver(app, BleDataReceiver, getFilter());

        modelAcc = new ModelAcc();
        dataQuality = new ModelDataQuality();
    }

    /**
     * Clears the analysis state so the next offline run does not continue the previous signal.
     */
    @Override
    public void onStopOffline() {
        if(obroZo != null) {
            obroZo.resetECG();
        }
    }

    @Override
    public void onStartOffline() {
    }

    public void setScale(int s) {
        scale = s;
    }

    /**
     * Unregisters the receiver first so no new packets start work, then stops the session,
     * disposes every timer and emitter and cancels the notification before handing this object to
     * the app's reference watcher.
     */
    public void onDestroy() {
        app.unregisterReceiver(BleDataReceiver);
        Log.i(TAG, "unregisterReceiver(BleDataReceiver)");
        dataProcessEnable = false;
        if (disposableGetSQ != null) {
            disposableGetSQ.dispose();
            disposableGetSQ = null;
        }
        if (isMeasure) {
            stopMeasure();
        }
        if (disposeTimeOut != null) {
            disposeTimeOut.dispose();
            disposeTimeOut = null;
            emitTimeOut = null;
        }
        if (disposeNoData != null) {
            disposeNoData.dispose();
            disposeNoData = null;
            emitterNoData = null;
        }
        NotificationOperation.getInstance().cancel();
        XdshApplication.getRefWatcher().watch(this);
    }

    /**
     * Three command actions carry device frames; the rest report link loss, BLE readiness and app
     * foreground or background changes.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.spaceon.xdsh.cmd.17");
        filter.addAction("com.spaceon.xdsh.cmd.07");
        filter.addAction("com.spaceon.xdsh.cmd.0F");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("bleInitialDone");
        filter.addAction("appBackground");
        filter.addAction("appForeground");
        return filter;
    }

    public BroadcastReceiver BleDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                // The watch's frames reset the no-data timer that "appBackground" starts.
                case "com.spaceon.xdsh.cmd.07":
                case "com.spaceon.xdsh.cmd.0F":
                    if (emitterNoData != null) {
                        emitterNoData.onNext(1);
                    }
                    break;
                case "com.spaceon.xdsh.cmd.17":
                    // Only a patch's packets go through the offline path; the mode is set to
                    // OFFLINE even when processing is off, so the heart-rate callback keeps
                    // working.
                    if (deviceInfo.getDeviceType() != DeviceInfo.DeviceType.PATCH) {
                        return;
                    }
                    deviceInfo.setDataTransMode(DataTransMode.OFFLINE);
                    if (!dataProcessEnable) {
                        return;
                    }

                    // The whole packet, SN included, is kept in errSn so an out-of-range SN can be
                    // logged with its bytes.
                    byte[] data = intent.getByteArrayExtra("data");
                    errSn = data;
                    if (data == null) {
                        return;
                    }
                    //获取SN
                    final long sn = CommonUtils.bytes2intLE(Arrays.copyOfRange(data, 0, 4));
                    // Bytes 0 to 3 hold a little-endian SN, and elapsed seconds are SN times 0.75,
                    // rounded; SN 100 gives 75.5, which becomes 75.
                    testTime = (int) (sn * 0.75 + 0.5);
                    viewEcgMeasure.setShowTimeVisible(true);
                    // Shown as hours, minutes and seconds; for example 3725 seconds reads
                    // 01:02:05.
                    viewEcgMeasure.setTextShowTime("测量中：" + String.format("%02d", testTime / 3600) + ":" + String.format("%02d", (testTime % 3600) / 60) + ":" + String.format("%02d", testTime % 60));

                    //送入心电分析
                    final byte[] ecgData = Arrays.copyOfRange(data, 4, data.length);
                    Log.i(TAG, "receive offline data---- " + sn + "   " + Arrays.toString(ecgData));
                    // Each sample takes two bytes: the first byte plus the low two bits of the
                    // second times 256, a value from 0 to 1023, before ObroZoUtils converts it.
                    for (int i = 0; i < ecgData.length / 2; i++) {
                        //每个样点与前一样点之间线性插值为4个点
                        int s = CommonUtils.ObroZoUtils((short) ((ecgData[i * 2] & 0xff) + ((ecgData[i * 2 + 1] & 0x03) * 256)));
                        // The converted value is clamped to the short range before it is used as
                        // analysis input.
                        if (s > 32767) {
                            s = 32767;
                        }
                        if (s < -32768) {
                            s = -32768;
                        }

                        // Three points between the previous and current sample, then the sample
                        // itself; with previous 10 and current 30 the step is 5, giving 15, 20, 25
                        // and 30. Integer division truncates, so from 0 to 7 the points are 1, 2,
                        // 3 and 7.
                        obroZo.requestECGAnalysis(preDataOffline + (s - preDataOffline) / 4 * 1, 200);
                        obroZo.requestECGAnalysis(preDataOffline + (s - preDataOffline) / 4 * 2, 200);
                        obroZo.requestECGAnalysis(preDataOffline + (s - preDataOffline) / 4 * 3, 200);
                        obroZo.requestECGAnalysis(s, 200);

                        if (UserSetting.getInstance().isPatchShowRawData()) {
                            viewEcgMeasure.addECGDrawOriginal(scale * (preDataOffline + (s - preDataOffline) / 4 * 1));
                            viewEcgMeasure.addECGDrawOriginal(scale * (preDataOffline + (s - preDataOffline) / 4 * 2));
                            viewEcgMeasure.addECGDrawOriginal(scale * (preDataOffline + (s - preDataOffline) / 4 * 3));
                            viewEcgMeasure.addECGDrawOriginal(scale * s);
                        }
                        // Must come after the four points, because they are computed from the old
                        // value.
                        preDataOffline = s;
                    }

                    //存储数据
                    SaveDataThreadPool.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            // The unconverted sample bytes and the SN go to the save pool, where
                            // session start, gap padding and file writes happen off the receiver
                            // thread.
                            disposeData(action, sn, ecgData, true);
                        }
                    });
                    break;
                // Link loss ends the session, stops both timers and blocks further packets until
                // "bleInitialDone" arrives again.
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    if (isMeasure) {
                        stopMeasure();
                    }
                    if (disposableGetSQ != null) {
                        disposableGetSQ.dispose();
                        disposableGetSQ = null;
                    }
                    if (disposeTimeOut != null) {
                        disposeTimeOut.dispose();
                        disposeTimeOut = null;
                        emitTimeOut = null;
                    }
                    dataProcessEnable = false;
                    if (deviceInfo.getDataTransMode() == DataTransMode.OFFLINE) {
                        viewEcgMeasure.stopMeasure();
                    }
                    break;
                case "bleInitialDone":
                    Log.i(TAG, "BLE_INITIAL_DONE");
                    dataProcessEnable = true;
                    break;
                // Back in the foreground: the notification is removed and the no-data watchdog is
                // dropped, so the watch is no longer disconnected for silence.
                case "appForeground": {
                    isForeground = true;
                    NotificationOperation.getInstance().cancel();

                    // cancel no data operation
                    if (disposeNoData != null) {
                        disposeNoData.dispose();
                        disposeNoData = null;
                        emitterNoData = null;
                        Log.i(TAG, "destroy disposeNoData");
                    }
                    break;
                }
                // Going to the background arms a watchdog, only for a connected watch, that the
                // watch's command frames keep resetting.
                case "appBackground":
                    isForeground = false;

                    // create no data operation
                    if (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH &&
                            deviceInfo.getConnectState() == DeviceInfo.BLEConnectState.CONNECTED) {
                        Log.i(TAG, "create disposeNoData");
                        // The emitter is captured on subscribe so the receiver can push a tick for
                        // each frame; a gap longer than TimeInterval.TIMEOUT_PERIOD seconds raises
                        // a timeout error.
                        disposeNoData = Flowable.create(new FlowableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                                emitterNoData = e;
                            }
                        }, BackpressureStrategy.DROP)
                                .timeout(TimeInterval.TIMEOUT_PERIOD, TimeUnit.SECONDS)
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        Log.i(TAG, "disposeNoData get data");
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // On timeout the BLE link is dropped and the watchdog is
                                        // torn down, so it fires once.
                                        BleManager.getInstance().disconnect();

                                        if (disposeNoData != null) {
                                            disposeNoData.dispose();
                                            disposeNoData = null;
                                            emitterNoData = null;
                                            Log.i(TAG, "destroy disposeNoData");
                                        }
                                    }
                                });
                    }
                    break;
            }
        }
    };
    /**
     * Count of smoothed outputs from the analysis callback; its value modulo 4 picks which ones
     * are saved.
     */
    int neureSkyOutData;

    /**
     * Watchdog for a silent watch while in the background; the emitter is null whenever the
     * watchdog is not armed.
     */
    Disposable disposeNoData;
    FlowableEmitter emitterNoData;

    //流程：数据进行处理
    private void disposeData(final String action, long sn, byte[] data, boolean isOffline) {
        // The isOffline flag is not read; every packet goes through the same normal path.
        normalEcgProcess(action, sn, data);
    }

    private void normalEcgProcess(String action, long sn, byte[] data) {
        // A patch's bytes are first rewritten by OfflineObroZoUtils, and everything below works on
        // that result.
        if (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.PATCH) {
            data = CommonUtils.OfflineObroZoUtils(data, 0, 0);
        }

        // The first packet after a stop opens the session; gap checks run only from the second
        // packet on.
        if (isMeasure == false) {
            startMeasure(action, sn);
            Log.d(TAG, "startMeasure()!");
        } else {
            // For example, last SN 10 and new SN 13 give a delta of 2, so two packets of zeros are
            // written.
            if (sn != sequenceNumNow + 1) {
                long deltaSN = sn - sequenceNumNow - 1;
                // A gap larger than getStopInterval() times getSF() divided by 60 is treated as a
                // bad SN: it is logged and the packet is dropped without updating sequenceNumNow.
                if (deltaSN > deviceInfo.getStopInterval() * deviceInfo.getSF() / 60) {
                    ecgSave.saveLogData("!!!!!!!!!!get wrong sn" + Arrays.toString(errSn));
                    return;
                }

                // A repeated or earlier SN gives a negative delta, which lowers this count and
                // pads nothing.
                SNErrorNum += deltaSN;
                String error = "#SN_Error " + (sequenceNumNow - startSN) + " " + (sn - startSN) + " " + deltaSN;
                if (ecgSave != null) {
                    ecgSave.saveLogData(error);
                }
                for (int i = 0; i < deltaSN; i++) {
                    //add 0 on raw ecg file
                    for (int j = 0; j < deviceInfo.getNumPerPackage(); j++) {
                        // Per missing packet: getNumPerPackage() zero bytes in the raw file, then
                        // getNumPerPackage()/8*5/2 zeros in the filtered and downsample files, so
                        // 40 gives 12, and one 0x00 quality byte.
                        if (ecgSave != null) {
                            ecgSave.saveEcgData((byte) 0x00);
                        }
                    }
                    //add 0 on filtered ecg file
                    for (int j = 0; j < deviceInfo.getNumPerPackage() / 8 * 5/2; j++) {
                        if (ecgSave != null) {
                            ecgSave.saveFilteredEcgData((byte) 0x00);
                            ecgSave.saveDownSampleEcgData((byte) 0x00);
                        }
                    }
                    if (ecgSave != null) {
                        ecgSave.saveSqData((byte) 0x00);
                    }
                }
                // The running gap total shown on screen.
                viewEcgMeasure.setTextSNError("SN: " + SNErrorNum);
            }
        }

        // The SN is recorded before any saving, so the next packet's gap check is measured from
        // here.
        sequenceNumNow = sn;
        //save raw data
        byte[] rawBigEndian = CommonUtils.bytesLE2BE(data);
        // Raw bytes are stored big-endian and each accepted packet writes a 0x01 quality byte, in
        // step with the 0x00 bytes written for padded packets.
        if (ecgSave != null) {
            ecgSave.saveEcgOffLineData(rawBigEndian);
            ecgSave.saveSqData((byte) 0x01);
        }

        short[] dataShort = CommonUtils.bytes2shortsLE(data);

        // When the sample count is even, every short is written to the downsample file as two
        // big-endian bytes.
        if (dataShort.length % 2 == 0) {
            short[] dataShort2 = dataShort.clone();
            // 存_downsample数据
            for (int i = 0; i < dataShort2.length; i++) {
                ecgSave.saveDownSampleEcgData(CommonUtils.short2byteBE(dataShort2[i]));
            }
        }

        // Acceleration values taken from the same samples feed ModelAcc, whose mean drives the
        // "don't move" tips.
        short[] acc = CommonUtils.getTotalchangeAccelerate(CommonUtils.getResourceAccelerate(CommonUtils.bytes2shortsLE(data)));
        modelAcc.addAccS(acc);

        // Each processed packet resets the session timeout; the field is copied to a local because
        // the timeout's error path may null it at the same time.
        FlowableEmitter timeOutEmitter = emitTimeOut;
        if (timeOutEmitter != null) {
            timeOutEmitter.onNext(1);
        }
    }

    /**
     * Set once the session's Flowable is subscribed and nulled when it is disposed; a tick from
     * here restarts the inactivity timer.
     */
    FlowableEmitter emitTimeOut;

    //流程：开始测量，启动超时定时器、定时获取信号质量
    private void startMeasure(final String action, final long sn) {
        // Without subscribeOn this subscribes on the calling save-pool thread, so doOnSubscribe
        // (initialParameter, which creates ecgSave and sets isMeasure) runs first and this body
        // then sets emitTimeOut, all before normalEcgProcess continues.
        disposeTimeOut = Flowable.create(new FlowableOnSubscribe<Integer>() {
            @Override
            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                // Quality and acceleration history and the tip counters start from zero for each
                // session.
                dataQuality.initial();
                modelAcc.initial();
                niceRrNum = 0;
                totalNiceRr = 0;
                // Ticks every second on the main thread to sample signal quality, refresh the tips
                // and advance testTime.
                disposableGetSQ = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {

                                // Ticks do nothing while no device name is set, so testTime stops
                                // counting.
                                if (DeviceInfo.getInstance().getConnectedName() == null) {
                                    return;
                                }

                                int signalQuality;
                                //SQ

                                if (obroZo != null) {
                                    signalQuality = obroZo.getSignalQuality();
                                    dataQuality.addDQ(signalQuality);
                                    viewEcgMeasure.setTextSQ("信号质量： " + signalQuality);

                                    updateMeasureTip(signalQuality);
                                }
                                testTime++;

                                //通知栏更新
                                if (!isForeground && (DeviceInfo.getInstance().getConnectedName().startsWith("TH9"))) {
                                    // In the background and for a specific connected-name prefix,
                                    // the notification shows elapsed time, heart rate and battery;
                                    // a zero rate or voltage shows "--".
                                    NotificationOperation.getInstance().update("持续为您测量： " + TimeUtils.toUniformFormat(testTime),
                                            "心率：" + (heartRate == 0? "--" : heartRate) + "    " + "电池电量：" + (deviceInfo.getVoltage() == 0 ? "--" : (int)DataUtils.voltage2Power(deviceInfo.getVoltage()) + "%"));
                                    Log.i(TAG, "updateMeasureNotify");
                                }
                            }
                        });
                // Only set after the ticker is running, so ticks from normalEcgProcess never reach
                // a half-built session.
                emitTimeOut = e;
            }
        }, BackpressureStrategy.DROP)
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(Subscription subscription) throws Exception {
                        // The SN is cast to int for startSN.
                        initialParameter(action, (int) sn);

                        deviceInfo.setPortUsedMode(DeviceInfo.PortUsedMode.REAL_TIME_ECG);
                        obroZo.resetECG();
                        neureSkyOutData = 0;
                        initialView();

                        //通知栏更新
                        if (!isForeground && (DeviceInfo.getInstance().getPreConnectName().startsWith("TH9"))) {
                            NotificationOperation.getInstance().update("开始测量", "心电守护持续为您服务！");
                        }
                    }
                })
                .timeout(deviceInfo.getStopInterval(), TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    // No packet for getStopInterval() seconds, counting from subscription, raises
                    // a timeout that lands here on an io thread, ending the session and disposing
                    // both timers.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (isMeasure) {
                            stopMeasure();
                        }
                        if (disposableGetSQ != null) {
                            disposableGetSQ.dispose();
                            disposableGetSQ = null;
                        }
                        if (disposeTimeOut != null) {
                            disposeTimeOut.dispose();
                            disposeTimeOut = null;
                            emitTimeOut = null;
                        }
                    }
                });
    }

    /**
     * Updates the tip box once per second; it returns early for negative quality and for any
     * device other than a watch.
     */
    private void updateMeasureTip(int signalQuality) {
        if (signalQuality < 0) {
            return;
        }

        if (deviceInfo.getDeviceType() != DeviceInfo.DeviceType.WATCH) {
            return;
        }

        // Quality above 3 resets the bad-wave run and picks praise by niceRrNum: 60 or more, 30 or
        // more, 10 or more, or 2 or more; below 2 the tip is hidden.
        if (signalQuality > 3) {
            badWaveTime = 0;
            if (niceRrNum >= 60) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr + "\n" + "您是心电图超人，请继续保持！");
                viewEcgMeasure.showRlMeasureTip(true);
            } else if (niceRrNum >= 30) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr + "\n" + "您是心电图达人，请继续保持！");
                viewEcgMeasure.showRlMeasureTip(true);
            } else if (niceRrNum >= 10) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr + "\n" + "非常不错，请继续保持！");
                viewEcgMeasure.showRlMeasureTip(true);
            } else if (niceRrNum >= 2) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr);
                viewEcgMeasure.showRlMeasureTip(true);
            } else {
                viewEcgMeasure.showRlMeasureTip(false);
            }
        } else {
            // Poor quality clears niceRrNum and lengthens the bad run; for example, 12 poor
            // seconds in a row with mean acceleration 5 show the moisten-skin hint with the
            // little-cry icon.
            niceRrNum = 0;
            badWaveTime++;
            if (badWaveTime >= 30) {
                if (modelAcc.getCurrentMeanAcc() > 10) {
                    viewEcgMeasure.setTvMeasureTipText("波形还是没改进呢，请注意测量方法。\n" + "亲测量中不要乱动哦！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newcrying);
                } else {
                    viewEcgMeasure.setTvMeasureTipText("波形还是没改进呢，请注意测量方法。\n" + "可尝试湿润皮肤后再测量！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newcrying);
                }
            } else if (badWaveTime >= 10) {
                if (modelAcc.getCurrentMeanAcc() > 10) {
                    viewEcgMeasure.setTvMeasureTipText("波形有点杂乱，请注意测量方法。\n" + "亲测量中不要乱动哦！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newlittlecry);
                } else {
                    viewEcgMeasure.setTvMeasureTipText("波形有点杂乱，请注意测量方法。\n" + "可尝试湿润皮肤后再测量！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newlittlecry);
                }
            } else if (modelAcc.getCurrentMeanAcc() > 10) {
                // Under 10 poor seconds, a tip appears only when mean acceleration is over 10.
                viewEcgMeasure.setTvMeasureTipText("亲测量中不要乱动哦！");
                viewEcgMeasure.showRlMeasureTip(true);
                viewEcgMeasure.setResIvSmile(R.drawable.dontmove);
            } else {
                viewEcgMeasure.showRlMeasureTip(false);
            }
        }
    }

    /**
     * Resets per-session counters, marks the session active and opens a new ModelEcgSave, named by
     * the current time and dataType, at the device's sample rate.
     */
    private void initialParameter(String action, int sn) {
        CRCNum = 0;
        SNErrorNum = 0;
        testTime = 0;
        preData = 0;
        isMeasure = true;
        // Passed to ModelEcgSave as the string "23".
        dataType = 23;
        startSN = sn;
        ecgSave = new ModelEcgSave(System.currentTimeMillis(), dataType + "", DeviceInfo.getInstance().getSF());
    }

    /**
     * testTime is still 0 here, so the clock reads 00:00:00 and every counter label shows 0.
     */
    public void initialView() {
        viewEcgMeasure.startMeasure();
        viewEcgMeasure.setTextShowTime("测量中：" + String.format("%02d", testTime / 3600) + ":" + String.format("%02d", (testTime % 3600) / 60) + ":" + String.format("%02d", testTime % 60));
        viewEcgMeasure.setShowTimeVisible(true);
        viewEcgMeasure.setTextRInterval("RR间期： " + 0);
        viewEcgMeasure.setTextSQ("信号质量： " + 0);
        viewEcgMeasure.setTextCRC("CRC： " + 0);
        viewEcgMeasure.setTextSNError("SN: " + 0);
    }

    //流程：结束测量，
    private void stopMeasure() {
        // Teardown runs as a pool task rather than inline, and isMeasure is cleared only after
        // ecgSave is stopped, destroyed and nulled.
        SaveDataThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (!isForeground && (DeviceInfo.getInstance().getPreConnectName().startsWith("TH9"))) {
                    NotificationOperation.getInstance().update("结束测量", "心电守护持续为您服务！");
                }

                // Clearing heartRate makes the background notification show "--".
                heartRate = 0;
                viewEcgMeasure.setShowTimeVisible(false);
                deviceInfo.setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
                badWaveTime = 0;
                totalNiceRr = 0;
                niceRrNum = 0;
                viewEcgMeasure.stopMeasure();
                viewEcgMeasure.setTextHR("  ---  ");
                viewEcgMeasure.showRlMeasureTip(false);
                if (ecgSave != null) {
                    ecgSave.stopSave();
                    ecgSave.destroy();
                    ecgSave = null;
                }
                // A later packet sees false here and opens a new session with a new file.
                isMeasure = false;
            }
        });
    }
}

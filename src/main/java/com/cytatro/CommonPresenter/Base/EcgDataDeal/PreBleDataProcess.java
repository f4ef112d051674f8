/*
 * Turns ECG frames that arrive as Bluetooth broadcasts into a live measurement. Each frame's
 * sequence number and CRC flag are checked, its samples are saved as raw, downsampled and filtered
 * data, fed to the waveform analyser and drawn, and heart rate, RR interval and signal quality go
 * to the measurement view. The broadcast receiver hands each frame to the save thread pool, where
 * disposeData and normalEcgProcess run, and the first good frame while idle calls startMeasure.
 * startMeasure builds a Flowable whose subscription opens the save target, whose body starts a
 * once-a-second tick, and whose timeout ends the measurement when frames stop. Disconnect, that
 * timeout and destroy share the same teardown, and a separate watchdog disconnects a connected
 * watch that sends no data while the app is in the background.
 */
package com.cytatro.CommonPresenter.Base.EcgDataDeal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.th802.R;
import com.cytatro.Been.Enumeration.DataTransMode;
import com.cytatro.Been.Enumeration.MeasureState;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonModel.EcgProcess.IModelAcc;
import com.cytatro.CommonModel.EcgProcess.IModelDataQuality;
import com.cytatro.CommonModel.EcgProcess.IModelEcgSave;
import com.cytatro.CommonModel.EcgProcess.IModelObroZo;
import com.cytatro.CommonModel.EcgProcess.ModelAcc;
import com.cytatro.CommonModel.EcgProcess.ModelDataQuality;
import com.cytatro.CommonModel.EcgProcess.ModelEcgSave;
import com.cytatro.CommonModel.EcgProcess.ModelObroZo;
import com.cytatro.CommonView.Fragment.Main.IViewEcgMeasure;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.NetWork.RealTimeDiagnoseObserver;
import com.cytatro.Share.NetWork.SmackChat;
import com.cytatro.Share.NotificationOperation;
import com.cytatro.Share.SaveDataThreadPool;
import com.cytatro.Share.ThreadPool;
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
 * Also observes real-time diagnosis results, which it shows in the tip area of the same view.
 */
public class PreBleDataProcess implements IPreBleDataProcess, RealTimeDiagnoseObserver  {

    final static String TAG = "PreBleDataProcess";

    /**
     * Total number of missing packets filled with zeros since the measurement started, shown as
     * the SN counter.
     */
    int SNErrorNum;
    /**
     * Number of frames rejected for a CRC mismatch while measuring; reset at each measurement
     * start.
     */
    int CRCNum;

    /**
     * Sequence number of the frame that started the measurement; gap log entries are written
     * relative to it.
     */
    long startSN;

    // 记录测量时间
    int testTime;
    // 当前测量类型
    int dataType;
    // 当前样本序列号
    long sequenceNumNow;
    // 接收到标准心电数据,相邻前面一组的数据
    int preData;
    // 连续获得标准数据的次数
    int neureSkyOutData;
    // 心率
    int heartRate;
    /**
     * Good RR intervals since the last second with poor signal quality; any such second resets it,
     * and it selects the praise tier in updateMeasureTip.
     */
    int niceRrNum;
    /**
     * Good RR intervals over the whole measurement, shown in the tips; an interval counts only
     * when the current quality is above 3.
     */
    int totalNiceRr;
    /**
     * Consecutive seconds with quality of 3 or less; 10 and 30 are the thresholds for the stronger
     * warnings.
     */
    int badWaveTime;
    // 波形显示的缩放倍数
    int scale = 1;

    // 是否测量的标记位
    boolean isMeasure;
    // 数据质量的评估
    IModelDataQuality dataQuality;
    // 活动的评估
    IModelAcc modelAcc;
    // 标准心电数据的处理
    IModelObroZo obroZo;
    // 数据处理的使能
    boolean dataProcessEnable;
    // 测量行为服务开启的id
    int mainItemId;
    int subItemId;

    // 可以用以存储采样数据
    IModelEcgSave ecgSave;
    // 可以获取实时信号质量的Flowable
    Disposable disposableGetSQ;
    // 无数据时断开连接的订阅对象
    Disposable disposeNoData;
    // 测量数据接收的超时Flowable
    FlowableEmitter emitTimeOut;
    /**
     * Subscription of the measurement timeout chain; it is non-null while a measurement runs, and
     * each teardown clears emitTimeOut along with it.
     */
    Disposable disposeTimeOut;
    // 无数据时断开连接的计时复位
    FlowableEmitter emitterNoData;
    // 最近收到的数据帧
    byte[] errSn;

    // 是否处在app前台（前台不需要通知栏提示）
    boolean isForeground;

    // 数据
    DeviceInfo deviceInfo; 	//设备信息
    XdshApplication app;
    SQLiteDatabase xdshDB;
    // View
    final IViewEcgMeasure viewEcgMeasure;

    /**
     * Wires the analyser callbacks, creates the quality and motion models and registers the
     * broadcast receiver last, so frames arrive only after the models exist; processing still
     * waits for a bleInitialDone broadcast.
     */
    public PreBleDataProcess(IViewEcgMeasure iViewEcgMeasure) {
        viewEcgMeasure = iViewEcgMeasure;

        app = XdshApplication.getInstance(); 	// 初始化application对象
        xdshDB = app.getDB(); 		// 初始化数据库对象
        deviceInfo = DeviceInfo.getInstance(); //设备信息

        obroZo = new ModelObroZo(new ModelObroZo.ECGAnalysisCallback() {
            @Override
            public void onSmoothDataReceive(final Object data) {
                // Counts every smoothed sample, but only every fourth one is saved, so the
                // filtered file holds a quarter of the analyser's output rate.
                neureSkyOutData++;
                if (neureSkyOutData % 4 == 0) {
                    if (ecgSave != null) {
                        SaveDataThreadPool.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                if (ecgSave != null) {
                                    // The value is parsed from its string form, narrowed to short
                                    // and then halved, so 1000.0 is stored as 500 in big-endian
                                    // order; ecgSave is checked again because stopMeasure can null
                                    // it before this queued task runs.
                                    ecgSave.saveFilteredEcgData(CommonUtils.short2byteBE((short) (Float.valueOf(String.valueOf(data)).shortValue() / 2)));
                                }
                            }
                        });
                    }
                }
                // The filtered trace is drawn only when the setting for the connected device type
                // asks for it instead of raw display; raw drawing happens in normalEcgProcess.
                if (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH && !UserSetting.getInstance().isWatchShowRawData()
                    || deviceInfo.getDeviceType() == DeviceInfo.DeviceType.PATCH && !UserSetting.getInstance().isPatchShowRawData()) {
                    viewEcgMeasure.addECGDrawFiltered(scale*Float.valueOf(String.valueOf(data)));
                }
            }
            @Override
            public void onHeartRateReceive(Object value) {
            	// Heart rate is updated only while the quality model reports the normal state; in
            	// the stopped state the dashes are shown and heartRate keeps its last value.
            	if (dataQuality.getState() == MeasureState.STATE_NORMAL) {
                    heartRate = Integer.valueOf(String.valueOf(value));		//Heart Rate
                    // The space flag pads the number to four characters, so 72 becomes "  72"
                    // followed by a trailing space.
                    viewEcgMeasure.setTextHR(String.format("% 4d",heartRate) + " ");
            	} else if (dataQuality.getState() == MeasureState.STATE_STOP){
            		viewEcgMeasure.setTextHR("  ---  ");
            	}
            }
            @Override
            public void onR2RInterval(Object value) {
                viewEcgMeasure.setTextRInterval("RR间期：" + value);
                // An RR interval counts toward the tips only when the current quality score is
                // above 3.
                if (dataQuality.getCurrentDQ() > 3) {
                    totalNiceRr++;
                    niceRrNum++;
                }
            }
        });
        dataQuality = new ModelDataQuality();
        modelAcc = new ModelAcc();

        /**实时诊断网络连接*/
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Registering as an observer routes real-time diagnosis results to onReceive
                // below; this runs as a task on the general thread pool.
                SmackChat.getInstance().addObserver(PreBleDataProcess.this);
            }
        });

        //注册activity广播
        dataProcessEnable = false;
        mainItemId = -1;
        subItemId = -1;

        // The receiver handles the actions listed in getFilter and is registered on the
        // application object, so destroy has to unregister it.
        SystemCall.registerAppReceiver(app, BLEDataReceiver, getFilter());
    }

    /**
     * Called from the timeout chain's subscription hook at each measurement start. It clears the
     * counters, sets isMeasure, picks the data type and sample rate from the action and device
     * type, and opens a new save target. The upload size is evaluated left to right with integer
     * division: with a segment value of 10 on a watch, 10*1024=10240, /5=2048, *8=16384, and a 512
     * factor gives 8192. Any other action leaves the rate unchanged and sets dataType to -1.
     */
    private void initialParameter(String action, int sn) {

        CRCNum = 0;
        SNErrorNum = 0;
        testTime = 0;
        preData = 0;
        isMeasure = true;

        switch (action) {
            case "com.spaceon.xdsh.cmd.07":
                dataType = 7;
                if(deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH) {
                    // The 07 action on a watch runs at 512 Hz and needs no upsampling; a patch
                    // runs at 256 Hz and gets midpoints inserted in normalEcgProcess.
                    deviceInfo.setSF(512);
                    deviceInfo.setUploadNum(TimeInterval.ECG_SEGMENT * 1024 / 5 * 8);
                } else if(deviceInfo.getDeviceType() == DeviceInfo.DeviceType.PATCH) {
                    deviceInfo.setSF(256);
                    deviceInfo.setUploadNum(TimeInterval.ECG_SEGMENT * 512 / 5 * 8);
                }
                break;
            case "com.spaceon.xdsh.cmd.0F":
                // The 0F action uses 256 Hz whatever the device type.
                dataType = 15;
                deviceInfo.setSF(256);
                deviceInfo.setUploadNum(TimeInterval.ECG_SEGMENT * 512 / 5 * 8);
                break;
            default:
                dataType = -1;
                break;
        }

        // The save target created next gets the sample rate set just above for this measurement.
        startSN = sn;
        // 创建文件夹
        ecgSave = new ModelEcgSave(System.currentTimeMillis(), String.valueOf(dataType), DeviceInfo.getInstance().getSF());
        Log.i("FINDBUG", "创建文件夹");
    }

    public void setScale(int scale) {
		this.scale = scale;
	}

    /**
     * Resets the view to a zero clock and zero counters; testTime is already 0 here, so the clock
     * reads 00:00:00.
     */
    public void initialView() {
        viewEcgMeasure.startMeasure();
        viewEcgMeasure.setTextShowTime("测量中：" + String.format("%02d", testTime / 3600) + ":" + String.format("%02d", testTime % 3600 / 60) + ":" + String.format("%02d", testTime % 60));
        viewEcgMeasure.setShowTimeVisible(true);
        viewEcgMeasure.setTextRInterval("RR间期： " + 0);
        viewEcgMeasure.setTextSQ("信号质量： " + 0);
        viewEcgMeasure.setTextCRC("CRC： " + 0);
        viewEcgMeasure.setTextSNError("SN: " + 0);
    }

    /**
     * 数据处理，显示数字信息与绘制波形信息
     */
    private void disposeData(String action, long serialNumberNow, byte[] ecgData, boolean isMatchCRC) {
        // A bad CRC is counted and logged only while measuring; outside a measurement the frame is
        // dropped, so only a CRC-valid frame can start one.
        if (!isMatchCRC && isMeasure) {
            if (ecgSave != null) {
                ecgSave.saveLogData("#CRC");
            }
            CRCNum++;
            viewEcgMeasure.setTextCRC("CRC： " + CRCNum);
        } else {
            if (isMatchCRC) {
                normalEcgProcess(action, serialNumberNow, ecgData);
            }
        }
    }

    private void normalEcgProcess(String action, long serialNumberNow, byte[] ecgData) {
        // Patch payloads pass through ObroZoUtils first, so raw saving, display and motion all use
        // the transformed bytes.
        if(deviceInfo.getDeviceType() == DeviceInfo.DeviceType.PATCH) {
            ecgData = CommonUtils.ObroZoUtils(ecgData, 0, 0);
        }

        // 判断是否应该开始测量ECG
        if (!isMeasure) {
            // The first CRC-valid frame while idle starts a measurement; it skips the gap check
            // and becomes the baseline for sequenceNumNow.
            startMeasure(action, serialNumberNow);
            Log.d(TAG, "startMeasure()!");
        } else {
            // SN差错
            if (serialNumberNow != sequenceNumNow + 1) {
                // delta is the number of missing packets: a frame numbered 105 after 100 gives 4.
                // A repeated or older number gives zero or less, and the fill loop then writes
                // nothing.
                long delta = serialNumberNow - sequenceNumNow - 1;
                // A jump of more than stopInterval*SF/60 packets is logged with the last raw frame
                // and the frame is dropped without updating sequenceNumNow, so the next frame is
                // compared with the old number; with stopInterval 60 at 256 Hz the limit is 256.
                if (delta > DeviceInfo.getInstance().getStopInterval() * deviceInfo.getSF() / 60) {
                    ecgSave.saveLogData("!!!!!!!!!!get wrong sn" + Arrays.toString(errSn));
                    return;
                }

                SNErrorNum += delta;

                // 这里要返回sn错误的个数差
                String errorInfo = "#SN_Error " + (sequenceNumNow - startSN) + " " + (serialNumberNow - startSN) + " " + delta;
                // The entry holds the previous and current numbers relative to startSN plus the
                // gap: with startSN 1, 100 followed by 105 logs "#SN_Error 99 104 4".
                if (ecgSave != null) {
                    ecgSave.saveLogData(errorInfo);
                }
                // 错误之间的新序列范围补零
                for (int i = 0; i < delta; i++){
                    // Each missing packet is filled so file positions stay aligned in time:
                    // numPerPackage zero bytes of raw data, numPerPackage/8*5/2 zero bytes each of
                    // filtered and downsampled data, and one zero quality marker; with 40 bytes
                    // per packet that is 40/8=5, *5=25, /2=12.
                    for(int j = 0; j < deviceInfo.getNumPerPackage(); j++) {
                        if (ecgSave != null) {
                            ecgSave.saveEcgData((byte) 0);
                        }
                    }
                    for(int j = 0; j < deviceInfo.getNumPerPackage() / 8 * 5 / 2; j++){
                        if (ecgSave != null) {
                            ecgSave.saveFilteredEcgData((byte) 0);
                            ecgSave.saveDownSampleEcgData((byte) 0);
                        }
                    }
                    if (ecgSave != null) {
                        ecgSave.saveSqData((byte) 0);
                    }
                }
                viewEcgMeasure.setTextSNError("SN: " + SNErrorNum);
            }
        }
        // Set for every frame that gets here, the start frame included, so the next gap check
        // measures from it.
        sequenceNumNow = serialNumberNow;

        /*转换为大端格式*/
        byte[] beData = CommonUtils.bytesLE2BE(ecgData);

        /*存原始数据*/
        if(ecgSave != null){
            // Each accepted frame writes its big-endian payload and a quality marker of 1, where
            // filled gaps write 0.
            ecgSave.saveEcgData(beData);
            ecgSave.saveSqData((byte) 1);
        }
        /*存降采样数据*/
        short[] delta = CommonUtils.getECGFromMixData(CommonUtils.bytes2shortsLE(ecgData));
        // The downsampled file keeps samples 0, 2, 4 and so on, and only when the frame has an
        // even sample count; an odd count skips the downsampled write for that frame.
        if (delta.length % 2 == 0){
            short[] downSampleData = delta.clone();
            for(int x = 0; x < downSampleData.length; x++){
                if(ecgSave != null && x % 2 == 0){
                    ecgSave.saveDownSampleEcgData(CommonUtils.short2byteBE(downSampleData[x]));
                }
            }
        }

        // 数据的逐个显示
        for (int delta_i : delta) {
            // These checks run per sample, so a disconnect mid-frame stops analysis and drawing at
            // once; returning also skips the motion update and the timeout reset for this frame.
            if (deviceInfo == null)return;
            else if (deviceInfo.getDeviceType() == null) return;
            // 断开连接后停止处理
            if (!dataProcessEnable) return;
            int showEcg = 0;
            switch (deviceInfo.getDeviceType()) {
                case WATCH:
                    showEcg = delta_i;
                    break;
                case PATCH:
                    // Patch samples are doubled before analysis and drawing.
                    showEcg = 2 * delta_i;
                    break;
                default:
                    showEcg = delta_i;
                    break;
            }
            // 直接根据采样率设置
            if (deviceInfo.getSF() == 256) {
                // 插入相邻两点的均值，补足到512采样率
                obroZo.requestECGAnalysis((preData + showEcg) / 2, 200);
                // Each 256 Hz sample goes to the analyser after its midpoint with the previous
                // sample, giving 512 points a second: with preData 100 and sample 200 it receives
                // 150, then 200. preData starts at 0 in each measurement, so the first midpoint is
                // half the first sample.
                obroZo.requestECGAnalysis(showEcg, 200);
                if ((deviceInfo.getDeviceType() == DeviceInfo.DeviceType.PATCH && UserSetting.getInstance().isPatchShowRawData())
                    || (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH && UserSetting.getInstance().isWatchShowRawData())) {
                    // Raw points are drawn with the same midpoint insertion and scaled by the view
                    // zoom; scale multiplies the sum before the halving.
                    viewEcgMeasure.addECGDrawOriginal(scale * (preData + showEcg) / 2);
                    viewEcgMeasure.addECGDrawOriginal(scale * showEcg);
                }
                preData = showEcg;
            } else if (deviceInfo.getSF() == 512) {
                // At 512 Hz samples go straight to the analyser, and raw drawing is enabled here
                // only for a watch.
                obroZo.requestECGAnalysis(showEcg, 200);
                if (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH && UserSetting.getInstance().isWatchShowRawData()) {
                    viewEcgMeasure.addECGDrawOriginal(scale * showEcg);
                }
            }
        }

        // 加速度处理
        short[] resource = CommonUtils.getResourceAccelerate(CommonUtils.bytes2shortsLE(ecgData));
        // Motion values come from the same frame, and their total change feeds the motion model
        // whose mean selects the "don't move" tips.
        short[] AccS = CommonUtils.getTotalchangeAccelerate(resource);
        modelAcc.addAccS(AccS);

        // 复位测量超时
        FlowableEmitter timeOutEmitter = emitTimeOut;
        if (timeOutEmitter != null) {
            timeOutEmitter.onNext(1);
        }
    }


    /**
     * 开始测量
     *
     */
    private void startMeasure(String action, long snNow) {
        // Subscribing first runs doOnSubscribe, which opens the save target and sets isMeasure,
        // and then the create body, which starts the one-second tick and publishes the emitter.
        // timeout raises an error after stopInterval seconds with no item; the error consumer then
        // stops the measurement and disposes the tick and this chain.
        disposeTimeOut = Flowable.create(new FlowableOnSubscribe<Integer>() {
            @Override
            public void subscribe(FlowableEmitter<Integer> integerFlowableEmitter) throws Exception {
                // Quality and motion models and the RR counters are reset per measurement, before
                // the first tick.
                dataQuality.initial();
                modelAcc.initial();

                niceRrNum = 0;
                totalNiceRr = 0;

                // 每秒更新信号质量与测量时间
                disposableGetSQ = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {

                        // observerOn主线程容易发生函数回调状态错乱，从而需要在accept内继续判断是否连接正常
                        if (DeviceInfo.getInstance().getConnectedName() == null) {
                            // A tick that arrives after a disconnect finds no connected name and
                            // skips the whole update, the clock included.
                            return;
                        }

                        // 每秒计算
                        if(obroZo != null) {
                            // Quality is sampled once per tick, added to the quality model, shown,
                            // and passed to the tip logic, which ignores negative values.
                            int deltaDQ = obroZo.getSignalQuality();
                            // 返回的deltaDQ出现过负数
                            dataQuality.addDQ(deltaDQ);
                            viewEcgMeasure.setTextSQ("信号质量： " + deltaDQ);
                            updateMeasureTip(deltaDQ);
                        }
                        // testTime is incremented before formatting, so the first tick shows
                        // 00:00:01 and 3725 seconds shows 01:02:05.
                        viewEcgMeasure.setTextShowTime("测量中：" + String.format("%02d", ++testTime / 3600) + ":" + String.format("%02d", testTime % 3600 / 60) + ":" + String.format("%02d", testTime % 60));

                        // 更新notification
                        if (!isForeground && DeviceInfo.getInstance().getConnectedName().startsWith("TH9")) {
                            // Notifications update only in the background and for connected names
                            // starting with TH9; a heart rate of 0 and a voltage of 0 both show as
                            // "--".
                            NotificationOperation.getInstance().update("持续为您测量： " + TimeUtils.toUniformFormat(testTime), "心率：" + (heartRate == 0 ? "--" : heartRate) + "    电池电量：" + (deviceInfo.getVoltage() != 0 ? (int) DataUtils.voltage2Power(deviceInfo.getVoltage()) + "%" : "--"));
                            Log.i(TAG, "updateMeasureNotify");
                        }
                    }
                });

                // The emitter is published only after the tick is running; until then the null
                // check in normalEcgProcess skips the timeout reset.
                emitTimeOut = integerFlowableEmitter;
            }
        }, BackpressureStrategy.DROP).doOnSubscribe(new Consumer<Subscription>() {
            @Override
            public void accept(Subscription subscription) throws Exception {
                // The long sequence number is cast to int here, and initialParameter stores it
                // back into startSN.
                initialParameter(action, (int) snNow);

                deviceInfo.setPortUsedMode(DeviceInfo.PortUsedMode.REAL_TIME_ECG);
                // The analyser and the smoothed-sample counter restart, so the every-fourth save
                // cycle begins again.
                obroZo.resetECG();
                neureSkyOutData = 0;

                initialView();

                // 设置notification
                if (!isForeground && DeviceInfo.getInstance().getPreConnectName().startsWith("TH9")) {
                    NotificationOperation.getInstance().update("开始测量", "心电守护持续为您服务！");
                }
            }
        }).timeout(deviceInfo.getStopInterval(), TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
            // Items and the timeout error are observed on an io thread; the value consumer does
            // nothing, since the stream exists only for its timeout.
            @Override
            public void accept(Integer integer) throws Exception{

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

                // Same teardown as on disconnect: stop only if still measuring, then dispose the
                // tick and the chain and clear the emitter so later frames don't emit into it.
                if (isMeasure) {
                    stopMeasure();
                }
                if (disposableGetSQ != null){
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
     * Runs once per tick on the main thread and only for watches. Quality above 3 resets the
     * bad-second run and picks a praise tier by niceRrNum (60, 30, 10 or 2 and up), or hides the
     * tip. Quality of 3 or less clears niceRrNum, advances badWaveTime and picks a message by the
     * 30 and 10 second thresholds, using the movement wording when mean motion is above 10.
     */
    private void updateMeasureTip(int deltaDQ) {
        // Negative quality leaves the counters and the tip as they are.
        if (deltaDQ < 0) return;
        if (deviceInfo.getDeviceType() != DeviceInfo.DeviceType.WATCH) return;
        if (deltaDQ > 3) {
            badWaveTime = 0;
            if (niceRrNum >= 60) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr + "\n您是心电图超人，请继续保持！");
                viewEcgMeasure.showRlMeasureTip(true);
            } else if (niceRrNum >= 30) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr + "\n您是心电图达人，请继续保持！");
                viewEcgMeasure.showRlMeasureTip(true);
            } else if (niceRrNum >= 10) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr + "\n非常不错，请继续保持！");
                viewEcgMeasure.showRlMeasureTip(true);
            } else if (niceRrNum >= 2) {
                viewEcgMeasure.setResIvSmile(R.drawable.newsmile);
                viewEcgMeasure.setTvMeasureTipText("已监测到的心跳数量：" + totalNiceRr);
                viewEcgMeasure.showRlMeasureTip(true);
            } else {
                viewEcgMeasure.showRlMeasureTip(false);
            }
        } else {
            badWaveTime++;
            niceRrNum = 0;
            if (badWaveTime >= 30) {
                if (modelAcc.getCurrentMeanAcc() > 10) {
                    viewEcgMeasure.setTvMeasureTipText("波形还是没改进呢，请注意测量方法。\n亲测量中不要乱动哦！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newcrying);
                } else {
                    viewEcgMeasure.setTvMeasureTipText("波形还是没改进呢，请注意测量方法。\n可尝试湿润皮肤后再测量！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newcrying);
                }
            } else if (badWaveTime >= 10) {
                if (modelAcc.getCurrentMeanAcc() > 10) {
                    viewEcgMeasure.setTvMeasureTipText("波形有点杂乱，请注意测量方法。\n亲测量中不要乱动哦！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newlittlecry);
                } else {
                    viewEcgMeasure.setTvMeasureTipText("波形有点杂乱，请注意测量方法。\n可尝试湿润皮肤后再测量！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.newlittlecry);
                }
            } else {
                // During the first 9 bad seconds a tip appears only for motion; otherwise the tip
                // is hidden.
                if (modelAcc.getCurrentMeanAcc() > 10) {
                    viewEcgMeasure.setTvMeasureTipText("亲测量中不要乱动哦！");
                    viewEcgMeasure.showRlMeasureTip(true);
                    viewEcgMeasure.setResIvSmile(R.drawable.dontmove);
                } else {
                    viewEcgMeasure.showRlMeasureTip(false);
                }
            }
        }
    }

    /**
     * Runs as a task on the save thread pool, so it queues behind pending frame tasks, and
     * isMeasure turns false only when it runs. It frees the data port, clears heart rate and tip
     * counters, resets the view, and closes and releases the save target.
     */
    private void stopMeasure() {
        SaveDataThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // 更新notification
                if (!isForeground && DeviceInfo.getInstance().getPreConnectName().startsWith("TH9")) {
                    NotificationOperation.getInstance().update("结束测量", "心电守护持续为您服务！");
                }

                heartRate = 0;

                viewEcgMeasure.setShowTimeVisible(false);
                // 清除数据采集口的使用
                deviceInfo.setPortUsedMode(DeviceInfo.PortUsedMode.FREE);

                badWaveTime = 0;
                totalNiceRr = 0;
                niceRrNum = 0;

                viewEcgMeasure.stopMeasure();
                viewEcgMeasure.setTextHR("  ---  ");

                viewEcgMeasure.showRlMeasureTip(false);

                // After the field is nulled, queued tasks that check ecgSave for null skip their
                // writes.
                if (ecgSave != null) {
                    ecgSave.stopSave();
                    ecgSave.destroy();
                    ecgSave = null;
                }
                // Cleared last, so the next CRC-valid frame starts a new measurement with a new
                // save target.
                isMeasure = false;
        }});
    }


    // 蓝牙数据及应用前后台状态的广播接收
    public BroadcastReceiver BLEDataReceiver = new BroadcastReceiver() {
        // Frame processing is queued to the save thread pool instead of running here; only
        // parsing, the RSSI label and the watchdog reset happen in this method.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "bleInitialDone":
                    Log.i(TAG, "BLE_INITIAL_DONE");
                    // Processing stays disabled until the link reports that initialization is
                    // complete.
                    dataProcessEnable = true;
                    break;
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    // On disconnect a running measurement is stopped, its tick and timeout chain
                    // disposed, and processing disabled; in offline mode the view is also told to
                    // stop.
                    if (isMeasure) {
                        stopMeasure();
                    }
                    if (disposableGetSQ != null){
                        disposableGetSQ.dispose();
                        disposableGetSQ = null;
                    }
                    if (disposeTimeOut != null) {
                        disposeTimeOut.dispose();
                        disposeTimeOut = null;
                        emitTimeOut = null;
                    }
                    // 关掉处理开关
                    dataProcessEnable = false;

                    // 离线传输模式下停止测量界面
                    if (deviceInfo.getDataTransMode() == DataTransMode.OFFLINE) {
                        viewEcgMeasure.stopMeasure();
                    }
                    break;
                // 测量数据接收
                case "com.spaceon.xdsh.cmd.07":
                case "com.spaceon.xdsh.cmd.0F":
                    // 数据传送模式设置
                    deviceInfo.setDataTransMode(DataTransMode.ONLINE);

                    // The transfer mode above switches to online for every frame, even when
                    // processing is disabled.
                    try {
                        if (!dataProcessEnable) return;

                        int rssi = intent.getIntExtra("rssi", 0);
                        final byte[] data = intent.getByteArrayExtra("data");
                        // Kept as the most recent raw frame so that an oversized sequence jump can
                        // be logged with it.
                        errSn = data;
                        // A frame without a crc extra counts as valid.
                        final boolean isMatchCRC = intent.getBooleanExtra("crc", true);

                        // The first four bytes are the little-endian sequence number, and the rest
                        // of the frame is the ECG payload.
                        final long serialNumberNow = CommonUtils.bytes2intLE(Arrays.copyOfRange(data, 0, 4));

                        final byte[] ecgData = Arrays.copyOfRange(data, 4, data.length);

                        viewEcgMeasure.setTextRssi("RSSI:" + rssi);
                        SaveDataThreadPool.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                disposeData(action, serialNumberNow, ecgData, isMatchCRC);
                            }
                        });

                        // 复位无数据断开连接的计时
                        if (emitterNoData != null) {
                            // Every frame that passes the enable check restarts the background
                            // no-data watchdog, if one is running.
                            emitterNoData.onNext(1);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;

                case "appBackground":
                    isForeground = false;
                    // 手环连接时启动无数据断开计时
                    if (DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.WATCH && DeviceInfo.getInstance().getConnectState() == DeviceInfo.BLEConnectState.CONNECTED) {
                        // The watchdog exists only for a connected watch in the background; after
                        // TIMEOUT_PERIOD seconds with no frame it disconnects through BleManager
                        // and disposes itself.
                        Log.i(TAG, "create disposeNoData");
                        // 启动无数据时断开连接的Flowable
                        disposeNoData = Flowable.create(new FlowableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(FlowableEmitter<Integer> flowableEmitter) throws Exception {
                                emitterNoData = flowableEmitter;
                            }
                        }, BackpressureStrategy.DROP).timeout(TimeInterval.TIMEOUT_PERIOD, TimeUnit.SECONDS).subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                Log.i(TAG, "disposeNoData get data");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // 断开连接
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
                case "appForeground":
                    // Back in the foreground the notification is removed and the watchdog
                    // cancelled, since notifications are posted only in the background.
                    isForeground = true;
                    NotificationOperation.getInstance().cancel();
                    if (disposeNoData != null) {
                        disposeNoData.dispose();
                        disposeNoData = null;
                        emitterNoData = null;
                        Log.i(TAG, "destroy disposeNoData");
                    }
                    break;
            }
        }
    };


    /**
     * The six actions here match the cases handled in BLEDataReceiver.
     */
    private IntentFilter getFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spaceon.xdsh.cmd.0F");
        intentFilter.addAction("com.spaceon.xdsh.cmd.07");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("bleInitialDone");
        intentFilter.addAction("appBackground");
        intentFilter.addAction("appForeground");
        return intentFilter;
    }

    /**
     * Shows a real-time diagnosis result in the tip area as formatted time, text and danger level,
     * with the little-cry icon; later quality ticks on a watch can replace it.
     */
    @Override
    public void onReceive(long time, int flag, String obj) {
        // 实时诊断结果回调
        viewEcgMeasure.setTvMeasureTipText(CommonUtils.timeLong2Str(time, ".", ":") + "\n" + obj+ "  危险等级：" + flag);
        viewEcgMeasure.showRlMeasureTip(true);
        viewEcgMeasure.setResIvSmile(R.drawable.newlittlecry);
    }

    /**
     * Unregisters the receiver first so no new frames are queued, then disables processing,
     * disposes the tick, queues stopMeasure if measuring, disposes the timeout chain and the
     * watchdog, and cancels the notification. stopMeasure is queued, so its view updates run after
     * this method returns.
     */
    @Override
    public void destroy() {

        SmackChat.getInstance().deleteObserver(this);

        app.unregisterReceiver(BLEDataReceiver);
        dataProcessEnable = false;
        if (disposableGetSQ != null){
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
        // 注意这里必须有一个取消通知
        NotificationOperation.getInstance().cancel();
    }
}

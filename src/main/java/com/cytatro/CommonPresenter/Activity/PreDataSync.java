/*
 * Runs a Bluetooth data sync with a connected watch or patch and stores the step, motion and ECG
 * records it uploads. onBtSync checks the preconditions, sends a request frame, marks the port
 * MIXTURE and starts a 10-second inactivity timeout. The broadcast receiver then gets each packet
 * by action, checks its CRC flag and sequence number, acknowledges it and routes it through
 * disposeData to the step/motion parser or the ECG parser. Step/motion data goes into the
 * STEP_MOTION table, and ECG data is streamed into a ModelEcgSave object. A cmd.7F broadcast ends
 * the sync normally, while a disconnect, timeout, back press or destroy ends it abnormally; both
 * paths reset all state and restore the UI.
 */
package com.cytatro.CommonPresenter.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.SyncEcgItem;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonModel.EcgProcess.IModelEcgSave;
import com.cytatro.CommonModel.EcgProcess.ModelEcgSave;
import com.cytatro.CommonView.Interface.IViewDataSync;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.CommonUtilsForSyn;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PreDataSync implements IPreDataSync {

    static String TAG = PreDataSync.class.getSimpleName();
    IViewDataSync viewDataSync;
    XdshApplication app;

    SQLiteDatabase xdshDB;
    /**
     * Set by any packet that disposeData recognises; on cmd.7F it decides whether to tell the user
     * there was nothing to upload.
     */
    boolean haveDataReceived;

    /**
     * Starts true and is set false when an ECG header is parsed; only paramInitial sets it back,
     * so it stays false across later ECGs until the whole sync ends.
     */
    boolean syncDone;   //一轮完整的后数据同步完成标志

    boolean syncOneEcgDone; //单条心电完成同步标志

    String startDate;
    String startClock;
    String endClock;
    long startTimeLong;
    long endTimeLong;
    /**
     * Payload length taken from the ECG header, minus the 256 header bytes.
     */
    int ecgDataLen;     //单位：byte

    int gotEcgLen;       //单位：byte

    /**
     * Buffers header bytes across packets until more than 239 have arrived.
     */
    ArrayList<Byte> ecgHeadFile;
    IModelEcgSave modelEcgSave;

    boolean ecgHeadGot; //单条心电头文件接收完成标志

    /**
     * Sequence number of the last accepted packet, set to -1 on every reset.
     */
    long snPrior;
    /**
     * Last percent shown for the current ECG, so the UI is only updated when the value rises.
     */
    int currPercent;

    int mixtureGotNum;  //已接收的包个数
    int mixtureTotalNum;  //设备发送的总包个数
    List<Integer> stepList;
    List<Integer> motionList;
    String stepMotionTime;

    //标识是否已收到头包且当前大组尚未接收完
    boolean mixHeadAllGot;
    boolean mixHeadDayGot;

    BluetoothAdapter btAdapter;
    DeviceInfo deviceInfo;
    /**
     * Emitter captured when the timeout Flowable is subscribed; each incoming packet pushes a
     * value through it, which restarts the 10-second timeout.
     */
    FlowableEmitter eGetData;
    Disposable disposeGetData;

    /**
     * cycleTimes and nextTimes count whole 5120-byte ECG blocks so the code can spot the packet
     * that crosses into a new block; flagFilterSave marks packets whose filtered output is saved.
     */
    int cycleTimes = 0;
    int nextTimes = 0;
    boolean flagFilterSave=false;


    public PreDataSync(IViewDataSync viewDataSync) {

        this.viewDataSync = viewDataSync;

        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        deviceInfo = DeviceInfo.getInstance();

        ecgHeadFile = new ArrayList<>();
        stepList = new ArrayList<>();
        motionList = new ArrayList<>();

        // Must run after the lists are created, because paramInitial clears them.
        paramInitial();

        final BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();

        //注册数据更新广播
        SystemCall.registerAppReceiver(app, brDataSynchronization, getFilter());
    }

    /**
     * 初始化重要参数
     */
    private void paramInitial() {
        // Resets the whole sync state, including the per-ECG state, and empties the step and
        // motion buffers.
        haveDataReceived = false;
        syncDone = true;
        snPrior = -1;
        paramOneEcgInitial();
        stepMotionTime = null;

        mixHeadAllGot = false;
        mixHeadDayGot = false;
        mixtureGotNum = 0;
        mixtureTotalNum = 0;
        stepList.clear();
        motionList.clear();
    }

    /**
     * 初始化单条心电相关参数
     */
    private void paramOneEcgInitial() {
        // syncOneEcgDone set to true means no single ECG is being received.
        ecgHeadGot = false;
        syncOneEcgDone = true;
        startClock = null;
        startDate = null;
        endClock = null;
        startTimeLong = 0;
        endTimeLong = 0;

        ecgDataLen = 0;
        gotEcgLen = 0;
        currPercent = 0;

        ecgHeadFile.clear();
    }



    /**
     * Connection broadcasts only show toasts, except a disconnect, which ends the sync abnormally;
     * cmd.7F marks the end of the upload; any other action is treated as a data packet.
     */
    BroadcastReceiver brDataSynchronization = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] data;
            long sn;
            boolean crc;
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                viewDataSync.showToast("已连接蓝牙!");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                viewDataSync.showToast("蓝牙已断开!");
                abnormalEnd();
            } else if (action.equals("com.spaceon.xdsh.cmd.7F")) {
                if (!haveDataReceived) {
                    viewDataSync.showToast("当前无数据需上传");
                }
                normalEnd();
            } else {
                // Fed before any validation, so even short or bad packets keep the timeout from
                // firing.
                if (eGetData != null) {
                    eGetData.onNext(1);
                }
                data = intent.getByteArrayExtra("data");
                if (data == null || data.length < 4) {
                    return;
                }
                crc = intent.getBooleanExtra("crc", true);
                // The first four bytes are the sequence number; only the rest is passed on as
                // payload.
                sn = CommonUtils.bytes2intLE(Arrays.copyOfRange(data, 0, 4));
                data = Arrays.copyOfRange(data, 4, data.length);

                // If the sender reports a CRC failure, the app replies with status 0x01 and drops
                // the packet; a missing crc extra counts as passed.
                if (!crc) {
                    APPSendData.Status(deviceInfo.getBgcSend(), BleManager.getInstance(), (byte) 0x01);
                    return;
                }
                // A repeat of the last accepted sequence number is dropped without any reply.
                if (sn == snPrior) {
                    return;
                }

                // The payload is processed before the sequence number is recorded and status 0x00
                // is sent back.
                disposeData(action, data);
                snPrior = sn;
                APPSendData.Status(deviceInfo.getBgcSend(), BleManager.getInstance(), (byte) 0x00);

            }
        }
    };

    private void disposeData(String action, byte[] data) {
        // cmd.05 carries step/motion data, cmd.08 carries ECG with chNum 0x08, and cmd.04 carries
        // ECG with chNum 0x04; any other action leaves dataType at -1 and nothing is done.
        int dataType = -1;
        switch (action) {
            case "com.spaceon.xdsh.cmd.04":
                dataType = 2;
                break;
            case "com.spaceon.xdsh.cmd.05":
                dataType = 0;
                break;
            case "com.spaceon.xdsh.cmd.08":
                dataType = 1;
                break;
            default:
                break;
        }

        switch (dataType) {
            case 0: {
                haveDataReceived = true;
                stepMotionPrecess(data);
                break;
            }
            case 1:
                haveDataReceived = true;
                ecgDataProcess(data, 0x08);
                break;
            case 2:
                haveDataReceived = true;
                ecgDataProcess(data, 0x04);
            default:
                break;
        }
    }

    /**
     * 发送同步指令，请求设备上传数据，并开始超时监听
     */
    @Override
    public void onBtSync() {

        // Requires an enabled adapter, a connected device and a FREE port; otherwise the user gets
        // a toast and nothing is sent.
        if (!btAdapter.isEnabled()) {
            viewDataSync.showToast("蓝牙未打开！");
            return;
        }
        if (deviceInfo.getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
            viewDataSync.showToast("没有与手表连接！请先连接手表");
            return;
        }

        //当前设备存在动态模式.不允许数据传输
        if (deviceInfo.getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
            viewDataSync.showToast("请先退出实时测量状态！");
            return;
        }


        byte[] data = {0x55, (byte) 0xAA, 0x02, (byte) 0x88,0x00};
        APPSendData.APPSendDataToWatch(deviceInfo.getBgcSend(), BleManager.getInstance(), data);

        // MIXTURE marks the port as busy during the sync; normalEnd puts it back to FREE.
        deviceInfo.setPortUsedMode(DeviceInfo.PortUsedMode.MIXTURE);
        viewDataSync.setSyncButtonClickable(false);

        // With the default scheduler, timeout fires if no value arrives within 10 seconds,
        // including the wait for the first packet; the error handler shows a toast and ends
        // abnormally.
        disposeGetData = Flowable.create(new FlowableOnSubscribe<Integer>() {
            @Override
            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                eGetData = e;
            }
        }, BackpressureStrategy.DROP)
                .timeout(10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        viewDataSync.showToast("数据传输中断！");
                        abnormalEnd();
                    }
                });
    }

    @Override
    public void onBtBack() {
        abnormalEnd();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver first so no packet arrives during the abnormal cleanup.
        app.unregisterReceiver(brDataSynchronization);
        abnormalEnd();
    }

    //步数运动解析
    private void stepMotionPrecess(byte[] data) {
        Log.i("FINDBUG", Arrays.toString(data));
        // An empty payload closes one day's group: it updates the percent, for example 3 of 6
        // groups gives 50, and then writes 24 hourly rows.
        if (data == null || data.length == 0) {
            mixHeadDayGot = false;

            mixtureGotNum++;
            if (mixtureTotalNum > 0) {
                int percent = mixtureGotNum * 100/ mixtureTotalNum;
                viewDataSync.setSyncPercent(percent);
            }
            // For each hour, any existing row for that date and hour is deleted, so a re-sync
            // replaces rows instead of duplicating them.
            for (int i = 1; i <= 24; i++) {
                Cursor cursor = xdshDB.rawQuery("select * from STEP_MOTION " +
                        "where date = ? and clockNum = ?", new String[]{stepMotionTime, "" + i});
                if (cursor.getCount() > 0)
                    xdshDB.execSQL("delete from STEP_MOTION " +
                            "where date = ? and clockNum = ?", new String[]{stepMotionTime, "" + i});
                int step = 0;
                int motion = 0;
                // Hour i sums sample indices (i-1)*10 to i*10-1, so hour 2 sums indices 10 to 19;
                // indices past the end of a list add nothing.
                for (int j = (i - 1) * 10; j < i * 10; j++) //将每十个点合成一点
                {
                    if (j < stepList.size())
                        step += stepList.get(j);
                    if (j < motionList.size())
                        motion += motionList.get(j);
                }
                // The device-type column is "1" for a watch and "2" otherwise, stored with the
                // user's phone, the device address and the serial number.
                xdshDB.execSQL("insert into STEP_MOTION " +
                                "values(null,?,?,?,?,?,?,?,?,?,?)",
                        new String[]{null, UserInfo.getInstance().getPhone(), stepMotionTime
                                , "" + i, "" + step, "" + motion, "N", deviceInfo.getDeviceType() ==
                                DeviceInfo.DeviceType.WATCH ? "1" : "2",
                                deviceInfo.getConnectedAddress(), deviceInfo.getSerialNum()});

                cursor.close();
            }

            // Once every announced group has arrived, date and data packets are ignored until a
            // new head packet comes.
            if (mixtureGotNum == mixtureTotalNum) {
                mixHeadAllGot = false;
            }
            return;
        }

        switch (data[0]) {
            case 0x00:  //头包
                if (data.length < 2)
                    break;
                // The second byte gives how many day groups will follow.
                mixtureTotalNum = data[1];
                mixHeadAllGot = true;
                viewDataSync.showSyncButton(false);
                viewDataSync.showSyncPercent(true);
                viewDataSync.showEcgName(true);
                viewDataSync.setSyncPercent(0);
                viewDataSync.setGettingName("计步信息同步");
                break;
            case 0x01:  //日期包
                // A date packet needs a prior head packet and at least 13 bytes: three 4-byte
                // fields for year, month and day. It also clears the buffers for the new day.
                if (!mixHeadAllGot || data.length < 13)
                    break;
                stepList.clear();
                motionList.clear();

                String year = CommonUtils.byte2Year(Arrays.copyOfRange(data, 1, 5));
                String month = CommonUtils.byte2Month(Arrays.copyOfRange(data, 5, 9));
                String day = CommonUtils.byte2Day(Arrays.copyOfRange(data, 9, 13));
                stepMotionTime = year + "-" + month + "-" + day;
                mixHeadDayGot = true;
                break;
            case 0x02:  //数据包
                if (!mixHeadAllGot)
                    break;
                // Skips the type byte and one more byte, then reads 2-byte little-endian words
                // that alternate between motion (even index) and step (odd index); an odd trailing
                // byte is ignored.
                data = Arrays.copyOfRange(data, 2, data.length);
                for (int i = 0; i < data.length / 2; i++) {
                    if (i % 2 == 0)
                        motionList.add(CommonUtils._2byte2intLE(data[i * 2], data[i * 2 + 1]));
                    else
                        stepList.add(CommonUtils._2byte2intLE(data[i * 2], data[i * 2 + 1]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 解析处理心电同步数据
     *
     * @param data 接收到的数据
     * @param chNum 通道数
     */
    private void ecgDataProcess(byte[] data, int chNum) {
        int countPercent;      //百分比计数
        if (!ecgHeadGot) {
            for(int i = 0;i<data.length;i++) {
                ecgHeadFile.add(data[i]);
            }
            // When the header is ready it is copied into a fixed 256-byte array, so bytes past 256
            // are dropped and missing bytes read as zero.
            if (ecgHeadFile.size() > 239) {
                data = new byte[256];
                for (int i = 0; i < ecgHeadFile.size() && i < data.length; i++) {
                    data[i] = ecgHeadFile.get(i);
                }
                // Reads the total length from bytes 12–15, little-endian. For example, 00 04 00 00
                // gives 1024, which leaves 768 payload bytes.
                ecgDataLen = ((data[12] & 0xff) | ((data[13] & 0xff) << 8) | ((data[14] & 0xff) << 16) | ((data[15] & 0xff) << 24));
                ecgDataLen = ecgDataLen - 256;
                startDate = CommonUtils.byte2Year(Arrays.copyOfRange(data, 32, 36))
                        + "-" + CommonUtils.byte2Month(Arrays.copyOfRange(data, 36, 40))
                        + "-" + CommonUtils.byte2Day(Arrays.copyOfRange(data, 40, 44));
                // Hour, minute and second come from bytes 44, 48 and 52 (end time: 88, 92, 96) and
                // are padded to two digits, so 9 becomes "09" and 10 stays "10"; the end time uses
                // the start date.
                startClock = (data[44] > 9 ? data[44] : "0" + data[44]) + "-" + (data[48] > 9 ? data[48] : "0" + data[48]) + "-" + (data[52] > 9 ? data[52] : "0" + data[52]);
                startTimeLong = CommonUtils.timeStr2Long(startDate + " " + startClock, "-", "-");
                endClock = (data[88] > 9 ? data[88] : "0" + data[88]) + "-" + (data[92] > 9 ? data[92] : "0" + data[92]) + "-" + (data[96] > 9 ? data[96] : "0" + data[96]);
                endTimeLong = CommonUtils.timeStr2Long(startDate + " " + endClock, "-", "-");

                viewDataSync.showSyncButton(false);
                viewDataSync.showSyncPercent(true);
                viewDataSync.showEcgName(true);
                viewDataSync.setSyncPercent(0);
                viewDataSync.setGettingName("心电: " + startDate + "  " + startClock);

                syncDone = false;   //开启新一条心电接收
                //根据设备类型和通道数设置采样率与上传数量
                if(deviceInfo.getDeviceType() == DeviceInfo.DeviceType.WATCH&& chNum==0x08) {
                    deviceInfo.setSF(512);
                    deviceInfo.setUploadNum(196608);
                }else{
                    deviceInfo.setSF(256);
                    deviceInfo.setUploadNum(98304);
                }
                // A new storage object is opened for each ECG, keyed by its start time, channel
                // count and sampling rate.
                modelEcgSave = new ModelEcgSave(startTimeLong, 
                        chNum + "", DeviceInfo.getInstance().getSF());

                syncOneEcgDone = false;     //开启新一条单个心电接收
                ecgHeadFile.clear();
                ecgHeadGot = true;
            }
        } else {
            // An empty payload after the header closes this ECG: it notifies listeners, lists the
            // record, resets the per-ECG state and releases storage, leaving syncDone false.
            if (data == null || data.length == 0) {
                Intent intent = new Intent("ecgUpdate");
                app.sendBroadcast(intent);

                viewDataSync.addEcgItem(new SyncEcgItem(R.drawable.icon_ecg, "心电",
                        startDate + "    " + startClock + " - " + endClock));
                paramOneEcgInitial();
                if (modelEcgSave != null) {
                    modelEcgSave.stopSave();
                    modelEcgSave.destroy();
                    modelEcgSave = null;
                }

                return;
            }

            //贴片设备数据需进行NeuroSky解析
            if (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.PATCH){
                data = CommonUtils.ObroZoUtils(data,0,0);
            }
            // The count uses the length after the patch conversion, so it is compared with the
            // header length in those units.
            gotEcgLen += data.length;

            byte[] dataBE = CommonUtils.bytesLE2BE(data);
            if(dataBE!=null && modelEcgSave!=null) {
                modelEcgSave.saveEcgData(dataBE);
                //保存信号品质标志
                modelEcgSave.saveSqData((byte) 1);
                // The flag is set when this packet moves the count into a new 5120-byte block
                // while more than 1536 bytes remain. For example, going from 5000 to 5200 bytes
                // gives cycleTimes 1, which is more than 0.
                cycleTimes = gotEcgLen/5120;
                if(cycleTimes>nextTimes&&(ecgDataLen-gotEcgLen)>1536){
                    flagFilterSave = true;
                }else{
                    flagFilterSave = false;
                }
                nextTimes = cycleTimes;
                //最后一包数据也进行滤波保存
                if(ecgDataLen-gotEcgLen==0){
                    flagFilterSave = true;
                }
                // synUtils gets every packet together with the flag; only flagged output is saved.
                byte []cleanEcgData =  CommonUtilsForSyn.synUtils(data,flagFilterSave);
                //保留滤波开始后的数据
                if(flagFilterSave&&cleanEcgData!=null){
                    modelEcgSave.saveFilteredEcgData(cleanEcgData);
                }
            }

            // Multiplies in long so gotEcgLen*100 cannot overflow an int; for example, 384 of 768
            // bytes gives 50.
            if (ecgDataLen > 0 && (countPercent = (int) ((long) gotEcgLen * 100 / ecgDataLen)) - currPercent > 0) {
                currPercent = countPercent;
                viewDataSync.setSyncPercent(currPercent);
            }
        }
    }

    /**
     * 异常导致同步结束(异常结束)
     */
    private void abnormalEnd() {
        // Breaks off storage only while a sync and a single ECG are both in progress, then runs
        // the normal cleanup.
        if (!syncDone && !syncOneEcgDone) {
            clearECGInfo();
        }
        normalEnd();
    }

    private void normalEnd() {

        // Disposing first stops a pending timeout from triggering a second cleanup.
        if (disposeGetData != null) {
            disposeGetData.dispose();
            disposeGetData = null;
        }

        //如果当前为混合模式，则恢复为空闲模式
        if (deviceInfo.getPortUsedMode() == DeviceInfo.PortUsedMode.MIXTURE) {
            deviceInfo.setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
        }

        // Resets all flags before the UI is restored, so a new sync starts from a clean state.
        paramInitial();
        viewDataSync.showSyncPercent(false);
        viewDataSync.showEcgName(false);
        viewDataSync.showSyncButton(true);
        viewDataSync.setSyncButtonClickable(true);
    }

    /**
     * 中断当前心电的接收并释放存储对象
     */
    private void clearECGInfo() {
        // Repeats the caller's guards, so it does nothing unless an ECG is mid-transfer.
        if (syncDone)
            return;
        if (syncOneEcgDone)
            return;

        modelEcgSave.transBreak();

        modelEcgSave.destroy();
        modelEcgSave = null;
    }

    // 添加广播动作
    private IntentFilter getFilter() {
        // These are exactly the actions the receiver's branches handle.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.spaceon.xdsh.cmd.04");
        intentFilter.addAction("com.spaceon.xdsh.cmd.05");
        intentFilter.addAction("com.spaceon.xdsh.cmd.08");
        intentFilter.addAction("com.spaceon.xdsh.cmd.7F");
        return intentFilter;
    }
}

/*
 * Downloads historical step and motion data from the connected watch over BLE and stores it as
 * hourly rows in STEP_MOTION. onCreate must run first so the application and database are set.
 * requestHistoryStep then resets the transfer state, sends the request frame, registers the
 * receiver and marks the port as used for STEP_MOTION. Each cmd.05 packet is checked, acknowledged
 * and passed to dealWithStep_Motion. That method walks a total header, then for each group a date
 * header, content packets and an empty terminator that triggers the database write. Progress goes
 * out on RxBus as StepUpdateReturn events, and cmd.7F or a GATT disconnect ends the session
 * through clearScene.
 */
package com.cytatro.CommonModel.Step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.RxBus;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelStepHistory implements IModelStepHistory{

    /**
     * Per-group sample buffers. They are cleared at each group header and read at the group
     * terminator.
     */
    private List<Integer> stepList = new ArrayList<>();
    private List<Integer> motionList = new ArrayList<>();

    String stepMotionTime;
    /**
     * Sequence number of the last accepted packet. It is reset to -1 per request, so the first
     * packet always counts as new.
     */
    private Long frontSN;
    XdshApplication app;
    SQLiteDatabase xdshDB;
    private boolean isBRRegistered;

    /**
     * mixtureHeadReceivedTotal gates group headers, and mixtureHeadReceived gates content packets.
     * mixtureTotalNum is the announced group count, and mixtureNumTemp counts the groups finished
     * so far.
     */
    boolean mixtureHeadReceivedTotal, mixtureHeadReceived;
    int mixtureTotalNum, mixtureNumTemp;

    public ModelStepHistory() {
    }

    private void initParameter() {
        frontSN = -1l;
        mixtureHeadReceivedTotal = false;
        mixtureHeadReceived = false;
        mixtureTotalNum = 0;
        mixtureNumTemp = 0;
        isBRRegistered = false;
    }

    @Override
    public void onCreate() {
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
    }

    @Override
    public void requestHistoryStep() {
        initParameter();

        byte[] requestCmd = {0x55, (byte) 0xAA, 0x02, (byte) 0x85, 0x00};
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(),
                BleManager.getInstance(), requestCmd);

        // The receiver is registered only after the request is sent, and isBRRegistered tells
        // onStop whether clearScene is needed.
        SystemCall.registerAppReceiver(app, stepHistoryBroadcast, getIntentFilter());
        isBRRegistered = true;
        DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.STEP_MOTION);
    }

    public BroadcastReceiver stepHistoryBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionMain = intent.getAction();

            if (actionMain.equals("com.spaceon.xdsh.cmd.05")) {

                byte[] b = intent.getByteArrayExtra("data");
                // A missing crc extra counts as a passed check.
                boolean isSuccess = intent.getBooleanExtra("crc", true);

                if (b == null || b.length < 4) return;

                // Each packet starts with a four-byte sequence number; the rest is the payload for
                // dealWithStep_Motion.
                long nowSN = CommonUtils.bytes2intLE(Arrays.copyOfRange(b, 0, 4));
                byte[] dataDetail = Arrays.copyOfRange(b, 4, b.length);

                // A failed CRC gets status 0x01 and the payload is dropped.
                if (!isSuccess) {
                    APPSendData.Status(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), (byte) 0x01);
                    return;
                }
                // A repeated sequence number is acknowledged again with 0x00 but not parsed twice,
                // so a resent packet does not add its samples a second time.
                if (nowSN == frontSN) {
                    APPSendData.Status(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), (byte) 0x00);

                    return;
                }

                dealWithStep_Motion(dataDetail);

                // The sequence number is stored only after parsing, just before the 0x00
                // acknowledgement.
                frontSN = nowSN;

                APPSendData.Status(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), (byte) 0x00);

            } else if (actionMain.equals("com.spaceon.xdsh.cmd.7F")) {
                dealWith7F();
            } else if (actionMain.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                clearScene();
            }

        }
    };

    /**
     * Handles one payload according to its first byte: 0 is the total header, 1 a group date
     * header, and 2 group content. A null or empty payload closes the current group and writes it
     * to the database.
     */
    private void dealWithStep_Motion(byte[] data) {

        if (data != null && data.length != 0) {
            byte flag = data[0];

            if (flag == 0) {
                //总数据头：记录本次要接收的数据组数
                if (data.length < 2) return;
                // The group count is a single byte, so its value depends on how Java reads a
                // signed byte.
                mixtureTotalNum = data[1];
                mixtureHeadReceivedTotal = true;

                RxBus.getDefault().post(new StepUpdateReturn(StepUpdateReturn.START, mixtureTotalNum));
            } else if (flag == 1) {
                //单组数据头：解析该组数据的日期
                if (mixtureHeadReceivedTotal && data.length >= 13) {
                    stepList.clear();
                    motionList.clear();
                    // Bytes 1–4, 5–8 and 9–12 give year, month and day. The joined text becomes
                    // the date key for this group's rows.
                    stepMotionTime = CommonUtils.byte2Year(Arrays.copyOfRange(data, 1, 5)) + "-"
                            + CommonUtils.byte2Month(Arrays.copyOfRange(data, 5, 9)) + "-"
                            + CommonUtils.byte2Day(Arrays.copyOfRange(data, 9, 13));
                    mixtureHeadReceived = true;

                }
            } else if (flag == 2) {
                //数据内容：两字节一个值，运动量与步数交替排列
                if (mixtureHeadReceived && data.length >= 2) {
                    // Content skips the flag and the following byte. The rest is read as two-byte
                    // values: even positions are motion, odd ones are steps. For example, 8 bytes
                    // give motion, step, motion, step. A trailing odd byte is ignored.
                    byte[] values = Arrays.copyOfRange(data, 2, data.length);
                    for (int i = 0; i < values.length / 2; i++) {
                        if (i % 2 == 0)
                            motionList.add(CommonUtils._2byte2intLE(values[2 * i], values[2 * i + 1]));
                        else
                            stepList.add(CommonUtils._2byte2intLE(values[2 * i], values[2 * i + 1]));
                    }
                }
            }
        } else {
            //空数据：该组数据结束，按小时汇总后写入数据库
            mixtureHeadReceived = false;
            // The group counter advances and UPDATE is posted even when the group turns out
            // incomplete and nothing is written.
            mixtureNumTemp++;

            RxBus.getDefault().post(new StepUpdateReturn(StepUpdateReturn.UPDATE, mixtureNumTemp));
            Cursor cursor;
            String phone = UserInfo.getInstance().getPhone();
            // Writing needs a date and at least 240 samples of each kind, which is 24 hours of 10
            // samples. Samples beyond 240 are not used.
            boolean isComplete = stepMotionTime != null
                    && stepList.size() >= 24 * 10 && motionList.size() >= 24 * 10;
            for (int i = 0; isComplete && i < 24; i++) {
                // Any existing row for the same date, hour and phone is deleted first, so a
                // repeated download replaces rows instead of duplicating them.
                cursor = xdshDB.rawQuery("select * from STEP_MOTION where date = ? and clockNum = ? and phone = ?",
                        new String[]{stepMotionTime,""+(i+1),phone});
                if (cursor.getCount()>0) {
                    xdshDB.execSQL("delete from STEP_MOTION where date = ? and clockNum = ? and phone = ?",
                            new String[]{stepMotionTime,""+(i+1),phone});
                }
                int stepS = 0;
                int motionS = 0;
                // Hour i sums ten consecutive samples. For example, i = 2 uses samples 20 to 29
                // and is stored as clockNum 3.
                for (int k = i * 10; k < (i + 1) * 10; k++) {
                    stepS += stepList.get(k);
                    motionS += motionList.get(k);
                }
                // Device type is stored as "1" for a watch and "2" for anything else, followed by
                // the connected address and serial number.
                xdshDB.execSQL("insert into STEP_MOTION values(null,?,?,?,?,?,?,?,?,?,?)",
                        new String[]{null, phone,stepMotionTime,""+(i+1),
                                ""+stepS,""+motionS,"N",DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.WATCH ?
                                "1":"2",DeviceInfo.getInstance().getConnectedAddress(),
                                DeviceInfo.getInstance().getSerialNum()});
                cursor.close();
            }
            // After the announced number of groups, the total flag is dropped, so further group
            // headers are ignored until a new total header.
            if (mixtureNumTemp == mixtureTotalNum) {
                mixtureHeadReceivedTotal = false;
            }
        }
    }

    private void dealWith7F() {
        RxBus.getDefault().post(new StepUpdateReturn(StepUpdateReturn.END, 0));

        clearScene();

    }

    @Override
    public void onStop(){
        if (isBRRegistered) clearScene();
    }

    /**
     * Undoes requestHistoryStep: it unregisters the receiver and returns the port mode to FREE.
     */
    private void clearScene() {
        app.unregisterReceiver(stepHistoryBroadcast);
        isBRRegistered = false;
        DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spaceon.xdsh.cmd.05");
        intentFilter.addAction("com.spaceon.xdsh.cmd.7F");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    @Override
    public void addObserver(IObserverStepHistory o) {

    }

    @Override
    public void removeObserver(IObserverStepHistory o) {

    }
}

/*
 * Fetches today's step and motion data from the connected device and stores it as 24 hourly rows
 * in STEP_MOTION. A single shared instance registers its cmd.36 receiver as soon as it is built.
 * requestStepToday stores the callback, sends the request and clears the buffers. The receiver
 * then passes each packet to dealWith36, which collects samples and, once six packets have
 * arrived, writes the rows and calls the callback. stop unregisters the receiver, and destroy only
 * drops the shared instance.
 */
package com.cytatro.CommonModel.Step;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StepMotionToday implements IModelStepToday{

    /**
     * The volatile field lets the double-checked locking in getInstance see a fully built
     * instance.
     */
    private static volatile StepMotionToday instance;
    /**
     * This is static, so the database handle is shared across instances and is set again whenever
     * a new instance is built.
     */
    public static SQLiteDatabase xdshDB;

    private List<Integer> stepListToday, motionListToday;
    /**
     * The sequence numbers received since the last request. Only the count of six is used, and
     * repeats count too.
     */
    List<Long> stepSNToday;
    XdshApplication app;
    boolean isReceiverRegistered = false;
    String stepMotionTimeToday;

    IntentFilter filter;
    StepTodayResult result;

    private StepMotionToday() {
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();

        stepSNToday = new ArrayList<>();
        stepListToday = new ArrayList<>();
        motionListToday = new ArrayList<>();

        filter = new IntentFilter();
        filter.addAction("com.spaceon.xdsh.cmd.36");
        // Registration happens in the constructor, so data can arrive before requestStepToday has
        // set result.
        SystemCall.registerAppReceiver(app, stepMotionDataTodayReceiver, filter);
        isReceiverRegistered = true;
        Log.i("stepMotionReceiver","registerReceiver");
    }

    public static StepMotionToday getInstance() {
        if (instance == null) {
            synchronized (StepMotionToday.class) {
                if (instance == null) {
                    instance = new StepMotionToday();
                }
            }
        }
        return instance;
    }

    @Override
    public void requestStepToday(StepTodayResult result) {
        this.result = result;
        // The buffers are cleared on every request, so a new request throws away any packets
        // already collected.
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(),BleManager.getInstance(),new byte[]{0x55, (byte) 0xAA, 0x02, (byte) 0xB6, 0x00});
        stepSNToday.clear();
        stepListToday.clear();
        motionListToday.clear();
        Log.i("getTodayTest","requestStepToday");
    }

    public BroadcastReceiver stepMotionDataTodayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionMain = intent.getAction();
            boolean isSuccess;
            byte[] b;
            if (actionMain.equals("com.spaceon.xdsh.cmd.36")) {
                b = intent.getByteArrayExtra("data");
                isSuccess = intent.getBooleanExtra("crc", true);

                if (b == null || b.length < 1) return;

                // Here the sequence number is a single byte. Unlike the history transfer, no
                // status reply is sent and a CRC failure drops the packet silently.
                long nowSN = CommonUtils.bytes2intLE(Arrays.copyOfRange(b, 0, 1));
                byte[] dataDetail = Arrays.copyOfRange(b, 1, b.length);

                if (!isSuccess) return;
                dealWith36(nowSN,dataDetail);
            }

        }
    };

    @SuppressLint("SimpleDateFormat")
    private void dealWith36(long nowSN, byte[] data) {
        stepSNToday.add(nowSN);
        // Values are two bytes each and alternate step first, then motion. For example, 8 bytes
        // give step, motion, step, motion. A trailing odd byte is ignored.
        for (int i = 0;i<data.length/2;i++){
            if (i % 2 == 0)
                stepListToday.add(CommonUtils._2byte2intLE(data[2 * i], data[2 * i + 1]));
            else
                motionListToday.add(CommonUtils._2byte2intLE(data[2 * i], data[2 * i + 1]));

        }
        // The rows are written only on exactly the sixth packet, so a seventh packet never
        // triggers a second write. Six packets must carry at least 960 data bytes together, for
        // example 160 each, to reach 240 samples of each kind.
        if (stepSNToday.size() == 6
                && stepListToday.size() >= 24 * 10 && motionListToday.size() >= 24 * 10){
            Date d1 = new Date(System.currentTimeMillis());
            // The date key comes from the phone's own clock, not from the device. It uses the
            // pattern ModelGetStep queries with.
            stepMotionTimeToday = new SimpleDateFormat("yyyy-MM-dd").format(d1);
            Cursor cursor;
            String phone = UserInfo.getInstance().getPhone();
            for (int i = 0; i < 24; i++) {
                cursor = xdshDB.rawQuery("select * from STEP_MOTION where date = ? and clockNum = ? and phone = ?",
                        new String[]{stepMotionTimeToday,""+(i+1),phone});
                if (cursor.getCount()>0) {
                    // An existing row for the same date, hour and phone is deleted before the
                    // insert, so refreshing today replaces rows.
                    xdshDB.execSQL("delete from STEP_MOTION where date = ? and clockNum = ? and phone = ?",
                            new String[]{stepMotionTimeToday,""+(i+1),phone});
                }
                int stepS = 0;
                int motionS = 0;
                // Hour i sums samples i*10 to i*10+9. For example, i = 23 uses 230 to 239 and is
                // stored as clockNum 24.
                for (int k = i * 10; k < (i + 1) * 10; k++) {
                    stepS += stepListToday.get(k);
                    motionS += motionListToday.get(k);
                }
                xdshDB.execSQL("insert into STEP_MOTION values(null,?,?,?,?,?,?,?,?,?,?)",
                        new String[]{null, phone,stepMotionTimeToday,""+(i+1),
                                ""+stepS,""+motionS,"N",DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.WATCH ?
                                "1":"2",DeviceInfo.getInstance().getConnectedAddress(),
                                DeviceInfo.getInstance().getSerialNum()});
                cursor.close();
            }
            Toast.makeText(app, "当日数据已更新", Toast.LENGTH_SHORT).show();
            // result is set only by requestStepToday, so that call must come before the sixth
            // packet.
            result.onReceive();
        }
    }

    @Override
    public void stop() {
        // The flag makes stop safe to call twice. After it, this instance no longer receives data.
        if (isReceiverRegistered){
            app.unregisterReceiver(stepMotionDataTodayReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void destroy() {
        // Only the shared reference is cleared. A later getInstance builds a new instance that
        // registers its own receiver, so call stop first if the old one should stop listening.
        instance = null;
    }

    public interface StepTodayResult{
        void onReceive();
    }
}

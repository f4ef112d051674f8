/*
 * Drives clock-hand adjustment on a watch over BLE: each action builds a command frame and sends
 * it through APPSendData, while confirm12Order and adjustStart repeat their frame on a two-second
 * Rx interval until a reply from the watch or the retry limit stops it. Replies arrive as
 * broadcasts registered in the constructor. clickAdjustBR cancels the retry, reports progress and
 * the final per-hand result to the view, and stops the 90-second timeout armed by createTimer.
 * destory must be called to dispose the retry and unregister the receiver.
 */
package com.cytatro.CommonPresenter.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonView.Activity.ClockAdjustActivity;
import com.cytatro.CommonView.Interface.IViewClickAdjust;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PreClickAdjust implements IPreClickAdjust {
    XdshApplication app;
    IViewClickAdjust viewClickAdjust;

    /*
     * Time Handle
     * */

    private static final int repeatMaxNum = 3;
    /**
     * Ticks counted by the running retry; it is reset to 0 whenever that retry is disposed.
     */
    private int repeatNum = 0;
    /**
     * The single retry stream; confirm12Order and adjustStart both assign it, so starting one
     * replaces the reference to the other.
     */
    private Disposable disposable;

    TimerTask task;
    Timer timer;

    public PreClickAdjust(IViewClickAdjust viewClickAdjust) {
        this.viewClickAdjust = viewClickAdjust;
        app = XdshApplication.getInstance();
        SystemCall.registerAppReceiver(app, clickAdjustBR, getClickAdjustFilter());
    }


    @Override
    public void confirm12Order() {
        // The adjust control stays disabled until a cmd.37 broadcast carrying 0x01 stops this
        // retry.
        viewClickAdjust.enableClickAdjust(false);

        Log.i("disposableTest","enableClickAdjust");
        // The first send comes after 2 seconds; on the fourth tick repeatNum exceeds 3 and the
        // stream is disposed, but that tick still sends, so without a reply the frame goes out
        // four times over 8 seconds.
        disposable = Flowable.interval(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        repeatNum++;
                        if (repeatNum > repeatMaxNum) {
                            if (disposable != null) {
                                disposable.dispose();
                                disposable = null;
                                repeatNum = 0;
                            }
                        }
                        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x02, (byte) 0xB7, (byte) 0x00});
                        Log.i("disposableTest","send B7");
                    }
                });
    }

    @Override
    public void adjustStart() {
        // Same retry pattern as confirm12Order, with a different frame and without disabling the
        // view.
        disposable = Flowable.interval(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        repeatNum++;
                        if (repeatNum > repeatMaxNum) {
                            if (disposable != null) {
                                disposable.dispose();
                                disposable = null;
                                repeatNum = 0;
                            }
                        }
                        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x03, (byte) 0xB0, (byte) 0x01, (byte) 0x00});
                        Log.i("disposableTest","send B0");
                    }
                });

    }

    @Override
    public void adjustEnd() {
        // Sent once, with no retry.
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x03, (byte) 0xB0, (byte) 0x00, (byte) 0x00});
        Log.i("disposableTest","send B0");
    }

    @Override
    public void adjustHour(int hour) {
        // The value goes out as the four bytes from intToBytes2, low byte first, followed by a
        // trailing zero; adjustMinute and adjustSecond build the same frame.
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x06, (byte) 0xB1, intToBytes2(hour)[0], intToBytes2(hour)[1], intToBytes2(hour)[2], intToBytes2(hour)[3], (byte) 0x00});
    }

    @Override
    public void adjustMinute(int minute) {
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x06, (byte) 0xB2, intToBytes2(minute)[0], intToBytes2(minute)[1], intToBytes2(minute)[2], intToBytes2(minute)[3], (byte) 0x00});
    }

    @Override
    public void adjustSecond(int second) {
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x06, (byte) 0xB3, intToBytes2(second)[0], intToBytes2(second)[1], intToBytes2(second)[2], intToBytes2(second)[3], (byte) 0x00});
    }

    @Override
    public void destory() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
            repeatNum = 0;
        }
        app.unregisterReceiver(clickAdjustBR);
    }

    /**
     * Little-endian split: byte i holds bits 8i to 8i+7, e.g. 300 (0x12C) gives {0x2C, 0x01, 0x00,
     * 0x00}; negative values keep their two's-complement bytes.
     */
    public byte[] intToBytes2(int value) {
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            src[i] = (byte) ((value >> 8 * i) & 0xFF);
        }
        return src;
    }

    public BroadcastReceiver clickAdjustBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.spaceon.xdsh.cmd.30")) {
                byte[] data = intent.getByteArrayExtra("data");
                Log.i("ClickAdjustTest","data is " + data[0]);
                // Only single-byte payloads go any further.
                if (data.length != 1) {
                    return;
                }
                if (data[0] == 0x00) {
                    return;
                }
                // 0x01 ends the active retry, and 0x05 to 0x07 report progress steps 1 to 3; every
                // value also goes through the high-bit test below.
                switch (data[0]) {
                    case 0x01:
                        if (disposable != null) {
                            disposable.dispose();
                            disposable = null;
                            repeatNum = 0;
                        }
                        break;
                    case 0x05:
                        viewClickAdjust.setProgress(1,1);
                        break;
                    case 0x06:
                        viewClickAdjust.setProgress(2,1);
                        break;
                    case 0x07:
                        viewClickAdjust.setProgress(3,1);
                        break;

                }
                // A set high bit marks the final result: the timeout is stopped and the view is
                // told adjustment ended. 0x87 has all three low bits set; otherwise each clear low
                // bit shows its own failure toast, e.g. 0x85 has only bit 1 clear and shows just
                // the minute-hand message.
                if((data[0]&(byte)0x80) == (byte) 0x80){
                    stopTimer();
                    viewClickAdjust.watchAdjustEnd();
                    if(data[0] == (byte) 0x87){
                        viewClickAdjust.showToast("时针、分针、秒针识别成功");
                    }else {
                        if((data[0]&(byte)0x01) == 0x00){
                            viewClickAdjust.showToast("秒针识别失败");
                        }
                        if((data[0]&(byte)0x02) == 0x00){
                            viewClickAdjust.showToast("分针识别失败");
                        }
                        if((data[0]&(byte)0x04) == 0x00){
                            viewClickAdjust.showToast("时针识别失败");
                        }
                    }
                }
            }else if(action.equals("com.spaceon.xdsh.cmd.31")){
                byte[] data = intent.getByteArrayExtra("data");
                if (data.length != 1) {
                    return;
                }
                if (data[0] != 0x01) {
                    return;
                }
            }else if(action.equals("com.spaceon.xdsh.cmd.32")){
                byte[] data = intent.getByteArrayExtra("data");
                if (data.length != 1) {
                    return;
                }
                if (data[0] != 0x01) {
                    return;
                }
            }else if(action.equals("com.spaceon.xdsh.cmd.33")){
                byte[] data = intent.getByteArrayExtra("data");
                if (data.length != 1) {
                    return;
                }
                if (data[0] != 0x01) {
                    return;
                }
            }else if(action.equals("com.spaceon.xdsh.cmd.37")){
                byte[] data = intent.getByteArrayExtra("data");
                if (data[0] != 0x01) {
                    return;
                }
                // With no retry running, the 0x01 is ignored and the control is left as it is.
                if (disposable == null) {
                    return;
                }
                disposable.dispose();
                disposable = null;
                repeatNum = 0;
                viewClickAdjust.enableClickAdjust(true);
            }
        }
    };

    /**
     * The receiver sees only the five actions added here.
     */
    private static IntentFilter getClickAdjustFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spaceon.xdsh.cmd.30");               //收到手表数据...
        intentFilter.addAction("com.spaceon.xdsh.cmd.31");               //收到手表数据...
        intentFilter.addAction("com.spaceon.xdsh.cmd.32");               //收到手表数据...
        intentFilter.addAction("com.spaceon.xdsh.cmd.33");               //收到手表数据...
        intentFilter.addAction("com.spaceon.xdsh.cmd.37");               //收到手表数据...

        return intentFilter;
    }

    /**
     * Arms a one-shot 90-second timeout that calls the view on the Timer's background thread, so
     * viewClickAdjust must be a ClockAdjustActivity or the cast throws; a final cmd.30 result
     * calls stopTimer first, and then no timeout fires.
     */
    public void createTimer(){
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                ((ClockAdjustActivity)viewClickAdjust).sendMessagetoActivity();
                stopTimer();
            }
        };
        timer.schedule(task,90000);
    }

    /**
     * Fields are nulled after cancelling, so repeated calls, or calls before createTimer, do
     * nothing.
     */
    public void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if(task != null){
            task.cancel();
            task = null;
        }
    }
}

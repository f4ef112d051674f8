/*
 * Polls the connected device's battery over BLE and shows the reply in an IViewGetEnergy. The
 * constructor registers a broadcast receiver on the application. A "bleInitialDone" broadcast
 * starts an RxJava interval that sends a fixed query frame on each tick, but only while the device
 * is CONNECTED and its port is FREE. A "cmd.20" broadcast carries the reply: a voltage float and a
 * level code, which become a voltage label and a battery drawable. A GATT-disconnect broadcast
 * resets the icon and stops polling. disposeGetEnergy is the shared running flag, and destroy must
 * be called to stop the timer and remove the receiver.
 */
package com.cytatro.CommonPresenter.Base.GetEnergy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.example.th802.R;
import com.cytatro.Been.Enumeration.BleConnectMode;
import com.cytatro.Been.RealBean.BackOrForeInfo;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Fragment.Main.IViewGetEnergy;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class PreGetEnergy implements IPreGetEnergy
{
    static final String TAG = "PreGetEnergy";

    IViewGetEnergy viewGetEnergy;

    /**
     * Subscription of the polling timer, null whenever no poll is running; the start and stop
     * methods both test it, so it must be reset to null after every dispose.
     */
    Disposable disposeGetEnergy;

    XdshApplication app;

    public PreGetEnergy(IViewGetEnergy viewGetEnergy)
    {
        this.viewGetEnergy = viewGetEnergy;

        app = XdshApplication.getInstance();
        // brGetEnergy is a field initializer, so it is already built when this runs; it is
        // registered here and only removed in destroy.
        SystemCall.registerAppReceiver(app, brGetEnergy, getIntentFilter());
    }

    public void destroy()
    {
        // The timer stops before the receiver is removed, so no further query goes out once
        // teardown has begun.
        stopGetEnergyTask();

        app.unregisterReceiver(brGetEnergy);
    }

    private void sendElect()
    {
        // The same constant seven-byte frame is sent on every call; no field or argument changes
        // its content.
        byte[] cmd = { 0x55, (byte) 0xAA, 0x04, (byte) 0xA0, 0x00, 0x00, 0x00 };
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), cmd);
    }

    private void startGetEnergyTask()
    {
        // Guards against a repeated "bleInitialDone": without it a second interval would start and
        // the first subscription would be lost and never disposed.
        if(disposeGetEnergy != null) { return; }

        // interval waits one full period before its first tick, so with a period of N seconds the
        // first query goes out after N seconds, not at once; observeOn moves each tick onto an IO
        // thread.
        disposeGetEnergy = Flowable.interval(TimeInterval.GET_BATTERY, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long i) throws Exception {
                        Log.i(TAG, "run GetEnergy task " + i + "   ====thread is " + Thread.currentThread().getName() );

                        // Ticks that arrive while the device is not connected or the port is busy
                        // are dropped, not queued, so the next query waits for a later tick.
                        if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED)
                        { return; }

                        if (DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                            return;
                        }

                        sendElect();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Clearing the field after an error lets the next "bleInitialDone" start a
                        // fresh timer instead of being blocked by the guard in startGetEnergyTask.
                        if (disposeGetEnergy != null) {
                            disposeGetEnergy.dispose();
                            disposeGetEnergy = null;
                        }
                    }
                });
    }

    private void stopGetEnergyTask()
    {
        if (disposeGetEnergy == null)
        { return; }

        // Disposing and then nulling the field lets startGetEnergyTask run again later.
        disposeGetEnergy.dispose();
        disposeGetEnergy = null;
    }


    BroadcastReceiver brGetEnergy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "com.spaceon.xdsh.cmd.20":
                    // The crc extra defaults to true, so a reply that has no crc extra is still
                    // processed.
                    if (intent.getBooleanExtra("crc",true)){
                        byte[] data = intent.getByteArrayExtra("data");
                        // The voltage float is read from the start of data, and byte 4 holds the
                        // level code, so a reply of fewer than 5 bytes is ignored.
                        if (data == null || data.length < 5) {
                            break;
                        }
                        float d = CommonUtils.byte2float(data,0);
                        DeviceInfo.getInstance().setVoltage(d);
                        viewGetEnergy.setTextVoltage("电压：" + d);
                        Log.i(TAG, "get voltage: " + d);
                        // Masking with 0xff turns the signed byte into 0..255: a raw byte of -126
                        // becomes 130. Codes 0 to 3 choose the four level icons, and only code 0
                        // shows the low-energy text.
                        switch (data[4] & 0x00ff){
                            case 0x00://空
                                viewGetEnergy.setElectResource(R.drawable.battery_empty);
                                viewGetEnergy.showTextLowEnergy(true);
                                break;
                            case 0x01://1/3
                                viewGetEnergy.setElectResource(R.drawable.battery_one);
                                viewGetEnergy.showTextLowEnergy(false);
                                break;
                            case 0x02://2/3
                                viewGetEnergy.setElectResource(R.drawable.battery_two);
                                viewGetEnergy.showTextLowEnergy(false);
                                break;
                            case 0x03://满
                                viewGetEnergy.setElectResource(R.drawable.battery_full);
                                viewGetEnergy.showTextLowEnergy(false);
                                break;
                            default:
                                // Codes with the high bit set (128..255) count as charging; for
                                // example 0x82 gives 130, which is greater than 127. Codes 4..127
                                // reach this branch but leave the view unchanged.
                                if ((data[4] & 0x00ff) > 0x7F)//charging
                                {
                                    viewGetEnergy.setElectResource(R.drawable.battery_charge);
                                    viewGetEnergy.showTextLowEnergy(false);


                                    // While charging with the app in the background, the connect
                                    // mode is set to NONE, and the link is dropped only when the
                                    // pre-connect name starts with "TH9".
                                    if (BackOrForeInfo.getInstance().getAppState() == BackOrForeInfo.AppModel.BACK)
                                    {
                                        if (DeviceInfo.getInstance() != null)
                                        { DeviceInfo.getInstance().setConnectMode(BleConnectMode.NONE); }

                                        if (BleManager.getInstance() != null && DeviceInfo.getInstance().getPreConnectName().startsWith("TH9"))
                                        {
                                            BleManager.getInstance().disconnect();
                                            BleManager.getInstance().close();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // Polling restarts only on the next "bleInitialDone", so the icon stays at its
                // default until that broadcast arrives.
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    viewGetEnergy.setElectResource(R.drawable.battery_default);
                    viewGetEnergy.showTextLowEnergy(false);
                    stopGetEnergyTask();

                    break;
                case "bleInitialDone":
                    startGetEnergyTask();

                    break;
            }
        }
    };


    /**
     * Lists exactly the three actions the receiver's switch handles; any new case there needs a
     * matching addAction here, or it never fires.
     */
    IntentFilter getIntentFilter()
    {
        IntentFilter bleIntentFilter = new IntentFilter();
        bleIntentFilter.addAction("com.spaceon.xdsh.cmd.20");
        bleIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        bleIntentFilter.addAction("bleInitialDone");

        return bleIntentFilter;
    }
}

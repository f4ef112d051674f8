/*
 * Presenter for the ECG test screen. It builds four helper presenters on the same view:
 * auto-connect, BLE data processing, offline data and battery polling. On top of these it loads
 * the saved user settings, cycles the display gain and reacts to network changes. The constructor
 * starts an asynchronous settings load into UserSetting, registers a receiver for the GPRS-enable
 * broadcast and subscribes to NetworkState. onStart starts auto-connect and shows or hides the
 * debug view. destroy tears down the helpers and drops the BLE link unless it is already
 * DISCONNECTED. It then undoes both registrations, so it must be paired with the constructor.
 */
package com.cytatro.CommonPresenter.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.CommonPresenter.Base.AutoConnect.PreAutoConnect;
import com.cytatro.CommonPresenter.Base.EcgDataDeal.OfflineMeasureProcess;
import com.cytatro.CommonPresenter.Base.EcgDataDeal.PreBleDataProcess;
import com.cytatro.CommonPresenter.Base.EcgDataDeal.PreOfflineDataDeal;
import com.cytatro.CommonPresenter.Base.GetEnergy.PreGetEnergy;
import com.cytatro.CommonView.Fragment.Main.IViewEcgTest;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.CycleTask;
import com.cytatro.Share.NetWork.NetChangeObserver;
import com.cytatro.Share.NetWork.NetworkState;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

public class PreEcgTest implements IPreEcgTest, NetChangeObserver, OfflineMeasureProcess
{
    static String TAG = "PreEcgTest";

    XdshApplication app;
    SQLiteDatabase xdshDB;

    IViewEcgTest viewEcgTest;
    PreAutoConnect autoConnect;
    PreBleDataProcess dataProcess;
    PreOfflineDataDeal offlineDataDeal;
    PreGetEnergy getEnergy;


    /**
     * Display scale; scaleOnClick keeps it at 1, 2 or 4, starting at 1.
     */
    int scale  = 1;

    public PreEcgTest(IViewEcgTest viewEcgTest)
    {
        this.viewEcgTest = viewEcgTest;
        autoConnect = new PreAutoConnect(viewEcgTest);
        dataProcess = new PreBleDataProcess(viewEcgTest);
        offlineDataDeal = new PreOfflineDataDeal(viewEcgTest);
        getEnergy = new PreGetEnergy(viewEcgTest);

        app = XdshApplication.getInstance();
        xdshDB = app.getDB();

        // The settings load runs on a pool thread, so UserSetting can still hold its earlier
        // values when onStart reads isOpenDebug right after construction.
        optionInitial();

        SystemCall.registerAppReceiver(app, brNetworkChange, getFilter());
        // Registers this presenter for the onDisconnect, onWifiConnect and onGPRSConnect
        // callbacks; destroy removes it.
        NetworkState.getInstance().addObserver(this);

        Log.i("NetworkState", TAG + " getInstance");
    }

    public void onStart()
    {
        Log.i(TAG, "onStart");
        autoConnect.onStart();

        initialDebugView();
    }
    public void scaleOnClick()
    {
        // Cycles 1→2→4→1, so the gain label reads 10, 20, then 40 mm/mv. Both data helpers get the
        // same scale, keeping the live and offline traces consistent.
        if(scale == 4){
            scale = 1;
        }else {
            scale = scale*2;
        }
        dataProcess.setScale(scale);
        offlineDataDeal.setScale(scale);
        viewEcgTest.setTextScale("x " + scale);
        viewEcgTest.setTextEcgGain("增益：" + (10 * scale) + "mm/mv");

        viewEcgTest.drawBackground(scale);
    }

    private void optionInitial()
    {
        /**
         * Load the user's settings from the database.
         */
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = xdshDB.rawQuery("select * from userInfo where phone = ?",
                        new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});

                // If no row exists for the current phone, every UserSetting value is left as it
                // was.
                if (!cursor.moveToNext())
                { cursor.close(); return; }

                String leftHand = cursor.getString(cursor.getColumnIndex("leftHand"));
                String onlyWifi = cursor.getString(cursor.getColumnIndex("onlyWifi"));
                String isShowSN = cursor.getString(cursor.getColumnIndex("isShowSN"));
                String patchShowOriginal = cursor.getString(cursor.getColumnIndex("patchShowOriginal"));
                String isOpenInfo = cursor.getString(cursor.getColumnIndex("isOpenInfo"));
                String isSaveSN = cursor.getString(cursor.getColumnIndex("isSaveSN"));
                cursor.close();

                if (leftHand.equals("1")) {
                    UserSetting.getInstance().setOnLeftHand(true);
                } else {
                    UserSetting.getInstance().setOnLeftHand(false);
                }

                // The value is inverted here: onlyWifi "1" turns GPRS off.
                if (onlyWifi.equals("1")) {
                    UserSetting.getInstance().setGPRSable(false);
                } else {
                    UserSetting.getInstance().setGPRSable(true);
                }

                if (isShowSN.equals("1")) {
                    UserSetting.getInstance().setWatchShowRawData(true);
                } else {
                    UserSetting.getInstance().setWatchShowRawData(false);
                }

                if (patchShowOriginal.equals("1")) {
                    UserSetting.getInstance().setPatchShowRawData(true);
                } else {
                    UserSetting.getInstance().setPatchShowRawData(false);
                }

                if (isOpenInfo.equals("1")) {
                    UserSetting.getInstance().setOpenDebug(true);
                } else {
                    UserSetting.getInstance().setOpenDebug(false);
                }

                // Also inverted: isSaveSN "1" turns saving of filtered data off.
                if (isSaveSN.equals("1")) {
                    UserSetting.getInstance().setSaveFilteredData(false);
                } else {
                    UserSetting.getInstance().setSaveFilteredData(true);
                }
            }
        });
    }

    private void initialDebugView()
    {
        // Read on every onStart, so a change to the debug setting shows the next time the screen
        // starts.
        if (UserSetting.getInstance().isOpenDebug())
        { viewEcgTest.showDebugView(true); }
        else
        { viewEcgTest.showDebugView(false); }
    }


    @Override
    public void destroy()
    {
        autoConnect.destroy();
        dataProcess.destroy();
        offlineDataDeal.onDestroy();
        getEnergy.destroy();

        // Any state other than DISCONNECTED, such as connected, leads to a disconnect, a close and
        // a reset of DeviceInfo.
        if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.DISCONNECTED)
        {
            BleManager.getInstance().disconnect();
            BleManager.getInstance().close();
            DeviceInfo.getInstance().clear();
        }

        app.unregisterReceiver(brNetworkChange);
        NetworkState.getInstance().deleteObserver(this);
        // Passes this presenter to the application's watcher once its receiver and observer
        // registrations are removed.
        XdshApplication.getRefWatcher().watch(this);

        Log.i("NetworkState", TAG + " getInstance");
    }



//----------------------------------网络相关-------------------------------------------------

    BroadcastReceiver brNetworkChange = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                // A GPRS-enable broadcast triggers a single upload pass.
                case "com.spaceon.xdsh.enableGPRS":

                    CycleTask.getInstance().callUploadOnce();

                    break;
            }
        }
    };


    @Override
    public void onDisconnect()
    {
        // Users flagged "Y" as super users never see the no-network title or banner.
        if (UserInfo.getInstance().getIsSuperUser().equals("Y"))
        { return; }

        viewEcgTest.setTvTitle("心电测量(无网络)");
        viewEcgTest.showRlNoNetwork(true);
    }

    @Override
    public void onWifiConnect()
    {
        viewEcgTest.setTvTitle("心电测量");
        viewEcgTest.showRlNoNetwork(false);

        // Regaining a network triggers a single upload pass, the same as for GPRS below.
        CycleTask.getInstance().callUploadOnce();
    }

    @Override
    public void onGPRSConnect()
    {
        viewEcgTest.setTvTitle("心电测量");
        viewEcgTest.showRlNoNetwork(false);

        CycleTask.getInstance().callUploadOnce();
    }


    private IntentFilter getFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.spaceon.xdsh.enableGPRS");

        return filter;
    }


    @Override
    public void onStartOffline()
    {

    }

    @Override
    public void onStopOffline()
    {

    }
}

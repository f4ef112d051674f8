/*
 * Sets up process-wide services when the app starts and tracks whether the app is in the
 * foreground or the background. onCreate stores the static instance first, because singletons such
 * as NotificationOperation read it through getInstance. It then starts crash and logcat capture,
 * registers the lifecycle callbacks, opens the writable database, and sets up OkGo and LeakCanary.
 * The callbacks count started activities. The first start marks the app as foreground, stops
 * ProtectService and broadcasts "appForeground". The last stop marks it as background, may send a
 * command to the watch, broadcasts "appBackground", and starts ProtectService when a device brand
 * is known.
 */
package com.cytatro.Share;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.cytatro.Been.RealBean.BackOrForeInfo;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.CommonView.Activity.MyActivityManager;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.DataBase.DBOpenHelper;
import com.cytatro.Share.Logs.CrashCatchHandler;
import com.cytatro.Share.Logs.LogcatHelper;
import com.cytatro.Share.Utils.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class XdshApplication extends Application {
    private static String TAG = XdshApplication.class.getSimpleName();
    private static XdshApplication instance;
    /**
     * Also used by NotificationOperation as the PendingIntent request code.
     */
    public static int notificationId = 9527;
    public static String userInfoPath = FilePaths.PRE_FOLDER + "/userInfo.txt";
    private static DBOpenHelper myDBHelper;  //数据库
    private static SQLiteDatabase xdshDB;
    private int SFDrow;

    private RefWatcher refWatcher;

    /**
     * Counts activities that have started but not yet stopped. Zero means no activity is visible.
     */
    private int activityCount = 0;
    private String appVersion = null;

    /**
     * getUploadItem returns this list directly, so callers change the same list, and
     * CycleTask.stopTasks clears it.
     */
    private List<Double> uploadItem = new ArrayList<>();
    private List<Integer> uploadStepItem = new ArrayList<>();


    public boolean isFinish=false;
    public static XdshApplication getInstance(){return instance;}
    public int redPoint;
    public boolean hasNewMcu;
    public int control_softrev;  //代表有版本更新还是没有更新
    /**
     * Only increases in this class, once for each activity creation. It is separate from
     * activityCount.
     */
    public int activitynum=0;
    String deviceBrand;

    @Override
    public void onCreate() {
        // Set before anything else so that code called later in onCreate can already use
        // getInstance.
        instance=this;
        CrashCatchHandler.getInstance().init(getApplicationContext());
        /**
         * 开启log保存功能
         */
        LogcatHelper.getInstance(this).start();

        //获取APP生命周期
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activitynum++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.i(TAG, activity + "onActivityStarted");
                // When activity A opens activity B, B starts (count 1 to 2) before A stops (2 to
                // 1). Because the count never reaches zero in between, moving between the app's
                // own screens does not trigger a foreground or background switch.
                if (activityCount == 0) {
                    BackOrForeInfo.getInstance().setAppState(BackOrForeInfo.AppModel.FORE);
                    Log.i(TAG, ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
                    stopService(new Intent(getApplicationContext(), ProtectService.class));
                    Intent i = new Intent("appForeground");
                    sendBroadcast(i);
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.i(TAG, activity + "onActivityStopped");
                activityCount--;
                if (activityCount == 0) {
                    BackOrForeInfo.getInstance().setAppState(BackOrForeInfo.AppModel.BACK);

                    // The command is sent only when the device is connected and the port is free,
                    // the same check GetSoftRevTask makes before it sends.
                    if((DeviceInfo.getInstance().getConnectState() == DeviceInfo.BLEConnectState.CONNECTED)
                            && (DeviceInfo.getInstance().getPortUsedMode() == DeviceInfo.PortUsedMode.FREE)){
                        sendElect();
                    }

                    Intent intent2 = new Intent("appBackground");
                    sendBroadcast(intent2);
                    Log.v(TAG, ">>>>>>>>>>>>>>>>>>> 切到后台  lifecycle");
                    // Without a device brand, ProtectService is not started. The state change and
                    // the "appBackground" broadcast have already happened by this point.
                    if(deviceBrand==null){
                        return;
                    }
                    Intent intent = new Intent(getApplicationContext(), ProtectService.class);
                    startService(intent);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        //数据库
        myDBHelper = new DBOpenHelper(this);
        xdshDB = myDBHelper.getWritableDatabase();

        // SFDrow is fixed at 256 here and only read afterwards through getSFDrow.
        SFDrow = 256;   //绘图信号速度 （转换软件适用）

        super.onCreate();

        //OKGo初始化
        OkGo.init(this);

        refWatcher = setupLeakCanary();

    }
    @Override
    public void onTerminate() {
        Log.i(TAG, "application onTerminate");
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in the secondary dex files load.
        MultiDex.install(this);
    }

    private RefWatcher setupLeakCanary() {
        return LeakCanary.install(this);
    }

    public static RefWatcher getRefWatcher() {
        return XdshApplication.getInstance().refWatcher;
    }
    public SQLiteDatabase getDB(){
        return xdshDB;
    }
    public List<Double> getUploadItem(){return uploadItem;}
    public List<Integer> getUploadStepItem(){return uploadStepItem;}

    public void setAppVersion(String appVersion){
        this.appVersion = appVersion;
    }

    public String getAppVersion(){
        return appVersion;
    }


    public int getSFDrow(){
        return SFDrow;
    }

    public boolean isHasNewMcu(){return hasNewMcu;}

    public void setHasNewMcu(boolean hasNewMcu){this.hasNewMcu = hasNewMcu;}

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    /**
     * Reads a Java-serialized UserInfo and copies it into the singleton through cloneFrom. If the
     * file is missing, nothing changes. A read or class error is printed and the singleton is left
     * as it was.
     */
    private void recoverUserInfo(){
        if(!FileUtils.isFileExist(userInfoPath))
            return;
        try {
            FileInputStream fis = new FileInputStream(userInfoPath);
            ObjectInputStream ois = new ObjectInputStream(fis);
            UserInfo.getInstance().cloneFrom((UserInfo) ois.readObject());
            ois.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when a phone number is set, replacing the whole file with the serialized
     * singleton.
     */
    private void saveUserInfo(){
        if(UserInfo.getInstance() == null)
            return;
        if(UserInfo.getInstance().getPhone() == null)
            return;
        FileUtils.createFile(userInfoPath);
        try {
            FileOutputStream fos = new FileOutputStream(userInfoPath);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(UserInfo.getInstance());    //用户信息持久化
            oos.flush();
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void sendElect(){
        // Element 6 is never assigned and stays 0 from array creation.
        byte[] batteryCmd = new byte[7];
        batteryCmd[0] = 0x55;
        batteryCmd[1] = (byte)0xAA;
        batteryCmd[2] = (byte)0x04;
        batteryCmd[3] = (byte)0xA0;
        batteryCmd[4] = (byte)0x00;
        batteryCmd[5] = (byte)0x00;
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), batteryCmd);
    }

    /**
     * Returns the count of started activities, not activitynum.
     */
    public int getCurrentActivityNum(){return activityCount;};
}

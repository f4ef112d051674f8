/*
 * Starts background uploads of recorded ECG sessions that still have segments waiting to be sent.
 * uploadOnce checks the network state and the GPRS setting, then scans ecgMainTable for rows with
 * sub_number above 0. For each row whose id is not already in the application's shared upload
 * list, it starts an UploadOneItemThread and adds the id to that list. UploadOneItemThread removes
 * the id again when its run ends, and this loop stops starting uploads once the list holds two
 * ids.
 */
package com.cytatro.Share.NetWork;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Share.XdshApplication;

public class UploadEcgTasks {

    SQLiteDatabase xdshDB;

    private static UploadEcgTasks instance;

    /**
     * Creates the single instance lazily under a class lock; the second null check stops two
     * threads that both passed the first check from each building one.
     */
    public static UploadEcgTasks getInstance() {
        if (instance == null) {
            synchronized (UploadEcgTasks.class) {
                if (instance == null) {
                    instance = new UploadEcgTasks();
                }
            }
        }
        return instance;
    }

    XdshApplication app;
    String userPhone;
    String token;

    private static String TAG = "UploadEcgTasks";

    /**
     * The database handle, phone and token are read once, when the singleton is first built.
     */
    private UploadEcgTasks() {
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        userPhone = UserInfo.getInstance().getPhone();
        token = UserInfo.getInstance().getToken();
    }

    public void uploadOnce() {
        // The scan and the add to the upload list happen under one lock, so two overlapping calls
        // cannot both find an id missing and start it twice.
        synchronized (this) {
            Log.i("networkTest", TAG);
            NetworkState.NetworkStates currentState = NetworkState.getInstance().currentState ;
            Log.i("NetworkState", TAG +" getInstance") ;
            //如果是gprs环境，但是数据不允许用gprs传，就跳过
            //如果既没有wifi，也没有gprs环境，就跳过
            if (currentState == NetworkState.NetworkStates.WIFI ||
                    (UserSetting.getInstance().isGPRSable() && currentState == NetworkState.NetworkStates.GPRS)) {
                Cursor cursor = xdshDB.rawQuery("select _id " +
                        "from ecgMainTable " +
                        "where sub_number > 0", null);
                while (cursor.moveToNext()) {
                    int mainID = cursor.getInt(0);
                    Log.i(TAG, "sub_number > 0 mainID = " + mainID);
                    //监测是否已经在上传
                    if (app.getUploadItem().contains((double) mainID)) {
                        Log.i(TAG, "uploadingItems contains " + mainID + "list is " + app.getUploadItem().toString());
                        continue;
                    }

                    // This check runs after the skip for ids already in flight, so those ids count
                    // toward the cap; with the list at [3.0, 7.0], the next new id breaks the
                    // loop.
                    if (app.getUploadItem().size() >= 2) {
                        Log.i(TAG, "uploadingItems size = " + app.getUploadItem().size());
                        break;
                    }
                    //如果没有在上传，就上传
                    new UploadOneItemThread(mainID).startUpload();
                    // startUpload only queues work on the thread pool, so the id is added here
                    // before that upload has actually begun.
                    app.getUploadItem().add((double) mainID);
                }

                cursor.close();
            } else {
                Log.i("UploadEcgTasks", "has no network");
            }
        }
    }
}

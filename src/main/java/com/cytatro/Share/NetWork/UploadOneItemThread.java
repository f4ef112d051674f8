/*
 * Uploads every finished segment of one ECG recording, identified by mainID, and then frees the
 * local data. startUpload checks the network and queues a task that loads finished segment ids in
 * ascending order, then calls uploadSubEcgs. uploadSubEcgs drives an emitter loop: each onNext
 * waits a second, takes the next id and calls uploadOneSubEcg, whose callbacks emit onNext again.
 * On success a segment's files and row are deleted, the main row's sub_number is decremented and
 * its server data id stored, and log entries are written through insertLog. When the loop
 * completes, fails or times out, mainID is removed from the application's upload list, so
 * UploadEcgTasks can start the recording again.
 */
package com.cytatro.Share.NetWork;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.CommonView.Activity.MyActivityManager;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.BackgroundMaintenance;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

public class UploadOneItemThread {
    private static String TAG = "UploadOneItemThread";
    int mainID;
    private XdshApplication app;
    public SQLiteDatabase xdshDB;
    List<Integer> subIDList = new ArrayList<>();
    Disposable disposeUpload;
    FlowableEmitter emitter;
    /**
     * The flag is static, so it is shared by all instances; every constructor sets it back to
     * true.
     */
    public static boolean enable;
    String userPhone;
    String token;

    /**
     * Set for each segment by uploadOneSubEcg and read later in that segment's success callback,
     * to decide whether to write the completion log.
     */
    boolean updateDone;

    public UploadOneItemThread(int mainID) {
        this.mainID = mainID;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        userPhone = UserInfo.getInstance().getPhone();
        token = UserInfo.getInstance().getToken();
        enable = true;
    }

    public void startUpload() {
        NetworkState.NetworkStates currentState = NetworkState.getInstance().currentState;
        // This is the same network rule UploadEcgTasks applies: Wi-Fi, or GPRS if the user allows
        // it. Otherwise nothing is queued.
        if (currentState == NetworkState.NetworkStates.WIFI ||
                (UserSetting.getInstance().isGPRSable() && currentState == NetworkState.NetworkStates.GPRS)) {
            ThreadPool.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // Only segments that have an end time are taken, so a segment still being
                    // recorded is skipped. Ascending _id order sends the segments in recording
                    // order.
                    Cursor sub_id_cursor = xdshDB.rawQuery("select _id from ecgSubTable " +
                            "where main_id = ? and end_time is not null " +
                            "order by _id asc", new String[]{mainID + ""});

                    while (sub_id_cursor.moveToNext()) {
                        //上传的子表id
                        subIDList.add(sub_id_cursor.getInt(0));
                    }

                    sub_id_cursor.close();
                    uploadSubEcgs();
                }
            });
        }
    }

    private void uploadSubEcgs() {
        // A run already in progress for this instance is not restarted.
        if (disposeUpload != null)
            return;
        // The timeout raises an error if no onNext arrives within 10 seconds of the previous one.
        // Each step sleeps one second and then waits on a network request, so a request that runs
        // much past 9 seconds ends the whole run through the error path.
        disposeUpload = Flowable.create(new FlowableOnSubscribe<Integer>() {
            @Override
            public void subscribe(FlowableEmitter<Integer> emitter) throws Exception {
                UploadOneItemThread.this.emitter = emitter;
            }
        }, BackpressureStrategy.DROP).timeout(10, TimeUnit.SECONDS).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (!enable) {
                    emitter.onComplete();
                    return;
                }
                if (subIDList == null)
                    return;
                Thread.sleep(1000);
                // Also covers a recording with no finished segments: the first step completes at
                // once and releases mainID.
                if (subIDList.size() == 0) {
                    emitter.onComplete();
                } else {
                    int sub_id = subIDList.get(0);
                    subIDList.remove(0);
                    // The segment is dropped from the list before it is sent. A failed segment is
                    // not retried in this run, but its row stays, so a later UploadEcgTasks scan
                    // picks the recording up again.
                    uploadOneSubEcg(mainID, sub_id, emitter);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (disposeUpload != null) {
                    disposeUpload.dispose();
                    disposeUpload = null;
                }
                if (emitter != null) {
                    emitter = null;
                }
                // The cast boxes the id as a Double, matching the entry UploadEcgTasks added. The
                // value is removed, not the element at index mainID.
                app.getUploadItem().remove((double) mainID);
                Log.e(TAG, "upload ecg exception " + throwable.toString());
                Log.i(TAG, "remove mainId is " + mainID + "list is " + app.getUploadItem().toString());
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                if (disposeUpload != null) {
                    disposeUpload.dispose();
                    disposeUpload = null;
                }
                if (emitter != null) {
                    emitter = null;
                }

                app.getUploadItem().remove((double) mainID);
                Log.i(TAG, "remove mainId is " + mainID + "list is " + app.getUploadItem().toString());
            }
        });

        // The emitter was set during subscribe, so this first onNext runs the first step on the
        // pool thread.
        emitter.onNext(1);
    }

    /**
     * Every path must end by calling onNext or onComplete on e, or the loop stalls until the
     * timeout fires. A missing main row completes the run, a missing segment row skips to the next
     * one, and each network callback emits onNext.
     */
    private void uploadOneSubEcg(final int mainID, final int subID, FlowableEmitter e) {
        Map<String, RequestBody> body = new HashMap<>();
        Map<String, String> params = new HashMap<>();

        //获取主表信息
        Cursor mainCursor = xdshDB.rawQuery("select * from ecgMainTable where _id = ?", new String[]{mainID + ""});
        //如果没有这个主表信息，就结束上传
        int dataId;
        int receiveFromDeviceDone;
        int subEcgNumber;
        String logAddress;
        int frequency;
        String mac;
        String phone;
        String deviceType;
        String totalStartTime;
        // Without the main row there is nothing to attach segments to, so the whole run ends
        // rather than skipping one segment.
        if (mainCursor.moveToNext()) {
            dataId = mainCursor.getInt(mainCursor.getColumnIndex("data_id"));
            receiveFromDeviceDone = mainCursor.getInt(mainCursor.getColumnIndex("receiveFromDeviceDone"));
            subEcgNumber = mainCursor.getInt(mainCursor.getColumnIndex("sub_number"));
            logAddress = mainCursor.getString(mainCursor.getColumnIndex("log_address"));
            frequency = mainCursor.getInt(mainCursor.getColumnIndex("frequency"));
            mac = mainCursor.getString(mainCursor.getColumnIndex("mac_address"));
            phone = mainCursor.getString(mainCursor.getColumnIndex("phone"));
            deviceType = mainCursor.getString(mainCursor.getColumnIndex("device_type"));
            totalStartTime = mainCursor.getString(mainCursor.getColumnIndex("start_time"));
        } else {
            mainCursor.close();
            e.onComplete();
            Log.e(TAG, "ecgMainTable not exist ecg item");
            return;
        }
        mainCursor.close();

        body.put("mode", CreatNetworkBody.createPartFromString("1"));

        body.put("bodyStatus", CreatNetworkBody.createPartFromString("1"));

        body.put("frequency", CreatNetworkBody.createPartFromString(frequency + ""));

        body.put("deviceSN", CreatNetworkBody.createPartFromString(mac.replace(":", "-")));

        body.put("phone", CreatNetworkBody.createPartFromString(phone));

        //传的是实际设备类型
        body.put("deviceType", CreatNetworkBody.createPartFromString(deviceType));

        body.put("totalStartTime", CreatNetworkBody.createPartFromString(totalStartTime));

        // params, together with the file parts, is what uploadEcgFiles2 sends.
        params.put("mode", "1");

        params.put("bodyStatus", "1");

        params.put("frequency", frequency + "");

        // Colons in the MAC become hyphens, for example "AA:BB:CC" becomes "AA-BB-CC".
        params.put("deviceSN", mac.replace(":", "-"));

        params.put("phone", phone);

        //传的是实际设备类型
        params.put("deviceType", deviceType);

        params.put("totalStartTime", totalStartTime);

        // data_id is 0 until a segment's success callback stores the id returned by the server.
        // The first segment goes without it, and later segments carry that id.
        if (dataId > 0) {
            body.put("dataId", CreatNetworkBody.createPartFromString(dataId + ""));
            Log.i(TAG, "附加dataId为 " + dataId);
            params.put("dataId", dataId + "");
        }

        //获取子表信息
        Cursor subCursor = xdshDB.rawQuery("select * from ecgSubTable " +
                "where _id = ? and end_time is not null", new String[]{subID + ""});

        int i = -1;
        String subStartTime;
        String subEndTime;
        String subAddress;
        String sqAddress;
        //如果有
        if (subCursor.moveToNext()) {
            subStartTime = subCursor.getString(subCursor.getColumnIndex("start_time"));
            subEndTime = subCursor.getString(subCursor.getColumnIndex("end_time"));
            subAddress = subCursor.getString(subCursor.getColumnIndex("address"));
            sqAddress = subCursor.getString(subCursor.getColumnIndex("sq_address"));
            subCursor.close();
        } else {
            // A segment row that has vanished or lost its end time is skipped by requesting the
            // next step.
            subCursor.close();
            e.onNext(1);
            Log.e(TAG, "sub ecg does not exits");
            return;
        }

        // Takes the segment index from the file name. For example, "/rec/ecg_12.dat" splits on "_"
        // to "12.dat", then on "." to "12". A name with no underscore leaves i at -1.
        String[] s = subAddress.split("_");
        String s1 = s[s.length - 1];
        String[] ss = s1.split("\\.");

        if (s.length > 1) {
            i = Integer.valueOf(ss[0]);
        }

        body.put("startTime", CreatNetworkBody.createPartFromString(subStartTime));

        body.put("endTime", CreatNetworkBody.createPartFromString(subEndTime));

        params.put("startTime", subStartTime);

        params.put("endTime", subEndTime);

        Map<String, RequestBody> file = new HashMap<>();
        // The filename is built into the map key, so a part named this way gets the header form
        // name="file"; filename="data.dat".
        file.put("file\"; filename=\"data.dat",
                CreatNetworkBody.createPartFromPath(subAddress));
        // The signal-quality file is attached only when the segment row has a path for it.
        if (sqAddress != null)
            file.put("signalQualityFile\"; filename=\"sq.dat",
                    CreatNetworkBody.createPartFromPath(sqAddress));
        int finalI = i;
        // Reset before each segment, so a flag left over from an earlier segment cannot trigger
        // the completion log.
        updateDone = false;
        //如果所有子表都上传完了，就上传log
        if (1 == receiveFromDeviceDone && subEcgNumber == 1) {
            // The log file goes only with the last pending segment, once the device transfer is
            // done. With sub_number at 1, this segment's success brings it to 0, and
            // UploadEcgTasks no longer selects the row.
            file.put("logFile\"; filename=\"log.log",
                    CreatNetworkBody.createPartFromPath(logAddress));
            updateDone = true;
            Log.i(TAG, "上传log");
        }
        int finalDataId = dataId;
        // Result 0 means success: the callback decrements sub_number, stores the server data id,
        // deletes the segment's files and row, and records a success log. Result -100 sends the
        // user back to login on the UI thread. Any other result records a failure log. Every
        // branch then requests the next segment.
        Consumer<RetrofitResultUtils> consumer = new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils response) throws Exception {
                //如果返回成功
                if (response.getResult() == 0) {
                    //更新主表子表数量
                    xdshDB.execSQL("update ecgMainTable " +
                                    "set sub_number = sub_number - 1," +
                                    "data_id = ? where _id = ?",
                            new String[]{response.getDataId() + "", mainID + ""});
                    Log.i(TAG, "更新主表服务器id " + response.getDataId());
                    //删除子表数据
                    Cursor filename = xdshDB.rawQuery("select address,sq_address " +
                            "from ecgSubTable where _id = ?", new String[]{subID + ""});
                    String path = null;
                    String sQpath = null;
                    if (filename.moveToNext()) {
                        path = filename.getString(0);
                        sQpath = filename.getString(1);
                    }
                    filename.close();

                    FileUtils.deleteFile(path);
                    FileUtils.deleteFile(sQpath);

                    Log.i(TAG, "删除子数据");

                    // The row is deleted only after its file paths have been read, since those
                    // paths come from this row.
                    xdshDB.execSQL("delete from ecgSubTable where _id = ?", new String[]{subID + ""});
                    Log.i(TAG, "删除子数据id is " + subID);
                    //插入log
                    String time = CommonUtils.timeLong2Str(System.currentTimeMillis(),
                            "-", ":");
                    String upSuccess = time +
                            " *app* success:上传第" + finalI + "段数据";

                    insertLog(mainID, finalDataId, upSuccess);

                    Log.i(TAG, "upload success: thread is is " + Thread.currentThread().getName()
                            + " mainId is " + mainID + " subEcgIndex is " + finalI);
                    // Logs for this recording that have no server id yet (netId below 1) take the
                    // returned id. UploadLogs only sends rows whose netId is above 0.
                    int netId = response.getDataId();
                    xdshDB.execSQL("update logs set netId = ? where localId = ? and netId < ? ",
                            new String[]{netId +"", mainID + "", "1"});
                    // Adds a completion entry when this was the segment that carried the log file.
                    if (updateDone) {
                        String updateSuccess = time +
                                " *app* success:上传完成";
                        insertLog(mainID, response.getDataId(), updateSuccess);
                    }
                } else if (response.getResult() == -100) {
                    // runOnUiThread is needed because this callback may run off the main thread,
                    // and the login flow drives the UI.
                    MyActivityManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BackgroundMaintenance.backLoginin();
                        }
                    });

                } else {
                    //无论是token错误还是信息不规范，都记录
                    String wrong = CommonUtils.timeLong2Str(System.currentTimeMillis(), "-", ":") +
                            " *app* fail:上传第" + finalI + "段数据";
                    insertLog(mainID, finalDataId, wrong);
                    Log.i(TAG, "upload fail: thread is is " + Thread.currentThread().getName()
                            + " mainId is " + mainID + " subEcgIndex is " + finalI);
                }

                e.onNext(1);
            }
        };

        // A transport error is recorded like a failed result, then the loop moves on to the next
        // segment.
        Consumer<Throwable> consumerThrowable = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                String s = CommonUtils.timeLong2Str(System.currentTimeMillis(), "-", ":") +
                        " *app* fail:上传第" + finalI + "段数据";
                insertLog(mainID, finalDataId, s);
                Log.i(TAG, "upload fail: thread is is " + Thread.currentThread().getName()
                        + " mainId is " + mainID + " subEcgIndex is " + finalI);
                e.onNext(1);
            }
        };

        Log.i(TAG, "start upload: thread is is " + Thread.currentThread().getName()
                + " mainId is " + mainID + " subEcgIndex is " + i);
        // Uses the phone and token captured when this instance was built.
        NetworkRequests.getInstance().uploadEcgFiles2(userPhone, token,
                params, file, consumer, consumerThrowable);
    }

    /**
     * Inserts a row into logs with null as the first value, followed by mainID, dataID, the text
     * and "0". It also appends the same entry to a file under FilePaths.LOG named from the current
     * time.
     */
    private void insertLog(int mainID, int dataID, String logContent) {
        xdshDB.execSQL("insert into logs " +
                "values(null, ?, ? ,?, ?)", new String[]{mainID + "", dataID + "",
                logContent, "0"});
        FileUtils.writeStrToFile(FilePaths.LOG + "/" + CommonUtils.timeLong2Str(System.currentTimeMillis(), "-") + ".log",
                "insert logs: id = " + dataID + " log is " + logContent);
    }
}

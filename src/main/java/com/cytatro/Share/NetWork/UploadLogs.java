/*
 * Sends pending log rows to the server one at a time. executeUpload queues a task on the thread
 * pool that reads a bounded batch of rows with netId > 0 and uploaded = 0 into uploadLogs. It then
 * builds a Flowable whose emitter is kept in a field. Each onNext takes the head of the list and
 * calls uploadOneLog, whose network callbacks call onNext again to move to the next log.
 * Completion or error clears disposeUploadLog and emitter, which lets a later executeUpload start
 * a new run; while a run is active, new calls return at once.
 */
package com.cytatro.Share.NetWork;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.UploadLog;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.Share.ThreadPool;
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
import java.util.List;

public class UploadLogs {
    XdshApplication app = XdshApplication.getInstance();
    SQLiteDatabase xdshDB = XdshApplication.getInstance().getDB();
    List<UploadLog> uploadLogs = new ArrayList<>();
    Disposable disposeUploadLog;
    static String TAG = "UploadLogs";
    FlowableEmitter emitter;
    /**
     * Static flag that the step consumer checks before each upload; setting it false ends the
     * running loop at the next step.
     */
    public static boolean enable = false;

    private static final UploadLogs ourInstance = new UploadLogs();

    public static UploadLogs getInstance() {
        return ourInstance;
    }

    private UploadLogs() {
        enable = true;
    }

    public void executeUpload() {
        //往线程里加了方法
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // A non-null disposable means a run is still going, so this task exits rather than
                // rebuild the list underneath it.
                if (disposeUploadLog != null)
                    return;
                uploadLogs.clear();

                try {
                    Cursor uploadCursor;
                    uploadCursor = xdshDB.rawQuery("select * from logs " +
                            "where netId > 0 and uploaded = 0", null);
                    int count = 0;
                    while (uploadCursor.moveToNext()) {
                        count++;
                        // Caps the batch at ECG_DATA_UPLOAD * 2 + 1 rows. If the constant were 5,
                        // rows 1 to 11 are taken and the twelfth breaks the loop.
                        if (count > TimeInterval.ECG_DATA_UPLOAD * 2 + 1)
                            break;
                        // Column 0 is read as the row id, which uploadOneLog later matches against
                        // the id column when it marks the row uploaded.
                        int id = uploadCursor.getInt(0);
                        int netId = uploadCursor.getInt(uploadCursor.getColumnIndex("netId"));
                        String logContent = uploadCursor.getString(uploadCursor.getColumnIndex("log"));
                        UploadLog uploadLog = new UploadLog(id, netId, logContent);
                        uploadLogs.add(uploadLog);
                    }
                    uploadCursor.close();
                } catch (Exception e) {
                    Log.e(TAG, "upload logs exception " + e.toString());
                }

                // The create callback runs during subscribe, so emitter is set before the first
                // onNext below. With no scheduler set, each step runs on whichever thread calls
                // onNext: first the pool thread, later the network callback thread.
                disposeUploadLog = Flowable.create(new FlowableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                        emitter = e;
                    }
                }, BackpressureStrategy.DROP).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (!enable) {
                            emitter.onComplete();
                            return;
                        }
                        // Waits one second between logs, blocking the thread that delivered the
                        // onNext.
                        Thread.sleep(1000);
                        if (uploadLogs == null) {
                            emitter.onComplete();
                        }
                        // An empty batch completes the flow, and the completion action then clears
                        // the run state.
                        if (uploadLogs.size() == 0) {
                            emitter.onComplete();
                        } else {
                            UploadLog uploadLogStuff = uploadLogs.get(0);
                            // The head is removed before sending, so each log is tried once per
                            // run. A failed log keeps uploaded = 0 in the table, so a later run
                            // reads it again.
                            uploadLogs.remove(0);
                            uploadOneLog(uploadLogStuff, emitter);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error path resets the same fields as completion, so a failed run
                        // does not block future calls.
                        if (disposeUploadLog != null) {
                            disposeUploadLog.dispose();
                            disposeUploadLog = null;
                        }
                        if (emitter != null)
                            emitter = null;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        if (disposeUploadLog != null) {
                            disposeUploadLog.dispose();
                            disposeUploadLog = null;
                        }
                        if (emitter != null)
                            emitter = null;
                    }
                });

                // Kicks off the first step; every later step is triggered from uploadOneLog's
                // callbacks.
                emitter.onNext(1);
            }
        });

    }

    /**
     * Sends one log through appendEcgLog, reading the phone and token fresh on each call. On
     * success the row is marked uploaded = 1 and the next step is requested; if that update fails,
     * the whole run is ended. A network error is logged, and the loop moves on without marking the
     * row.
     */
    private void uploadOneLog(UploadLog upload, FlowableEmitter emitter) {
        Log.i(TAG, "upload logs: id = " + upload.getNetId() + " log is " + upload.getLogContent());
        Consumer consumer = new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                //设置log已上传
                int id = upload.getId();
                try {
                    // upload.getId() is the value read from column 0 of the logs query, matched
                    // here against the id column.
                    xdshDB.execSQL("update logs set uploaded = 1 " +
                            "where id = ?", new String[]{"" + id});
                } catch (Exception e) {
                    Log.e(TAG, "update logs database error " + e.toString());
                    emitter.onComplete();
                    return;
                }

                Log.i(TAG, "upload success");
                emitter.onNext(1);
            }
        };

        Consumer errorEater = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.i(TAG, "upload fail");
                emitter.onNext(1);
            }
        };

        NetworkRequests.getInstance().appendEcgLog(UserInfo.getInstance().getPhone(),
                UserInfo.getInstance().getToken(), upload.getNetId(),
                upload.getLogContent(), consumer, errorEater);
    }
}

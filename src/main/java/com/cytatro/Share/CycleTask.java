/*
 * Runs a one-second RxJava timer on the io scheduler and uses the tick count to broadcast
 * "getTalkMsg" and to start the ECG, step and log uploads at their own intervals. The single
 * instance keeps its running state in disposeTimer: while it is non-null, startTasks does nothing,
 * and stopTasks disposes the timer, turns the upload flags off and clears the application's shared
 * uploadItem list.
 */
package com.cytatro.Share;

import android.util.Log;

import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.Share.NetWork.UploadEcgTasks;
import com.cytatro.Share.NetWork.UploadLogs;
import com.cytatro.Share.NetWork.UploadOneItemThread;
import com.cytatro.Share.NetWork.UploadStepTask;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 周期任务整合
 */
public class CycleTask {
    static String TAG = CycleTask.class.getSimpleName();
    private static final CycleTask ourInstance = new CycleTask();
    Disposable disposeTimer;    //定时器
    public static CycleTask getInstance() {
        return ourInstance;
    }

    private CycleTask() { }

    public void startTasks() {
        if(disposeTimer!=null)
            return;
        // stopTasks turned log uploads off; they are on again for the new timer.
        UploadLogs.enable = true;

        // Ticks start at 0 one second after subscribing, so the first tick passes both modulo
        // checks and fires both actions together. After that, each action fires every N seconds,
        // where N is its TimeInterval constant.
        disposeTimer = Flowable.interval(1L, 1L, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())	//在io线程执行
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Log.i(TAG, "aLong is " + aLong);
                        if(aLong%TimeInterval.TALK == 0){
                            BroadcastSender.broadcastUpdate("getTalkMsg");
                        }

                        if(aLong % TimeInterval.ECG_DATA_UPLOAD == 0L) {
                            callUploadOnce();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.i(TAG, "disposeTimer Throwable");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.i(TAG, "disposeTimer done");
                    }
                });
    }

    public void stopTasks(){
        if(disposeTimer == null)
            return;

        disposeTimer.dispose();
        disposeTimer = null;

        // startTasks sets UploadLogs.enable back to true, but this class never sets
        // UploadOneItemThread.enable back to true.
        UploadOneItemThread.enable = false;
        UploadLogs.enable = false;

        XdshApplication.getInstance().getUploadItem().clear();
    }

    public void destroy(){
        stopTasks();
    }

    /**
     * Runs the three uploads one after another on the caller's thread. One try covers all three,
     * so an exception in an earlier upload skips the later ones, and it is only logged.
     */
    public void callUploadOnce(){
        try {
            UploadEcgTasks.getInstance().uploadOnce();
            Log.i(TAG, "call UploadEcgTasks");

            //计步上传和上传日志
            UploadStepTask.getInstance().uploadStepOnce();
            Log.i(TAG, "call UploadStepTask");

            UploadLogs.getInstance().executeUpload();
            Log.i(TAG, "call UploadLogs");
        }catch (Exception ex){
            Log.i(TAG, "catch exception " + ex.getMessage());
        }
    }

}

/*
 * Uploads locally stored step and motion records for the current phone number to the server in
 * batches. uploadStepOnce queues a task on the shared thread pool. The task runs only on Wi-Fi, or
 * on mobile data when the user setting allows it. It reads STEP_MOTION rows still flagged upload =
 * 'N', turns each row into a map and passes the batch to uploadStep. The application's upload-item
 * collection is shared state: an ID is added when its row is picked up and removed by the request
 * callbacks, so a run that starts while a request is pending skips rows already in flight.
 */
package com.cytatro.Share.NetWork;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class UploadStepTask {
    XdshApplication app;
    private static UploadStepTask instance;
    SQLiteDatabase xdshDB;
    static String TAG="UploadStepTask";
    /**
     * Takes the application and its database handle once, on the first getInstance call; every
     * later run reuses that same handle.
     */
    private UploadStepTask(){
        app = XdshApplication.getInstance();
        xdshDB=app.getDB();
    }
    /**
     * Double-checked locking creates the single instance on the first call and returns it
     * afterwards.
     */
    public static UploadStepTask getInstance(){
        if(instance==null){
            synchronized (UploadStepTask.class){
                if(instance==null){
                    instance=new UploadStepTask();
                }
            }
        }
        return instance;
    }

    public void uploadStepOnce(){
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NetworkState.NetworkStates currentState= NetworkState.getInstance().currentState;
                // Any other network state, including mobile data with the setting off, ends the
                // task without reading the table.
                if(currentState==NetworkState.NetworkStates.WIFI||
                        (UserSetting.getInstance().isGPRSable()&&currentState==NetworkState.NetworkStates.GPRS)){
                    // Each run collects its IDs in its own list, which the callbacks of the
                    // request started below use.
                    final List<Integer> uploadStepIdList=new ArrayList<>();
                    List<Map> uploadStepList=new ArrayList<>();
                    Cursor cursor=null;
                    try {
                        cursor= xdshDB.rawQuery("select * from STEP_MOTION where upload = ? and phone = ?",
                                new String[]{"N", UserInfo.getInstance().getPhone()});
                        // With no pending rows the cursor is closed here, because this return
                        // skips the close further down.
                        if(cursor.getCount()==0) {
                            cursor.close();
                            return;
                        }
                        int ID=0;
                        int MOTION_DATA =0;
                        String date="";
                        int clock_num=0;
                        int step_data=0;
                        while (cursor.moveToNext()){
                            ID=cursor.getInt(0);
                            // An ID already in the shared collection belongs to a request that has
                            // not answered yet, so its row is skipped rather than sent twice.
                            if(app.getUploadStepItem().contains(ID)){
                                continue;
                            }
                            app.getUploadStepItem().add(ID);
                            uploadStepIdList.add(ID);
                            date = cursor.getString(cursor.getColumnIndex("date"));
                            clock_num = cursor.getInt(cursor.getColumnIndex("clockNum"));
                            step_data = cursor.getInt(cursor.getColumnIndex("stepData"));
                            MOTION_DATA = cursor.getInt(cursor.getColumnIndex("motionData"));
                            int userId=Integer.valueOf(UserInfo.getInstance().getUserId());
                            Log.i("uploadStep","call UserInfo.getInstance");
                            // The record time is the stored date, a space, then the clockNum value
                            // followed by "-0-0", parsed by CommonUtils.timeStr2Long with "-" as
                            // both separators.
                            Long time=CommonUtils.timeStr2Long(date+" "+clock_num+"-0-0","-","-");
                            Map map=new HashMap();
                            map.put("motion",MOTION_DATA);
                            map.put("stepNum",step_data);
                            map.put("time",time);
                            map.put("userId",userId);
                            uploadStepList.add(map);
                            // at most 240 records per request
                            if(uploadStepIdList.size()>=240){
                                break;
                            }
                        }
                        cursor.close();
                    }catch (Exception e){
                        Log.e(TAG,"upload step exception "+e.toString());
                        if(cursor!=null&&!cursor.isClosed())
                            cursor.close();
                    }
                    // An empty batch means every pending row is already in flight, so no request
                    // is made.
                    if(uploadStepList.size()==0)
                        return;
                    // The request body becomes {"info":[{motion, stepNum, time, userId}, ...]}.
                    Map map=new HashMap();
                    map.put("info",uploadStepList);
                    uploadStep(map, uploadStepIdList);
                }
            }
        });
    }
    /**
     * The ID list must match the rows in the batch, because the callbacks act only on those IDs.
     */
    private void uploadStep(final Map uploadStepList, final List<Integer> uploadStepIdList){
        Consumer<RetrofitResultUtils> success=new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                Log.d(TAG,"upload step success.");
                if(uploadStepIdList==null)
                    return;
                // Result 0 marks each sent row upload = 'Y' so later queries skip it, then
                // releases its ID; result 1 only releases the IDs and leaves the rows 'N' for a
                // later run.
                if(retrofitResultUtils.getResult()==0){
                    for(int i=0;i<uploadStepIdList.size();i++) {
                        xdshDB.execSQL("update STEP_MOTION set upload = ? where id = ?", new String[]{"Y", "" + uploadStepIdList.get(i)});
                        app.getUploadStepItem().remove(uploadStepIdList.get(i));
                    }
                }else if(retrofitResultUtils.getResult()==1){
                    for(int i=0;i<uploadStepIdList.size();i++) {
                        app.getUploadStepItem().remove(uploadStepIdList.get(i));
                    }
                }
            }
        };
        // On a request failure the IDs are released and the rows stay 'N', so the next
        // uploadStepOnce call picks them up again.
        Consumer<Throwable> fail=new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.d(TAG,"upload step fail.");
                if(uploadStepIdList==null)
                    return;
                for(int i=0;i<uploadStepIdList.size();i++) {
                    app.getUploadStepItem().remove(uploadStepIdList.get(i));
                }
            }
        };
        Gson gson=new Gson();
        String json=gson.toJson(uploadStepList);
        RequestBody requestBody=RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),json);
        NetworkRequests.getInstance().saveMotion(UserInfo.getInstance().getPhone(), UserInfo.getInstance().getToken(),requestBody, success, fail);
    }
}

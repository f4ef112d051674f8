package com.cytatro.CommonPresenter.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonModel.BLE.IModelCheckBind;
import com.cytatro.CommonModel.BLE.ModelCheckBind;
import com.cytatro.CommonView.Interface.IViewMain;
import com.cytatro.Share.CycleTask;
import com.cytatro.Share.GetSoftRevTask;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.NetWork.NetworkState;
import com.cytatro.Share.NetWork.SmackChat;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemUtil;
import com.cytatro.Share.XdshApplication;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.reactivestreams.Publisher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Presenter for the main screen. At startup it repairs unfinished ECG records, checks the device
 * binding, and then starts the background tasks. destroy() undoes that startup.
 */
public class PreMain implements IPreMain
{
    static String TAG=PreMain.class.getName();

    IViewMain viewMain;

    XdshApplication app;

    SmackChat smackChat;

    IModelCheckBind modelCheckBond;

    Disposable disposeInitial;

    Emitter eCheckBond;

    SQLiteDatabase xdshDB;

    /**
     * Teardown. The upload lists are cleared and the user info file at
     * XdshApplication.userInfoPath is deleted, so nothing from this session survives. The XMPP
     * connection is closed only if startup got far enough to assign smackChat.
     */
    @Override
    public void destroy()
    {
        if (disposeInitial != null)
        {
            disposeInitial.dispose();
            disposeInitial = null;
        }
        if (smackChat != null)
        {
            smackChat.closeXMPP();
            Log.i("SmackChat","preMain closeXMPP");
        }
        CycleTask.getInstance().destroy();
        GetSoftRevTask.getInstance().destroy();
        NetworkState.getInstance().destroy();
        FileUtils.deleteFile(XdshApplication.userInfoPath);
        app.getUploadItem().clear();
        app.getUploadStepItem().clear();
    }

    public PreMain(IViewMain viewMain)
    {
        this.viewMain=viewMain;
        app=XdshApplication.getInstance();
        xdshDB=app.getDB();
    }

    /**
     * 初始化，检查设备绑定情况，开启任务循环
     */
    @Override
    public void systemInitial()
    {
        // Only users whose super-user flag is exactly "N" run startup. A null flag throws here.
        if (!UserInfo.getInstance().getIsSuperUser().equals("N"))
        {
            return;
        }

        // Steps run in this order on io threads: repair the ECG records, check the binding, then
        // start the tasks. The first source emits once and never completes, so each step runs only
        // after the one before it.
        disposeInitial=Flowable.create(new FlowableOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(FlowableEmitter<Integer> e) throws Exception
            {
                dealEndTimeNull();
                e.onNext(1);
            }
        }, BackpressureStrategy.DROP)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Integer, Publisher<Integer>>()
                {
                    @Override
                    public Publisher<Integer> apply(Integer integer) throws Exception
                    {
                        return Flowable.create(new FlowableOnSubscribe()
                        {
                            @Override
                            public void subscribe(FlowableEmitter e) throws Exception
                            {
                                // The emitter is kept in a field so the bind callbacks can
                                // continue the chain. Every callback call emits 1, and each
                                // emission runs the consumer below again.
                                eCheckBond=e;
                                modelCheckBond=new ModelCheckBind(new ModelCheckBind.CheckBindResult()
                                {
                                    @Override
                                    public void Bonded(String deviceAddress)
                                    {
                                        if(eCheckBond!=null)
                                        {
                                            eCheckBond.onNext(1);
                                        }
                                    }

                                    @Override
                                    public void notBind()
                                    {
                                        // An unbound device only shows the dialog. Startup still
                                        // goes on to start the tasks.
                                        viewMain.showBLEConnectDialog();
                                        if(eCheckBond!=null)
                                        {
                                            eCheckBond.onNext(1);
                                        }
                                    }
                                });
                                modelCheckBond.checkConnection();
                            }
                        }, BackpressureStrategy.DROP);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>()
                {
                    @Override
                    public void accept(Integer o) throws Exception
                    {
                        // smackChat is assigned only here. destroy() skips closing XMPP if this
                        // never ran.
                        smackChat = SmackChat.getInstance();
                        CycleTask.getInstance().startTasks();
                        // The returned instance is not kept. Only the getInstance() call itself is
                        // made.
                        GetSoftRevTask.getInstance();
                    }
                });

    }


    /**
     * 将所有后面时间为null的数据修补完整
     */
    private void dealEndTimeNull()
    {
        // This pass only logs every record. Nothing is changed.
        Cursor ecgRecordCursor=xdshDB.rawQuery("select * from ecgMainTable",null);
        while (ecgRecordCursor.moveToNext())
        {
            Log.d(TAG, ecgRecordCursor.getString(ecgRecordCursor.getColumnIndex("start_time")));
            Log.d(TAG,""+ecgRecordCursor.getInt(ecgRecordCursor.getColumnIndex("sub_number")));
            Log.d(TAG,""+ecgRecordCursor.getInt(ecgRecordCursor.getColumnIndex("receiveFromDeviceDone")));
        }
        ecgRecordCursor.close();

        // Records with a null end_time are treated as unfinished recordings. Each one is padded,
        // then either deleted or given a computed end time.
        ecgRecordCursor=xdshDB.rawQuery("select * from ecgMainTable where end_time is null",null);
        while (ecgRecordCursor.moveToNext())
        {
            String sqAddressMain=ecgRecordCursor.getString(ecgRecordCursor.getColumnIndex("sq_address"));
            Log.i("dealEndTimeNull","sqAddressMain is "+sqAddressMain);

            String logAddressMian=ecgRecordCursor.getString(ecgRecordCursor.getColumnIndex("log_address"));
            Log.i("dealEndTimeNull","logAddressMian is "+logAddressMian);

            String addressMain=ecgRecordCursor.getString(ecgRecordCursor.getColumnIndex("address"));
            Log.i("dealEndTimeNull","addressMain is "+addressMain);

            // The padding below appends single bytes, so this value is handled as a byte count.
            double dataSizeMian=FileUtils.getFileOrFolderSize(addressMain, 1)*1.0;
            Log.i("dealEndTimeNull","dataSizeMian is "+dataSizeMian);

            // 数据长度补齐为16的整数倍
            double restMain=dataSizeMian%16;
            // Pads the file with zero bytes up to a multiple of 16. For example, 8010 bytes gives
            // a rest of 10, so 6 bytes are appended and the size becomes 8016.
            if(restMain!=0)
            {
                int restMainInt= (int) restMain;
                int addNumMain=16-restMainInt;
                byte resetByte=0x00;
                for(int i=0;i<addNumMain;i++)
                {
                    FileUtils.writeByteToFile(addressMain,resetByte);
                }
                dataSizeMian=dataSizeMian+addNumMain;
            }

            //数据量小于8000的记录连同子记录和文件一起删除
            if(dataSizeMian<8000)
            {
                // The cutoff uses the padded size. Sub-record files and rows are removed first,
                // then the main files and row. continue skips the end-time update and the
                // broadcast for this record.
                int id;
                String address,sqAddress;
                // Column 0 of "select *" is used as the main record's _id here and in the updates
                // below, so _id must stay the first column of ecgMainTable.
                Cursor ecgRecordCursorSub=xdshDB.rawQuery("select * from ecgSubTable where main_id = ?",new String[]{ecgRecordCursor.getString(0)});
                while (ecgRecordCursorSub.moveToNext())
                {
                    id=ecgRecordCursorSub.getInt(ecgRecordCursorSub.getColumnIndex("_id"));
                    address=ecgRecordCursorSub.getString(ecgRecordCursorSub.getColumnIndex("address"));
                    sqAddress=ecgRecordCursorSub.getString(ecgRecordCursorSub.getColumnIndex("sq_address"));
                    FileUtils.deleteFile(address);
                    FileUtils.deleteFile(sqAddress);
                    xdshDB.execSQL("delete from ecgSubTable where _id = ?",new String[]{id+""});
                }
                ecgRecordCursorSub.close();
                FileUtils.deleteFile(sqAddressMain);
                FileUtils.deleteFile(logAddressMian);
                FileUtils.deleteFile(addressMain);
                Log.i("FINDBUG","删除文件"+addressMain);
                xdshDB.execSQL("delete from ecgMainTable where _id = ?",new String[]{ecgRecordCursor.getString(0)});
                continue;
            }
            int frequencyNum=ecgRecordCursor.getInt(ecgRecordCursor.getColumnIndex("frequency"));
            // Example: frequency 250 gives 250*2/5*8 = 800 per second, which is 0.8 per
            // millisecond. An 8000-byte file then spans 8000/0.8 = 10000 ms. The frequency must be
            // positive; with 0 the divisor is 0 and Math.round returns Long.MAX_VALUE.
            float storeMbitsOneSec=frequencyNum*2.0F/5.0F*8.0F;
            float sizePerMsec=storeMbitsOneSec/1000F;
            Log.i("dealEndTimeNull","sizePerMsec is "+sizePerMsec);
            long mSecNeedMain=Math.round(dataSizeMian/sizePerMsec);
            Log.i("dealEndTimeNull","sizePerMsec is "+sizePerMsec);
            long startTimeLongMain=ecgRecordCursor.getLong(ecgRecordCursor.getColumnIndex("start_time"));
            long endTimeLongMain=startTimeLongMain+mSecNeedMain;
            // data_number is half the padded size. It is written from a double, so 8016 is stored
            // as "4008.0". receiveFromDeviceDone is set to '1' at the same time as end_time.
            xdshDB.execSQL("update ecgMainTable set data_number = ?, end_time = ?, receiveFromDeviceDone = '1' where _id = ?", new String[]{"" + dataSizeMian/2, "" + endTimeLongMain, ecgRecordCursor.getString(0)});
            String logStr="#endTime "+ CommonUtils.timeLong2Str(endTimeLongMain,"-","-");
            // Appends the computed end time to the record's log file.
            FileUtils.writeStrToFile(logAddressMian,logStr);

            // Sub-records that already have an end_time are left alone. The others are padded the
            // same way and timed with the main record's rate.
            Cursor ecgSubRecordCursor=xdshDB.rawQuery("select * from ecgSubTable where main_id = ?",new String[]{ecgRecordCursor.getString(0)});
            while (ecgSubRecordCursor.moveToNext())
            {
                String end_time=ecgSubRecordCursor.getString(ecgSubRecordCursor.getColumnIndex("end_time"));
                if(end_time!=null)
                {
                    continue;
                }
                String addressSub=ecgSubRecordCursor.getString(ecgSubRecordCursor.getColumnIndex("address"));
                double dataSizeSub=FileUtils.getFileOrFolderSize(addressSub, 1)*1.0;

                double restSub=dataSizeSub%16;
                if(restSub!=0)
                {
                    int restSubInt=(int)restSub;
                    int addNumSub=16-restSubInt;
                    byte resetByte=0x00;
                    for(int i=0;i<addNumSub;i++)
                    {
                        FileUtils.writeByteToFile(addressSub,resetByte);
                    }
                    dataSizeSub=dataSizeSub+addNumSub;
                }
                // Uses sizePerMsec from the main record's frequency, not a per-sub-record value.
                long mSecNeedSub=Math.round(dataSizeSub/sizePerMsec);
                long startTimeLongSub=ecgSubRecordCursor.getLong(ecgSubRecordCursor.getColumnIndex("start_time"));
                long endTimeLongSub=startTimeLongSub+mSecNeedSub;
                xdshDB.execSQL("update ecgSubTable set end_time = ? where _id = ?", new String[]{"" + endTimeLongSub, ""+ecgSubRecordCursor.getInt(0)});
            }
            ecgSubRecordCursor.close();
            // Sent once for each main record that was repaired. Deleted records send nothing.
            Intent intent=new Intent("ecgUpdate");
            app.sendBroadcast(intent);
        }
        ecgRecordCursor.close();
    }

    /**
     * 获取手机设备信息，并上传到服务器
     */
    private void uploadPhoneInfo()
    {
        // The brand is also stored on the application object before the upload.
        String deviceBrand=SystemUtil.getDeviceBrand();
        String systemModel=SystemUtil.getSystemModel();
        String systemVersion=SystemUtil.getSystemVersion();
        app.setDeviceBrand(deviceBrand);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient mOkHttpClient = builder.
                connectTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        Retrofit retrofit = new Retrofit.Builder().client(mOkHttpClient).baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        String phone=UserInfo.getInstance().getPhone();

        Gson gson=new Gson();
        Map paramItem=new HashMap();
        paramItem.put("name","手机品牌");
        paramItem.put("value",deviceBrand);

        Map paramItem1=new HashMap();
        paramItem1.put("name","手机型号");
        paramItem1.put("value",systemModel);

        Map paramItem2=new HashMap();
        paramItem2.put("name","系统版本");
        paramItem2.put("value",systemVersion);

        // Request body shape: {"info":[{"time":millis,"name":"phoneInfo","value":[{"name","value"}
        // x3]}]}.
        Map phoneInfo=new HashMap();
        phoneInfo.put("time",System.currentTimeMillis()+"");
        phoneInfo.put("name","phoneInfo");
        List subList=new ArrayList();
        subList.add(paramItem);
        subList.add(paramItem1);
        subList.add(paramItem2);
        phoneInfo.put("value",subList);

        List list=new ArrayList();
        list.add(phoneInfo);
        Map param=new HashMap();
        param.put("info", list);
        String paramStr=gson.toJson(param);
        MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(JSON, paramStr);
        // Both the result and the error are discarded. A failed upload is neither retried nor
        // reported.
        retrofit.create(NetworkService.class).saveInfos(phone,UserInfo.getInstance().getToken(),body).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<RetrofitResultUtils>()
                {
                    @Override
                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception
                    {
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                    }
                });
    }

    /**
     * 获取定位信息，并上传到服务器
     */
    private void uploadLocationInfo()
    {
        Log.i("locationTest","1    "+ Thread.currentThread().getId()+"  "+Thread.currentThread().getName());
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 网络定位可用时才请求定位
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            // If neither fine nor coarse location is granted, the method returns without
            // requesting a location.
            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            // minTime and minDistance of 0 ask for the first fix as soon as possible. Callbacks
            // run on the main looper.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    Log.i("locationTest", "纬度为：" + location.getLatitude());
                    Log.i("locationTest", "经度为：" + location.getLongitude());
                    Log.i("locationTest",Thread.currentThread().getId()+"  "+Thread.currentThread().getName());
                    // The listener removes itself on the first fix, so each request uploads at
                    // most one position.
                    locationManager.removeUpdates(this);
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    HTTPSCerUtils.setHostNameVerifier(builder);
                    OkHttpClient mOkHttpClient = builder.
                            connectTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
                    Retrofit retrofit = new Retrofit.Builder().client(mOkHttpClient).baseUrl(UrlsPorts.getUrlHead())
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();

                    // Same body shape as the phone info, named "positionInfo". Latitude and
                    // longitude are sent as JSON numbers.
                    Map param11=new HashMap();
                    param11.put("name","纬度");
                    param11.put("value",location.getLatitude());

                    Map param12=new HashMap();
                    param12.put("name","经度");
                    param12.put("value",location.getLongitude());

                    Map param13=new HashMap();
                    param13.put("time",System.currentTimeMillis()+"");
                    param13.put("name","positionInfo");
                    List subList1=new ArrayList();
                    subList1.add(param11);
                    subList1.add(param12);
                    param13.put("value",subList1);

                    List list1=new ArrayList();
                    list1.add(param13);
                    Map param14=new HashMap();
                    param14.put("info", list1);
                    Gson gson=new Gson();
                    String paramStr1=gson.toJson(param14);
                    MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
                    RequestBody body1 = RequestBody.create(JSON, paramStr1);
                    retrofit.create(NetworkService.class).saveInfos(UserInfo.getInstance().getPhone(),UserInfo.getInstance().getToken(),body1).subscribeOn(Schedulers.io())
                            .subscribe(new Consumer<RetrofitResultUtils>()
                            {
                                @Override
                                public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception
                                {
                                    // Only a result of 0 is logged as success. Any other result is
                                    // dropped without action.
                                    if(retrofitResultUtils.getResult()==0)
                                    {
                                        Log.i("locationTest",Thread.currentThread().getId()+"  "+Thread.currentThread().getName());
                                    }
                                }
                            }, new Consumer<Throwable>()
                            {
                                @Override
                                public void accept(Throwable throwable) throws Exception
                                {
                                    Log.i("locationTest",Thread.currentThread().getId()+"  "+Thread.currentThread().getName());
                                }
                            });
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                    Log.i("locationTest","onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider)
                {

                }

                @Override
                public void onProviderDisabled(String provider)
                {

                }
            }, Looper.getMainLooper());
        }
    }
}

/*
 * Drives the device firmware (MCU) update screen: it checks the BLE link and port state, asks the
 * server for the latest firmware version and compares it with the device's reported version, and
 * on confirmation hands a package file to the device transfer model. The package comes from the
 * path recorded in the SQLite table newSoftVersion when that copy is not older than the network
 * version; otherwise it is downloaded into FilePaths.MCU first. The updateEnable flag gates
 * startUpdate and is set by the version check, a failed transfer or cancel. While a package is
 * prepared and sent, the DeviceInfo port mode is HARDWARE_UPDATING; the success, failure, cancel
 * and download-failure paths set it back to FREE. The constructor registers a disconnect receiver,
 * so destroy() must be called to unregister it.
 */
package com.cytatro.CommonPresenter.Activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.McuNetVersion;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.CommonModel.BLE.Update.IMcuUpdateCallback;
import com.cytatro.CommonModel.BLE.Update.IModelMcu2Device;
import com.cytatro.CommonModel.BLE.Update.ModelMcu2DeviceSelf;
import com.cytatro.CommonModel.NetWork.IGetNetMcuResult;
import com.cytatro.CommonModel.NetWork.IModelGetMcuVersion;
import com.cytatro.CommonModel.NetWork.ModelGetMcuVersion;
import com.cytatro.CommonModel.NetWork.ProgressListener;
import com.cytatro.CommonModel.NetWork.ProgressResponseBody;
import com.cytatro.CommonView.Interface.IViewMcuUpdate;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.McuVersionUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/*
 *** MCU网络升级Presenter ***
 */

public class PreMcuUpdate implements IPreMcuUpdate{
    private static final String TAG = "PreMcuUpdate";
    /**
     * Last whole-percent transfer progress seen. onProcess only acts when the new percent differs
     * from this value.
     */
    int progressChange; //升级进度
    String deviceMcuVersion;
    // 进度变化计数, 用于升级超时检测
    int datanum = 1;
    /**
     * Set only when startUpdate finds a stored package row. After a fresh download succeeds, the
     * file at this path is deleted.
     */
    String localMcuLoc; //版本地址
    String localMcuVersion; //版本号
    /**
     * updateAddress and updateSize are the arguments handed to ModelMcu2DeviceSelf. updateAddress
     * comes from the stored row or from the download's onComplete.
     */
    String updateAddress;
    String updateVersion;
    int updateSize;
    /**
     * downloadMcuSuccess is written by the download callbacks on an IO thread before they emit,
     * and read by the main-thread consumer in startUpdate. updateEnable is the only gate on
     * startUpdate.
     */
    boolean downloadMcuSuccess,updateEnable;    // 是否下载成功的标志
    SQLiteDatabase xdshDB;
    IViewMcuUpdate viewMcuUpdate;
    IModelMcu2Device modelMcu2Device = null;
    IModelGetMcuVersion modelGetMcuVersion;
    XdshApplication app;
    /**
     * Emitter of the Observable created in startUpdate. The download callbacks push 0 on failure
     * and 1 on success; the consumer ignores the value and reads downloadMcuSuccess instead.
     */
    ObservableEmitter emitterDownloadMcu;
    /**
     * The Retrofit download subscription, disposed by destroy() and after a write error in onNext.
     */
    Disposable disposeDownloadMcu;
    /**
     * Subscription of the 5-second stall watchdog; it is non-null only while the watchdog runs.
     */
    Disposable disposeListener;

    // 蓝牙断开广播接收者,强制终止升级操作
    BroadcastReceiver brDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reacts only to the action added in getFilter. The watchdog is stopped first so it
            // cannot call cancel() on a transfer that is being torn down here.
            if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")){
                // 若正在进行升级操作
                destroyListener();
                // modelMcu2Device is non-null only between startSendMcu and the end of a transfer.
                // So the transfer is suspended and the port freed only when one is running;
                // otherwise only the display reset below runs.
                if( modelMcu2Device != null){
                    modelMcu2Device.suspend();
                    modelMcu2Device = null;
                    viewMcuUpdate.cancelLoadingDialog();
                    viewMcuUpdate.setToast("升级失败！");
                    DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
                }
                viewMcuUpdate.setTxtReminder("蓝牙未连接,请先连接蓝牙！");
                viewMcuUpdate.setReminderColor(Color.parseColor("#C0C0C0"));
                viewMcuUpdate.setCenterText("检查更新");
                viewMcuUpdate.setCenterTextColor(Color.parseColor("#C0C0C0"));
                viewMcuUpdate.view_gone();
                viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));

                viewMcuUpdate.setLoadingwater(0);
                viewMcuUpdate.setupdateLog(false);

                // Blocks startUpdate until a later checkBLE, made while connected, finds a newer
                // version again.
                updateEnable = false;
            }
        }
    };

    /**
     * Reads the soft revision here only for logging; the other methods re-read DeviceInfo each
     * time. The receiver registered here stays active until destroy().
     */
    public PreMcuUpdate(IViewMcuUpdate viewMcuUpdate){
        this.viewMcuUpdate = viewMcuUpdate;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        // 获取硬件版本号
        deviceMcuVersion = DeviceInfo.getInstance().getSoftRev();
        Log.i(TAG, "设备版本为：" + deviceMcuVersion);

        updateEnable = false;
        downloadMcuSuccess = false;
        SystemCall.registerAppReceiver(app, brDisconnect, getFilter());
    }

    /**
     * Three cases: link down, port busy (for example HARDWARE_UPDATING during a transfer), or
     * free. Only the free case sends the version request, starts the network check and reads the
     * PNP ID.
     */
    @Override
    public void checkBLE(){
        // 蓝牙连接判定
        if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED){
            viewMcuUpdate.setTxtReminder("蓝牙未连接,请先连接蓝牙！");
            viewMcuUpdate.setCenterText("检查更新");
            viewMcuUpdate.setCenterTextColor(Color.parseColor("#C0C0C0"));
            updateEnable = false;
            viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
            viewMcuUpdate.setupdateLog(false);
        }else if(DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE){   //若蓝牙号被占用
            viewMcuUpdate.setTxtReminder("蓝牙端口被占用！");
            viewMcuUpdate.setReminderColor(Color.BLACK);
            updateEnable = false;
            viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
            viewMcuUpdate.setupdateLog(false);
        }else {
            //若可以升级请求查询硬件版本
            requestGetSoftVer();
            //查看是否有新版本
            McuUpdate();
            // The network check runs asynchronously. Its comparison uses whatever soft revision
            // DeviceInfo holds when the server reply arrives.
            findBleType();
        }
    }

    /**
     * Starts a read of the PNP ID characteristic and returns silently when there is no manager or
     * no characteristic. The value read is not consumed anywhere in this class.
     */
    @Override
    public void findBleType() {
        BleManager bleManager = BleManager.getInstance();
        if (bleManager == null)
        {
            return;
        }
        BluetoothGattCharacteristic deviceInfoChar  = bleManager.getPNPID();
        if (deviceInfoChar == null)
        {
            return;
        }
        bleManager.readCharacteristic(deviceInfoChar);
    }

    /**
     * Creates a fresh version model on each call and starts the request. Its callbacks update the
     * view, the app-wide new-firmware flag and a broadcast ("getNewMCU" or "noNewMCU").
     */
    @Override
    public void McuUpdate(){
        // 获取网络MCU版本号
        modelGetMcuVersion = new ModelGetMcuVersion(new IGetNetMcuResult() {
            @Override
            public void onSuccess() {
                // 判断最新版本是否大于当前硬件版本

                if(McuVersionUtils.compareMcu(DeviceInfo.getInstance().getSoftRev(), McuNetVersion.getInstance().getMcuNetVersion())){
                    viewMcuUpdate.setTxtReminder("最新版本为  |  " + McuNetVersion.getInstance().getMcuNetVersion() +
                            "\n当前版本为  |  " + DeviceInfo.getInstance().getSoftRev());
                    viewMcuUpdate.setReminderColor(Color.parseColor("#D8D8D8"));
                    viewMcuUpdate.setCenterText("确认更新");
                    viewMcuUpdate.setCenterTextColor(Color.parseColor("#0FB5EF"));
                    viewMcuUpdate.setLoadingwater(0);
                    viewMcuUpdate.setupdateLog(true);
                    // Enabling updates here is what lets the next startUpdate call proceed.
                    updateEnable = true;
                    app.sendBroadcast(new Intent("getNewMCU"));
                    app.setHasNewMcu(true);
                }else {
                    // In this branch updateEnable is left unchanged. A null device version is
                    // shown as a fetch failure next to the network version.
                    if(DeviceInfo.getInstance().getSoftRev() == null){
                        viewMcuUpdate.setTxtReminder("最新版本为  |  " + McuNetVersion.getInstance().getMcuNetVersion()
                                +"\n当前版本为  |  " + "获取失败");
                    }else {
                        viewMcuUpdate.setTxtReminder("当前已是最新版本  |  " +
                                DeviceInfo.getInstance().getSoftRev());
                    }
                    viewMcuUpdate.setCenterText("检查更新");
                    viewMcuUpdate.setCenterTextColor(Color.parseColor("#0FB5EF"));
                    viewMcuUpdate.setLoadingwater(0);
                    viewMcuUpdate.setupdateLog(true);
                    app.sendBroadcast(new Intent("noNewMCU"));
                    app.setHasNewMcu(false);
                }
                viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
            }


            @Override
            public void onFail() {
                // A failed network check reports no new firmware but leaves updateEnable and the
                // update-log visibility as they were.
                app.sendBroadcast(new Intent("noNewMCU"));
                app.setHasNewMcu(false);
                if(DeviceInfo.getInstance().getSoftRev() == null){
                    viewMcuUpdate.setTxtReminder("最新版本为  |  " + "获取失败" +
                            "\n当前版本为  |  " + "获取失败");
                }else {
                    viewMcuUpdate.setTxtReminder("最新版本为  |  " + "获取失败" +
                            "\n当前版本为  |  " + DeviceInfo.getInstance().getSoftRev());
                }
                viewMcuUpdate.setCenterText("检查更新");
                viewMcuUpdate.setCenterTextColor(Color.parseColor("#0FB5EF"));
                viewMcuUpdate.setLoadingwater(0);
                viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
            }
        });
        modelGetMcuVersion.getNetMcu();
    }

    /**
     * Does nothing unless the version check has enabled updates. The port is marked
     * HARDWARE_UPDATING first, so checkBLE and requestGetSoftVer refuse to act until one of the
     * end paths frees it.
     */
    @Override
    public void startUpdate() {
        if(!updateEnable){
            return;
        }
        viewMcuUpdate.showLoadingDialog();
        DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.HARDWARE_UPDATING);
        // 查询数据库
        Cursor select_sql = xdshDB.rawQuery("select version,location,size from newSoftVersion where type='mcu' and deviceName = ?",
                new String[]{McuNetVersion.getInstance().getDeviceName()});

             // 下载文件夹路径
        FileUtils.createFolder(FilePaths.MCU);
        // The file name is the network version string. For example, version "V1.3" is saved as
        // FilePaths.MCU + "/V1.3.bin".
        final String saveLocation = FilePaths.MCU + "/" + McuNetVersion.getInstance().getMcuNetVersion() + ".bin";
        //数据库保存版本
        if (select_sql.getCount() > 0) {
            // 此时数据库保存着Mcu软件包的下载
            select_sql.moveToNext();
            // Only the first matching row is used; its columns follow the select order (version,
            // location, size).
            localMcuVersion = select_sql.getString(0);
            localMcuLoc = select_sql.getString(1);
            Log.i(TAG, "本地版本为：" + localMcuLoc);
            int localSize = select_sql.getInt(2);
            // 检查是否为最新
                if (!McuVersionUtils.compareMcu(localMcuVersion, McuNetVersion.getInstance().getMcuNetVersion())) {
                    updateAddress = localMcuLoc;
                    updateVersion = localMcuVersion;
                    updateSize = localSize;
                    Log.i(TAG, "从本地升级" + updateAddress + "   " + updateVersion + "  " + updateSize);
                    startSendMcu();
                    // The reuse path closes the cursor before returning; the download path closes
                    // it just below.
                    select_sql.close();
                    return;
                }

        }
        // 在上面所有情况未 return ,跳入此处重新下载
        select_sql.close();
        viewMcuUpdate.setLoadingDialogTxt("正在下载新版本...");
        // 下载新的软件
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                    emitterDownloadMcu = e;
                    downloadNetMcu(McuNetVersion.getInstance().getUrl(), saveLocation);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (downloadMcuSuccess) {
                            Log.i(TAG, "下载新版本成功！");
                            // updateAddress was already set in onComplete before the value was
                            // emitted. The size comes from the network metadata, not from the
                            // written file.
                            updateSize = (int)McuNetVersion.getInstance().getSize();
                            updateVersion = McuNetVersion.getInstance().getMcuNetVersion();
                            startSendMcu();
                        } else {
                            viewMcuUpdate.setToast("下载新版本失败！");
                            viewMcuUpdate.setLoadingDialogTxt("下载新版本失败！");
                            viewMcuUpdate.cancelLoadingDialog();
                            DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached only if the Observable's subscribe throws, as the download
                        // callbacks report failure through onNext(0).
                        viewMcuUpdate.setToast("下载新版本失败！");
                        viewMcuUpdate.cancelLoadingDialog();
                        DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
                    }
                });
    }

    // 内部调用方法
    private void startSendMcu(){
        // Builds the transfer model with the file path and size, then start() begins sending. Each
        // terminal callback sets modelMcu2Device to null, which is how the receiver, cancel and
        // destroy tell that no transfer is active.
        modelMcu2Device = new ModelMcu2DeviceSelf(new IMcuUpdateCallback() {
            @Override
            public void onSuccess() {
                // 清除监听
                destroyListener();
                viewMcuUpdate.cancelLoadingDialog();
                viewMcuUpdate.setTxtReminder("最新版本为  |  " + McuNetVersion.getInstance().getMcuNetVersion());
                viewMcuUpdate.setCenterText("更新完成");
                viewMcuUpdate.setCenterTextColor(Color.parseColor("#C0C0C0"));
                viewMcuUpdate.setLoadingwater(0);
                viewMcuUpdate.view_gone();
                viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
                updateEnable = false;
                // 不显示任何mcu信息
                app.control_softrev = 0;
                // Later screens and checks see no firmware version until DeviceInfo receives a new
                // one from the device.
                DeviceInfo.getInstance().setSoftRev(null);
                // 释放硬件
                DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
                app.sendBroadcast(new Intent("updateMcuDone"));
                app.setHasNewMcu(false);
                modelMcu2Device = null;
            }

            @Override
            public void onFail() {
                // 清除监听
              destroyListener();
                viewMcuUpdate.cancelLoadingDialog();
                viewMcuUpdate.setToast("升级失败！");
                viewMcuUpdate.setCenterText("确认更新");
                viewMcuUpdate.setCenterTextColor(Color.parseColor("#0FB5EF"));
                viewMcuUpdate.setLoadingwater(0);
                viewMcuUpdate.view_gone();
                viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
                DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
                // Leaves updateEnable true so the user can retry; updateAddress and updateSize
                // still hold the same package.
                updateEnable = true;
                modelMcu2Device = null;
            }

            @Override
            public void onInitial() {

            }

            @Override
            public void onProcess(float updateProcess) {
                // Progress arrives as a fraction and is truncated to a percent: 0.457 becomes 45.
                // Repeated values are ignored, so datanum counts distinct percents.
                int process = (int) (updateProcess * 100);
                if(progressChange!= process){
                    progressChange = process;
                    viewMcuUpdate.setLoadingwater(process);
                    datanum++;
                    // The stall watchdog starts when the percent first equals 1 and is stopped at
                    // 100.
                    if(process ==1){
                        addListener();
                        Log.i("jingjing","监听开始 ");
                    }
                    if(process ==100){
                        destroyListener();
                        Log.i("jingjing","监听结束 ");
                    }
                }

            }
        }, updateAddress, updateSize);
        modelMcu2Device.start();
    }



    @Override
    public void cancel(){
        destroyListener();
        if (modelMcu2Device != null){
            modelMcu2Device.suspend();
            modelMcu2Device = null;
        }
        viewMcuUpdate.setToast("升级失败！");
        viewMcuUpdate.setCenterText("确认更新");
        viewMcuUpdate.setCenterTextColor(Color.parseColor("#0FB5EF"));
        viewMcuUpdate.setWaterColor(Color.parseColor("#FFFFFF"));
        viewMcuUpdate.setLoadingwater(0);
        viewMcuUpdate.view_gone();
        DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
        updateEnable = true;

    }

    @Override
    public void destroy() {
        app.unregisterReceiver(brDisconnect);
        destroyListener();
        if (disposeDownloadMcu != null){
            disposeDownloadMcu.dispose();
        }
        if (modelMcu2Device != null){
            modelMcu2Device.destroy();
            modelMcu2Device = null;
            DeviceInfo.getInstance().setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
        }
    }



    // 每5秒检查一次升级进度, 进度无变化则判定超时并取消升级
    @Override
    public void addListener() {
        // The snapshot lives in a one-element array so the inner Consumer can update it. On each
        // tick, if datanum has grown since the last tick, the snapshot is updated; otherwise the
        // transfer is cancelled. Example: at the first tick the snapshot 0 is below datanum (at
        // least 1), so it becomes, say, 5. If no new percent arrives by the next tick, 5 < 5 is
        // false and cancel() runs, so the earliest timeout is about 10 seconds after the watchdog
        // starts.
        final int [] num = {0};

        disposeListener = Flowable.interval(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {



                        if(num[0] < datanum){
                            num[0] = datanum;

                            Log.i("jingjing","repeat " + num[0] + "   :" + datanum );
                        }else {
                            // cancel() already disposes the watchdog, so this subscription is
                            // ended from inside its own tick.
                            cancel();
                            destroyListener();
                            Log.i("jingjing","超时 " + num[0] + "   :" + datanum );
                        }
                    }
                });

    }

    @Override
    public void destroyListener() {
        if (disposeListener != null) {
            disposeListener.dispose();
            disposeListener = null;
        }
    }




    // 下载MCU软件包网络请求
    private void downloadNetMcu(String url, final String address){
      // Builds a dedicated OkHttp client with the hostname verifier from HTTPSCerUtils, a
      // 10-second connect timeout and 5-second read and write timeouts.
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      HTTPSCerUtils.setHostNameVerifier(builder);
      OkHttpClient okHttpClient = builder
                .addNetworkInterceptor(new Interceptor() {
                  @Override
                  public Response intercept(Chain chain) throws IOException {
                    //拦截
                    Response response = chain.proceed(chain.request());
                    //包装响应体并返回
                      return response.newBuilder()
                              .body(new ProgressResponseBody(response.body(),
                                      new ProgressListener() {
                                        @Override
                                        public void onProgress(long progress, long total, boolean done) {
                                        }
                                      }))
                              .build();
                  }
                })
              .connectTimeout(10, TimeUnit.SECONDS)
              .writeTimeout(5, TimeUnit.SECONDS)
              .readTimeout(5, TimeUnit.SECONDS)
              .build();
      //创建Retrofit
      Retrofit retrofit = new Retrofit.Builder()
              .client(okHttpClient)
              .baseUrl(UrlsPorts.getUrlHead())
              .addConverterFactory(GsonConverterFactory.create())
              .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
              .build();
      //获取接口
      NetworkService networkService = retrofit.create(NetworkService.class);
      //发起请求并处理
      networkService.getNetMcu(url)
              .subscribeOn(Schedulers.io())
              .observeOn(Schedulers.io())
              .subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {
                  disposeDownloadMcu = d;
                }

                @Override
                public void onNext(ResponseBody responseBody) {
                  try {
                    // The body is copied to the target file in 1 KB chunks, flushing after each
                    // chunk.
                    InputStream stringStream = responseBody.byteStream();

                    File file = new File(address);
                    FileOutputStream output =  new FileOutputStream(file);


                    BufferedInputStream inBuff=new BufferedInputStream(stringStream);
                    try {
                      byte[] buf = new byte[1024];
                      int len = -1;
                      while ((len = inBuff.read(buf)) != -1) {
                        Log.i("MCU_downLoadTest", Arrays.toString(buf));
                        output.write(buf, 0, len);
                        output.flush();
                      }
                      //关闭输出流开启的缓冲区数据写出
                      output.close();
                      //关闭资源
                      inBuff.close();
                      stringStream.close();
                    } catch (IOException e) {
                      e.printStackTrace();
                      // The inner catch rethrows so that the outer catch does the cleanup.
                      throw e;
                    } finally {
                      // Runs after the normal close too; closing a FileOutputStream twice has no
                      // further effect.
                      output.close();
                    }
                  } catch (IOException e) {
                    e.printStackTrace();
                    // After dispose Retrofit delivers no more callbacks, so onError is called
                    // directly to delete the partial file and report the failure.
                    responseBody.close();
                    disposeDownloadMcu.dispose();
                    onError(e);
                  }
                }

                @Override
                public void onError(Throwable throwable) {
                    //请求异常
                  Log.i("MCU_downLoadTest", "fail");
                    // Removes any partial file so a failed download never leaves a package at the
                    // path a later attempt uses.
                    FileUtils.deleteFile(address);
                    downloadMcuSuccess = false;
                    if (emitterDownloadMcu != null){
                        emitterDownloadMcu.onNext(0);
                    }
                }


                @Override
                public void onComplete() {
                    //请求完成
                  Log.i("MCU_downLoadTest", "success");
                    // updateAddress and the success flag are set before emitting 1, because the
                    // main-thread consumer reads them when the value arrives.
                    updateAddress = address;
                    downloadMcuSuccess = true;
                    // 保存到数据库
                    xdshDB.execSQL( "delete from newSoftVersion where type='mcu'");
                    xdshDB.execSQL("insert into newSoftVersion values(null, ?, ?, ?, ?, ?)",
                             new String[]{"mcu", McuNetVersion.getInstance().getMcuNetVersion(), address,
                                        "" + (int)McuNetVersion.getInstance().getSize(), McuNetVersion.getInstance().getDeviceName()});
                    // Deletes the previously stored package, known only when startUpdate read a
                    // row, so one package file is kept.
                    if (localMcuLoc != null){
                        FileUtils.deleteFile(localMcuLoc);
                    }
                    if (emitterDownloadMcu != null){
                        emitterDownloadMcu.onNext(1);
                    }

                }
              });
    }

    // 配置蓝牙断开广播接收者
    private IntentFilter getFilter() {
        // The single action here is the only one brDisconnect checks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Repeats the checkBLE guards so the frame is sent only while connected with a free port. It
     * writes a fixed five-byte frame through the characteristic from getBgcSend; the reply is not
     * handled in this class.
     */
    private void requestGetSoftVer() {
        if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED){
            return;
        }
        if(DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE){
            return;
        }

        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(),
                BleManager.getInstance(),
                new byte[]{0x55, (byte) 0xaa, 0x02, (byte) 0x91, 0x00});
    }
}

/*
 * Fetches the newest firmware version for the connected device and stores it in the McuNetVersion
 * singleton, to be compared with the device's own firmware. getNetMcu builds a client and sends
 * the user's phone and token, a three-character series cut from the connected device name and the
 * fixed type "mcu". It handles the reply on the main thread. The outcome goes to the
 * IGetNetMcuResult given to the constructor, and a -100 result with two or more open activities
 * also triggers backLoginin.
 */
package com.cytatro.CommonModel.NetWork;

import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.McuNetVersion;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.BackgroundMaintenance;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * description:最新版本获取
 */

public class ModelGetMcuVersion implements IModelGetMcuVersion {
    private static final String TAG = "ModelGetMcuVersion";
    XdshApplication app;
    /**
     * Receiver of every outcome of getNetMcu, fixed at construction.
     */
    IGetNetMcuResult result;

    public ModelGetMcuVersion(IGetNetMcuResult result) {
        app = XdshApplication.getInstance();
        this.result = result;
    }

    @Override
    public void getNetMcu() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient okHttpClient = builder
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        networkService.getMcuVersion(UserInfo.getInstance().getPhone(), //用户账户
                UserInfo.getInstance().getToken(), //用户token
                DeviceInfo.getInstance().getConnectedName().substring(2, 5), //设备系列
                "mcu") //当前登录的版本信息，app或者mcu
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                        if (retrofitResultUtils.getResult() == 0) {
                            //得到最新硬件版本，存储起来,用于和当前硬件固件版本比较
                            Map<String, ?> map = (Map<String, ?>) retrofitResultUtils.getInfo();

                            if (map == null) {
                                result.onFail();
                                return;
                            }
                            McuNetVersion.getInstance().setMcuNetVersion((String) map.get("firmwareVersion"));
                            // Gson reads JSON numbers in an untyped map as Double, hence this
                            // cast. A size sent as a string would throw ClassCastException, which
                            // RxJava routes to the error consumer and so to onFail.
                            McuNetVersion.getInstance().setSize((Double) map.get("size"));
                            McuNetVersion.getInstance().setUrl((String) map.get("downUrl"));
                            // The series is read from the device name again at reply time, so it
                            // reflects whichever device is connected then.
                            McuNetVersion.getInstance().setDeviceName(DeviceInfo.getInstance().getConnectedName().substring(2, 5));

                            McuNetVersion.getInstance().setUpdateLog((String) map.get("updateLog"));
                            Log.i(TAG, "获取新版本成功,新版本为" + map.get("firmwareVersion"));
                            //得到网络新版本成功
                            result.onSuccess();
                        } else {
                            //版本校验失败且聊天前台显示settingActivity的固件版本
                            if (retrofitResultUtils.getResult() == -100
                                    && XdshApplication.getInstance().getCurrentActivityNum() >= 2) {
                                BackgroundMaintenance.backLoginin();
                            }
                            result.onFail();
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Network errors and exceptions thrown by the success consumer both end here,
                    // leaving McuNetVersion only as far filled as the setters got.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        result.onFail();
                    }
                });
    }
}

/*
 * Asks the server for the newest app release of a given type and records the answer in the shared
 * AppNetVersion singleton before notifying the caller. Each getLatestApp call builds its own
 * short-timeout HTTP client and Retrofit service, runs the request on an IO thread and handles the
 * reply on the Android main thread. A result of 0 with a version fills AppNetVersion with url,
 * size, forced flag and log. A null version, or a network error, stores the installed app version
 * instead. Result -100 with two or more open activities also triggers
 * BackgroundMaintenance.backLoginin before onFail.
 */
package com.cytatro.CommonModel.NetWork;

import com.cytatro.Been.RealBean.AppNetVersion;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.BackgroundMaintenance;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * description：
 * （1）检查最新app是否还在服务器中
 */


public class CheckApp implements ICheckApp {

    /**
     * Application singleton, read for the installed app version when no newer release is reported
     * or the request fails.
     */
    private XdshApplication app;

    public CheckApp() {
        app = XdshApplication.getInstance();
    }

    @Override
    public void getLatestApp(String appTypeName, final ICheckAppResult result) {

        // Tight limits (2 s connect, 1 s read and write) make an unreachable server fail fast,
        // while retryOnConnectionFailure still lets OkHttp retry after a connection failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient okHttpClient = builder
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        // The second argument is always the fixed string "1". Replies are observed on the main
        // thread, so both consumers below may touch UI.
        networkService.getAPP(appTypeName, "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @Override
                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                        String url;
                        String version;
                        String updatalog;
                        boolean forceFlag;
                        int size;

                        // For a non-zero result, only -100 while at least two activities are open
                        // leads to backLoginin. For example, -100 with 3 activities calls it,
                        // while -100 with 1 activity, or any other code such as 5, just reports
                        // onFail.
                        if (retrofitResultUtils.getResult() != 0) {
                            //版本校验失败且聊天前台显示
                            if (retrofitResultUtils.getResult() != -100
                                    || XdshApplication.getInstance().getCurrentActivityNum() < 2) {
                                //版本获取失败
                                result.onFail();
                                return;
                            }
                            BackgroundMaintenance.backLoginin();
                            result.onFail();
                            return;
                        }

                        //"url":"","size":"","forcible":"","version":"","updateLog":""
                        url = retrofitResultUtils.getUrl();
                        size = retrofitResultUtils.getSize();
                        // Only a forcible value of exactly 1 marks the update as mandatory; 0, 2
                        // or any other value leaves it optional.
                        if (retrofitResultUtils.getForcible() == 1) {
                            forceFlag = true;
                        } else {
                            //不是强制为false
                            forceFlag = false;
                        }
                        version = retrofitResultUtils.getVersion();
                        //如果最新版本为null，即最新版本就是当前版本，无需更新
                        if (version == null) {
                            result.onSuccess();
                            // Records the installed version as the latest one, so AppNetVersion
                            // names the current app rather than a stale value.
                            AppNetVersion.getInstance().setVersion(app.getAppVersion());
                            return;
                        }
                        //否则有最新版本
                        updatalog = retrofitResultUtils.getUpdateLog();
                        // The server text carries the two characters backslash and n where breaks
                        // belong, and each pair becomes a real line break for display.
                        updatalog = updatalog.replace("\\n", "\n");

                        AppNetVersion instance = AppNetVersion.getInstance();
                        instance.setForcible(forceFlag);
                        instance.setVersion(version);
                        instance.setUrl(url);
                        instance.setUpdateLog(updatalog);
                        instance.setSize(size);
                        result.onSuccess();

                    }
                }, new Consumer<Throwable>() {
                    // Timeouts, connection errors and exceptions thrown inside the success
                    // consumer all arrive here, because RxJava routes them to the error consumer.
                    // The installed version is stored before onFail.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        //版本获取失败
                        AppNetVersion.getInstance().setVersion(app.getAppVersion());
                        result.onFail();
                    }
                });
    }

    /**
     * Outcome callbacks, invoked on the Android main thread. onFail covers server errors, network
     * errors and the re-login case alike.
     */
    public interface ICheckAppResult {
        void onSuccess();

        void onFail();
    }
}

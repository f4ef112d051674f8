/*
 * Wraps the Retrofit NetworkService calls behind a lazily created singleton, turning each request
 * into a Flowable that is subscribed at once with the caller's success and error consumers. Every
 * wrapper calls getService, which builds a new OkHttpClient and Retrofit with four-second
 * timeouts, no connection retry and the base URL from UrlsPorts. Most wrappers run the request on
 * the io scheduler and deliver results on a scheduler the caller passes in; saveMotion, the two
 * upload wrappers and appendEcgLog take no scheduler and run the call on the calling thread, as
 * noted on each.
 */
package com.cytatro.Share.NetWork;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkRequests {
    private NetworkRequests() {
    }

    /**
     * Created on first use by getInstance and never reset.
     */
    private static NetworkRequests instance;

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static NetworkRequests getInstance() {
        if (instance == null) {
            synchronized (NetworkRequests.class) {
                if (instance == null) {
                    instance = new NetworkRequests();
                }
            }
        }
        return instance;
    }

    public NetworkService getService() {
        // A new client and Retrofit are built on every call, so the base URL is read from
        // UrlsPorts each time, and each client gets its own connection pool rather than sharing
        // one across requests.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The builder is handed to HTTPSCerUtils before build, so whatever host-name verifier it
        // installs applies to this client.
        HTTPSCerUtils.setHostNameVerifier(builder);
        // Connect, write and read each time out after 4 seconds; with retryOnConnectionFailure
        // off, a dropped connection reaches onError instead of being retried.
        OkHttpClient client = builder
                .connectTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // Retrofit rejects a base URL that does not end in a slash, and relative paths such as
        // openUser/login are resolved against it; Gson maps the response JSON to
        // RetrofitResultUtils and the RxJava2 adapter lets the interface return Flowable and
        // Observable.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        return networkService;
    }

    /**
     * 获取验证码请求
     *
     * @param phone
     * @param type
     * @param onSuccess
     * @param onError
     * @param scheduler
     */
    public void requestVerifyCode(String phone, String type,
                                  Consumer<? super RetrofitResultUtils> onSuccess,
                                  Consumer<? super Throwable> onError,
                                  Scheduler scheduler) {
        // The Flowable is cold, so nothing is sent until subscribe. subscribeOn(io) runs the HTTP
        // call off the calling thread and observeOn(scheduler) delivers the result or error on the
        // caller's scheduler, for example the Android main thread for UI updates.
        Flowable<RetrofitResultUtils> requestCode = getService().requestVerifyCode(phone, type);
        // The Disposable from subscribe is not kept, so the caller has no handle to cancel the
        // request.
        requestCode.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }

    /**
     * 重置登录密码请求
     *
     * @param phone
     * @param pwd
     * @param code
     * @param onSuccess
     * @param onError
     * @param scheduler
     */
    public void modifyPwd(String phone, String pwd, String code,
                          Consumer<? super RetrofitResultUtils> onSuccess,
                          Consumer<? super Throwable> onError,
                          Scheduler scheduler) {
        // Same pattern as requestVerifyCode: phone, pwd and code are posted as form fields to
        // openUser/modifyPwd.
        Flowable<RetrofitResultUtils> requestCode = getService().modifyPwd(phone, pwd, code);
        requestCode.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }

    public void getNewMsgNum(String phone, String token, String sender, String receiver,
                             Consumer<? super RetrofitResultUtils> onSuccess,
                             Consumer<? super Throwable> onError,
                             Scheduler scheduler) {
        // phone and token travel as headers, sender and receiver as form fields.
        Flowable<RetrofitResultUtils> requestCode = getService().getNewMsgNum(phone, token, sender, receiver);
        requestCode.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }

    public void getPersonalInfo(String phone, String token, String targetPhone,
                                Consumer<? super RetrofitResultUtils> onSuccess,
                                Consumer<? super Throwable> onError,
                                Scheduler scheduler) {
        // targetPhone is sent in the form field named phone, separate from the phone header that
        // carries the caller's own number.
        Flowable<RetrofitResultUtils> requestCode = getService().getPersonalInfo(phone, token, targetPhone);
        requestCode.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }

    public void sendChartMessage(String phone, String token, RequestBody body,
                                 Consumer<? super RetrofitResultUtils> onSuccess,
                                 Consumer<? super Throwable> onError,
                                 Scheduler scheduler) {
        // body is posted unchanged under a JSON content-type header set by the interface, so it is
        // expected to hold JSON.
        Flowable<RetrofitResultUtils> requestCode = getService().sendChartMessage(phone, token, body);
        requestCode.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }

    public void getNoReadMsg(String phone, String token, String sender, String receiver,
                             Consumer<? super RetrofitResultUtils> onSuccess,
                             Consumer<? super Throwable> onError,
                             Scheduler scheduler) {
        Flowable<RetrofitResultUtils> requestCode = getService().getNoReadMsg(phone, token, sender, receiver);
        requestCode.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }

    public void saveMotion(String phone, String token, RequestBody body,
                           Consumer<? super RetrofitResultUtils> onSuccess,
                           Consumer<? super Throwable> onError) {
        Flowable<RetrofitResultUtils> requestCode = getService().saveMotion(phone, token, body);
        // With no subscribeOn, the adapter created by RxJava2CallAdapterFactory.create() executes
        // the call synchronously on the subscribing thread, so this method blocks until the
        // response or error arrives and runs both consumers on that thread.
        requestCode.subscribe(onSuccess, onError);
    }

    public void uploadEcgFiles(String phone, String token,
                               Map<String, RequestBody> ecgFiles,
                               Map<String, RequestBody> bodyPart,
                               Consumer<? super RetrofitResultUtils> onSuccess,
                               Consumer<? super Throwable> onError) {
        Flowable<RetrofitResultUtils> uploadEcgFile = getService().uploadEcgFiles(phone, token, ecgFiles, bodyPart);
        // observeOn(io) only moves callback delivery to an io thread; the synchronous call itself
        // still runs on the caller's thread, which blocks until the upload finishes.
        uploadEcgFile.observeOn(Schedulers.io()).subscribe(onSuccess, onError);
    }

    public void uploadEcgFiles2(String phone, String token,
                               Map<String, String> queryMap,
                               Map<String, RequestBody> bodyPart,
                               Consumer<? super RetrofitResultUtils> onSuccess,
                               Consumer<? super Throwable> onError) {
        // Unlike uploadEcgFiles, queryMap entries are appended to the URL query string, and only
        // bodyPart goes into the multipart body.
        Flowable<RetrofitResultUtils> uploadEcgFile = getService().uploadEcgFiles2(phone, token, queryMap, bodyPart);
        // Same threading as uploadEcgFiles: blocks the caller and delivers on io.
        uploadEcgFile.observeOn(Schedulers.io()).subscribe(onSuccess, onError);
    }

    public void appendEcgLog(String phone, String token,
                                int dataId, String log,
                                Consumer<? super RetrofitResultUtils> onSuccess,
                                Consumer<? super Throwable> onError) {
        Flowable<RetrofitResultUtils> uploadEcgFile = getService().appendEcgLog(phone, token, dataId, log);
        // dataId and log are posted as form fields; like the uploads, the caller blocks and the
        // consumers run on io.
        uploadEcgFile.observeOn(Schedulers.io()).subscribe(onSuccess, onError);
    }

    public void getMenus(String user_phone, String token, int type,
                         Consumer<? super RetrofitResultUtils> onSuccess,
                         Consumer<? super Throwable> onError,
                         Scheduler scheduler) {
        Flowable<RetrofitResultUtils> menus = getService().getMenus(user_phone, token, type);
        // Back to the io-then-scheduler pattern; type is sent as an int form field.
        menus.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(onSuccess, onError);
    }
}

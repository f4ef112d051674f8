/*
 * Downloads a file from a server path to a local file while reporting start, progress, error and
 * completion to an IDownloadProgress. A network interceptor wraps each response body so that read
 * progress reaches the caller as a 0–1 fraction. The request runs on an IO thread, and updateStart
 * is raised on the main thread at subscription. The body is copied to disk on an IO thread, so
 * error and completion callbacks arrive off the main thread. The Disposable kept in the disposable
 * field lets downloadBreak or destroy stop the current download.
 */
package com.cytatro.CommonModel.NetWork;

import android.util.Log;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.XdshApplication;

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

/**
 * description：
 * (1)从网络中下载最新app
 */

public class DownloadApp implements IDownloadApp {
    XdshApplication app;
    /**
     * Handle to the most recent download, set in onSubscribe. A second downloadApp call replaces
     * it, so only the latest download can be stopped.
     */
    Disposable disposable;

    public DownloadApp() {
        app = XdshApplication.getInstance();
    }

    @Override
    public void downloadApp(String apkAddress, final String toAddress, final IDownloadProgress downloadProgress) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        // The interceptor rebuilds each response around a ProgressResponseBody. Its listener's now
        // and total become a fraction, e.g. 512 of 2048 bytes gives 0.25, and the done flag is not
        // forwarded.
        OkHttpClient okHttpClient = builder
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder().body(
                                new ProgressResponseBody(originalResponse.body(),
                                        new ProgressListener() {
                                            @Override
                                            public void onProgress(long now, long total, boolean done) {
                                                downloadProgress.onProgress((float) now / (float) total);
                                            }
                                        }))
                                .build();
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        // The order of scheduler calls matters. The later subscribeOn(main) makes doOnSubscribe,
        // and so updateStart, run on the main thread, while the earlier subscribeOn(io) moves the
        // actual request onto an IO thread.
        networkService.getAppContent(apkAddress)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        downloadProgress.updateStart();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<ResponseBody>() {
                    // Set when copying to disk fails, so that onComplete, which still follows a
                    // normal onNext, does not report completion after an error was already
                    // reported.
                    boolean failed;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        Log.i("downLoadTest", "onNext" + Thread.currentThread().getId());
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            inputStream = responseBody.byteStream();
                            File file = new File(toAddress);
                            // Opening the stream creates the file at toAddress, or truncates one
                            // already there, so an older download is overwritten.
                            fileOutputStream = new FileOutputStream(file);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                            byte data[] = new byte[1024];
                            int end = -1;
                            // read returns how many bytes it filled, which may be below 1024 for
                            // the last chunk, so only data[0..end) is written.
                            while ((end = bufferedInputStream.read(data)) != -1) {
                                Log.i("downLoadTest", Arrays.toString(data));
                                fileOutputStream.write(data, 0, end);
                                fileOutputStream.flush();
                            }
                            fileOutputStream.close();
                            bufferedInputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                            downloadProgress.updateError();
                        } finally {
                            // Runs on both paths. On success the streams were already closed above
                            // and are passed to closeQuietly again.
                            FileUtils.closeQuietly(fileOutputStream);
                            FileUtils.closeQuietly(inputStream);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Request failures such as timeouts end here, and RxJava sends no
                        // onComplete after onError.
                        downloadProgress.updateError();
                    }

                    @Override
                    public void onComplete() {
                        if (!failed) {
                            downloadProgress.updateComplete();
                        }
                    }
                });


    }

    @Override
    public void downloadBreak() {
        // Disposing stops delivery for the current download but keeps the reference, so calling it
        // again only disposes the same handle.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void destroy() {
        // Same as downloadBreak, but also clears the field so the observer's Disposable is no
        // longer held.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }


    /**
     * Download callbacks. updateStart comes on the main thread, and the others arrive on the IO
     * thread described in downloadApp.
     */
    public interface IDownloadProgress {
        void updateStart();

        void onProgress(float schedule);

        void updateError();

        void updateComplete();
    }
}

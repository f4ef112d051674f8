/*
 * Drives the login screen's start-up gate. Construction runs initial() at once, which waits for
 * the view's permission request. If a server version with a download URL is known and
 * compareAppVersion returns true for the local and server versions, it also waits for the view's
 * update dialog, then hands over to PreLoginBase.initial(). The update methods download the APK to
 * a fixed path, report progress to the download view, and delete the file when a download is
 * stopped. destroy disposes any stored subscription.
 */
package com.cytatro.CommonPresenter.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.cytatro.Been.RealBean.AppNetVersion;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.CommonModel.NetWork.DownloadApp;
import com.cytatro.CommonModel.NetWork.IDownloadApp;
import com.cytatro.CommonPresenter.Base.IPreDownloadApp;
import com.cytatro.CommonPresenter.Base.PreLoginBase;
import com.cytatro.CommonView.Interface.IVDownloadApp;
import com.cytatro.CommonView.Interface.IViewLogin;
import com.cytatro.Share.Utils.AppUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;

public class PreLogin extends PreLoginBase implements IPreDownloadApp {

    Disposable disposeInit;
    Disposable disposeLogin;

    XdshApplication app;
    SQLiteDatabase xdshDB;

    /**
     * Fixed target for the downloaded APK; it is created before each download and deleted by
     * downloadAppBreak.
     */
    String path = FilePaths.APK + "/xdsh.apk";

    IVDownloadApp ivDownloadApp;
    IDownloadApp downloadApp;

    SharedPreferences historyUserInfo;

    public PreLogin(IViewLogin vLogin, IVDownloadApp ivDownloadApp) {
        super(vLogin);
        this.ivDownloadApp = ivDownloadApp;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        historyUserInfo = app.getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        downloadApp = new DownloadApp();
        // The chain starts inside the constructor, so the download view is already called before
        // construction returns.
        initial();
    }

    @Override
    public void initial() {
        disposeInit = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // The view receives the emitter and decides when to continue; nothing below runs
                // until it emits, and an error it signals goes to the error consumer.
                ivDownloadApp.showPermissionsRequest(e);
            }
        }).flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        if (AppNetVersion.getInstance().getUrl() != null &&
                                AppUtils.compareAppVersion(app.getAppVersion(),
                                        AppNetVersion.getInstance().getVersion())) {
                            // The dialog also receives the emitter, so it controls whether
                            // PreLoginBase.initial() is reached; the server's forcible flag is
                            // passed along with it.
                            ivDownloadApp.showForcibleDialog(AppNetVersion.getInstance().isForcible(), e);
                        } else {
                            e.onNext(true);
                        }
                    }
                });
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                // Any value that arrives, true or false, starts the base login set-up.
                PreLogin.super.initial();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On error the chain is dropped, and the base initial() is not called.
                if (disposeInit != null) {
                    disposeInit.dispose();
                    disposeInit = null;
                }
            }
        });
    }

    @Override
    public void acceptUpdateApp() {
        // The target file is created before the download starts; the four progress callbacks are
        // forwarded straight to the download view.
        FileUtils.createFile(path);
        downloadApp.downloadApp(AppNetVersion.getInstance().getUrl(), path, new DownloadApp.IDownloadProgress() {
            @Override
            public void updateStart() {
                ivDownloadApp.updateStart();
            }

            @Override
            public void onProgress(float progress) {
                ivDownloadApp.setProgressBar(progress);
            }

            @Override
            public void updateError() {
                ivDownloadApp.updateError();
            }

            @Override
            public void updateComplete() {
                ivDownloadApp.updateComplete(path);
            }
        });
    }

    @Override
    public void downloadAppBreak() {
        // Stops the running download, then removes the partly written APK at path.
        downloadApp.downloadBreak();
        FileUtils.deleteFile(path);
    }

    @Override
    public void refuseUpdateApp() {
    }

    @Override
    public void destroy() {
        if (disposeInit != null) {
            disposeInit.dispose();
            disposeInit = null;
        }
        if (disposeLogin != null) {
            disposeLogin.dispose();
            disposeLogin = null;
        }
    }

    private void installAPK(File apkfile) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= 24) { //7.0以及以上
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(app, "com.example.th802.fileProvider", apkfile);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else { //7.0以下
            install.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        app.startActivity(install);
    }
}

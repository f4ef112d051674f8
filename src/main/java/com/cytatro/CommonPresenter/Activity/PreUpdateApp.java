/*
 * Checks a server for a newer app version, then downloads and installs the APK. checkNewApp sends
 * the current version and, on success, reads the shared AppNetVersion instance to set the button
 * and title texts and the hasNewApp flag. onClickUpdate uses that flag either to re-run the check
 * or to download the APK to a fixed path. While downloading it passes progress to the view, then
 * starts the system installer. Both steps report only through the view callbacks, so the view must
 * stay alive until they finish.
 */
package com.cytatro.CommonPresenter.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.cytatro.Been.RealBean.AppNetVersion;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.CommonModel.NetWork.CheckApp;
import com.cytatro.CommonModel.NetWork.DownloadApp;
import com.cytatro.CommonModel.NetWork.ICheckApp;
import com.cytatro.CommonModel.NetWork.IDownloadApp;
import com.cytatro.CommonView.Interface.IViewUpdateApp;
import com.cytatro.Share.Utils.AppUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import java.io.File;

public class PreUpdateApp implements IPreUpdateApp{

    IViewUpdateApp        viewUpdateApp;
    XdshApplication       app;
    /**
     * Written only by the checkNewApp callbacks, and it decides whether a click checks again or
     * starts a download.
     */
    boolean               hasNewApp;

    ICheckApp checkApp;
    IDownloadApp downloadApp;

    /**
     * A single fixed target, used as both the download destination and the file handed to the
     * installer.
     */
    String appStorePath = FilePaths.APK+"/xdsh.apk";

    public PreUpdateApp(IViewUpdateApp viewUpdateApp){
        this.viewUpdateApp=viewUpdateApp;
        app=XdshApplication.getInstance();
        hasNewApp=false;
        checkApp=new CheckApp();
        downloadApp=new DownloadApp();
    }

    @Override
    public void checkNewApp() {
        checkApp.getLatestApp(app.getAppVersion(), new CheckApp.ICheckAppResult() {
            @Override
            public void onSuccess() {
                AppNetVersion nv=AppNetVersion.getInstance();
                // If any of url, version or update log is missing, the result is treated as
                // "already the latest version".
                if (nv.getUrl()==null||nv.getVersion()==null||nv.getUpdateLog()==null){
                    viewUpdateApp.setBtUpdateText("检查更新");
                    viewUpdateApp.setBtUpdateEnable(true);

                    viewUpdateApp.setTvNewVersionTile("当前已是最新版本");
                    viewUpdateApp.showTvNewVersionTitle(true);
                    hasNewApp=false;
                }else {
                    viewUpdateApp.getLatestAppSuccess(nv.getVersion(),nv.getUpdateLog());
                    viewUpdateApp.setBtUpdateEnable(true);
                    // Only when compareAppVersion returns true does the button become an update
                    // confirmation; otherwise the view shows the same state as a failed check.
                    if (AppUtils.compareAppVersion(app.getAppVersion(),nv.getVersion())) {
                        viewUpdateApp.setBtUpdateText("确认更新");
                        viewUpdateApp.setTvNewVersionTile("最新版本");
                        hasNewApp = true;
                    }else{
                        viewUpdateApp.getLatestAppFail();
                        viewUpdateApp.setBtUpdateEnable(true);
                        viewUpdateApp.setBtUpdateText("检查更新");
                        hasNewApp = false;
                    }
                }
            }

            @Override
            public void onFail() {
                viewUpdateApp.getLatestAppFail();
                viewUpdateApp.setBtUpdateEnable(true);
                viewUpdateApp.setBtUpdateText("检查更新");
                hasNewApp=false;
            }
        });
    }

    @Override
    public void onClickUpdate() {
        if (!hasNewApp){
            // With no update known, a click runs the check again instead of downloading.
            checkNewApp();
        }else{
            AppNetVersion nv=AppNetVersion.getInstance();
            String url=nv.getUrl();
            // With no download URL, the click does nothing, and the view is not told.
            if (url==null)return;
            FileUtils.createFile(appStorePath);
            downloadApp.downloadApp(url, appStorePath, new DownloadApp.IDownloadProgress() {
                @Override
                public void updateStart() {
                    viewUpdateApp.updateStart();
                }

                @Override
                public void onProgress(float progress) {
                    viewUpdateApp.setProgressBar(progress);
                }

                @Override
                public void updateError() {
                    viewUpdateApp.updateError();
                }

                @Override
                public void updateComplete() {
                    viewUpdateApp.updateComplete();
                    File f=new File(appStorePath);
                    // The installer is launched only if the target path exists as a regular file
                    // when the download completes.
                    if (f.isFile())
                        installAPK(f);
                }
            });
        }
    }

    private void installAPK(File file){
        Intent intent = new Intent (Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //启动自 Application 上下文，需要新任务
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //authority 需要和清单文件中的 authorities 一致
            Uri contentUri = FileProvider.getUriForFile(app, "com.example.th802.fileProvider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // On older versions a plain file URI is allowed; NEW_TASK is still required because
            // the activity is started from the application context.
            intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        app.startActivity(intent);
    }

    @Override
    public void onCancelUpdate() {
        // Stops the download that is in progress; the partial file stays at appStorePath.
        downloadApp.downloadBreak();
    }

    @Override
    public void destroy() {
        downloadApp.destroy();
    }

    @Override
    public void onBack() {

    }
}

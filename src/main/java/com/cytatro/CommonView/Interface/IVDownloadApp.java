/*
 * View callbacks for downloading and installing an app update: a permission prompt, a
 * forced-update dialog, a progress bar, and start, error and completion notices; two of them also
 * take an RxJava Emitter.
 */
package com.cytatro.CommonView.Interface;

import io.reactivex.Emitter;

public interface IVDownloadApp {
    void showPermissionsRequest(Emitter e);//发送显示权限提示的消息

    void showForcibleDialog(boolean isForcedUpdate, Emitter emitter);

    void setProgressBar(float realNum);//进度条的显示

    void updateStart();

    void updateError();

    void updateComplete(String apkPath);

}

/*
 * View callbacks for updating the app: a forced-update dialog, the Bluetooth connect dialog,
 * download start, progress, error and completion, the update button's text and enablement, the
 * new-version title, and the result of fetching the latest version with its message.
 */
package com.cytatro.CommonView.Interface;

/**
 * 更新app的view界面的设置接口
 */

public interface IViewUpdateApp {
    void showForcibleDialog(boolean isForcedUpdate);

    void showBLEConnectDialog();

    void updateComplete();//按钮效果设计，完成的提示

    void updateError();

    void updateStart();

    void setProgressBar(float realNum);//这个连接强制更新的进度条

    void setBtUpdateText(String text);

    void setBtUpdateEnable(boolean isEnable);

    void showTvNewVersionTitle(boolean isVisible);

    void setTvNewVersionTile(String message);

    void getLatestAppSuccess(String latestVersion, String updateMessage);

    void getLatestAppFail();
}

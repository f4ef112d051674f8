/*
 * Declares app-update actions: check for a new version, start or cancel the update, go back, and
 * destroy.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreUpdateApp {
    void onCancelUpdate();
    void onClickUpdate();
    void checkNewApp();
    void destroy();
    /** 返回上一界面*/
    void onBack();
}

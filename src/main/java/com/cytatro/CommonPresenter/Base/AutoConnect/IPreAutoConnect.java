/*
 * Lifecycle, teardown and state query for an automatic BLE reconnect presenter.
 */
package com.cytatro.CommonPresenter.Base.AutoConnect;

public interface IPreAutoConnect {
    //生命周期绑定
    void onStart();
    void onStop();

    //Presenter接口
    void destroy();

    //外部获取自动连接状态
    boolean getAutoConnectState();
}

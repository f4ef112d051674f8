/*
 * Declares screen actions for Bluetooth data sync, returning home and teardown.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreDataSync {
    /**
     * 蓝牙同步数据
     */
    void onBtSync();

    /**
     * 返回主页
     */
    void onBtBack();

    void onDestroy();
}

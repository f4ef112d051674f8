/*
 * Declares the actions a Bluetooth device screen passes to its presenter: rescanning, choosing and
 * binding a device, entering a pairing password, cancelling pairing, unbinding the watch, and
 * lifecycle events such as resume, back key and destroy.
 */
package com.cytatro.CommonPresenter.Activity;

import android.bluetooth.BluetoothDevice;

public interface IPreBle {
    /**
     * 重新搜索设备
     */
    void onRefresh();

    /**
     * 手表解除绑定
     */
    void onRemoveBind();

    /**
     * 连接按钮/绑定新设备
     */
    void onBindNewDevice();

    /**
     * 输入密码
     */
    void onInputPw(String pw);

    /**
     * 蓝牙设备配对界面，取消配对
     */
    void cancelPwPair();

    /**
     * TIE消息，配对完成
     */
    void onTie();

    /**
     * 物理返回键
     */
    void onKeyBack();

    /**
     * 销毁
     */
    void onDestroy();

    /**
     * 选择设备连接
     */
    void chooseDevice(BluetoothDevice device);

    /**
     * 是否正在连接某设备
     */
    boolean isConnecting();

    /**
     * 打开activity
     */
    void onResume();
}

package com.cytatro.CommonView.Interface;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙的接口
 */

public interface IViewBle {
    void startConnectLoader();//加载连接的进度条

    void clearConnectLoader();//清空连接的进度条

    void showConnectLoader(boolean isConnect);//显示加载的进度条

    void findDevice();//发现设备

    void showTie(boolean iVisible);//让提示用户注意的Tie显示

    void clearBleList();//清除蓝牙的list集

    void startRefresh();//开始进行刷新

    void clearInputPw();//清除密码框的输入

    void onFinish();// 连接完成，要做的事转到主界面去

    void showPwBox(boolean isVisible);//密码框的显示

    void clearRefresh();

    void turnToMain();//连接成功后转到主界面

    void setConnectState(boolean success);//设置连接是否成功的颜色标志显示

    /**
     * rssi is the signal strength reported together with the found device.
     */
    void addBleList(BluetoothDevice bean, int rssi);//设备蓝牙信息的传递

    void connectFailDialog();

    void sendPwFailDialog();

    void showToast(String mssage);

    /**
     * Overloaded: the four-argument form below also carries the device's SN.
     */
    void deviceBind(String name, String mac, String date);

    void deviceBind(String name, String mac, String sn, String date);
}

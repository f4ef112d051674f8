/*
 * Main screen callback with one method, which asks for the Bluetooth connection dialog.
 */
package com.cytatro.CommonView.Interface;

/**
 * 对主界面的操作
 */

public interface IViewMain {
    void showBLEConnectDialog();//显示蓝牙连接的对话框
}

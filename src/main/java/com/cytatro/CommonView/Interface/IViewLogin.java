/*
 * Login screen callbacks: credential errors, failure with a message, success, no network, filling
 * phone and password fields, a progress cycle and a maintenance dialog.
 */
package com.cytatro.CommonView.Interface;

/**
 * describe: 登录界面View接口
 */

public interface IViewLogin {

    void namePasswordError();

    void onLoginFail(String message);

    void onLoginSuccess();

    void netNotConnect();

    void setPhoneText(String phone);

    void setPwdText(String pwd);

    void showCycle();

    void showMaintainDialog();

}

/*
 * Registration screen callbacks: verification-code button text and enablement, registration
 * success or failure, and toast messages.
 */
package com.cytatro.CommonView.Interface;

public interface IViewRegister {

    void setBtGetCode(String text);

    void setBtGetCodeEnable(boolean isEnable);

    void onRegisterSuccess();

    void onRegisterFail();

    void setToast(String message);

}

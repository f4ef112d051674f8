/*
 * Declares registration calls: request a code for a phone number, then register with phone, code
 * and password.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreRegister {
    void initial();
    void getCode(String phone);
    void register(String phone, String code, String psw);
    void destroy();
}

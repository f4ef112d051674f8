/*
 * Declares a login contract: setup, teardown, and login by phone, password and a network flag.
 */
package com.cytatro.CommonPresenter.Base;

public interface IPreLoginBase {
    void destroy();
    void initial();
    void login(String phone,String pwd,boolean needNetWorkAlways);
}

/*
 * Declares the main screen's presenter calls for system initialisation and teardown.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreMain {
    void systemInitial();
    void destroy();
}

/*
 * Contract for a single bind-state check; ModelCheckBind reports its outcome through callbacks.
 */
package com.cytatro.CommonModel.BLE;

public interface IModelCheckBind {
    void checkConnection();
}

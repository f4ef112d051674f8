/*
 * Contract for starting a request for the newest firmware version.
 */
package com.cytatro.CommonModel.NetWork;

public interface IModelGetMcuVersion {
    public void getNetMcu();
}

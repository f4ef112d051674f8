/*
 * Success and failure callbacks for fetching the newest firmware version.
 */
package com.cytatro.CommonModel.NetWork;

public interface IGetNetMcuResult {
    public void onSuccess();
    public void onFail();
}

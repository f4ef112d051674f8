/*
 * Extends the offline history callbacks with success or failure of loading ECG data as JSON.
 */
package com.cytatro.CommonView.Interface;

public interface IViewEcgHistory extends IViewEcgHistoryOffline {

    void onLoadEcgSuccess(String ecgJson);

    void onLoadEcgFail();
}

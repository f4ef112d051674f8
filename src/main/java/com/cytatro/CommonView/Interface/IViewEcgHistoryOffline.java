/*
 * ECG history view callbacks that need no ECG download: the record's net id, its start and end
 * time, device type, the diagnosis list load result, and opening a diagnosis page by key.
 */
package com.cytatro.CommonView.Interface;

import com.cytatro.Been.RealBean.DiagnoseShowData;

import java.util.List;

public interface IViewEcgHistoryOffline {

    void setEcgNetId(long netId);

    void onInitTimeParam(long startTime, long endTime);

    void setDeviceType(String deviceType);

    void onLoadDiagnoseSuccess(List<DiagnoseShowData> diagnoseShowDataList);

    void onLoadDiagnoseFail();

    void onClickDiagnoseWeb(String vdKey);
}

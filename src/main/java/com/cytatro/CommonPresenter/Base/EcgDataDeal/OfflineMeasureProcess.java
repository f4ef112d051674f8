/*
 * Two callbacks that mark the start and the stop of an offline measurement.
 */
package com.cytatro.CommonPresenter.Base.EcgDataDeal;

public interface OfflineMeasureProcess // PreEcgTest实现，处理离线测量
{
    void onStartOffline();
    void onStopOffline();
}

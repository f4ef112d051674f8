/*
 * Callback carrying a diagnosis result's time, danger level and text.
 */
package com.cytatro.Share.NetWork;

public interface RealTimeDiagnoseObserver {
    void onReceive(long time,int dangerLevel,String diagnose);
}

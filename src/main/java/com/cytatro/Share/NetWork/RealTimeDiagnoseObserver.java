package com.cytatro.Share.NetWork;

public interface RealTimeDiagnoseObserver {
    void onReceive(long id,int type,String diagnose);
}

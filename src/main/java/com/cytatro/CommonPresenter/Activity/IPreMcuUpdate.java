package com.cytatro.CommonPresenter.Activity;

public interface IPreMcuUpdate {
    //开始升级
    void startUpdate();
    //检查是否有设备连接
    void checkBLE();
    //取消升级
    void cancel();
    //获取设备类型
    void findBleType();
    //控制升级
    void McuUpdate();
    //添加回调
    void addListener();
    //取消回调
    void destroyListener();

    /**
     * Separate from destroyListener, which removes the callbacks added by addListener.
     */
    void destroy();
}

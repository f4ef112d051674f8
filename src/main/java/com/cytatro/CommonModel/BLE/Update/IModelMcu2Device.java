package com.cytatro.CommonModel.BLE.Update;

/**
 *  每对自己连接的设备进行一次升级，便需要创建实现该接口的类
 *  开始升级后便当前创建的类不需要操作，也不会对其进行操作
 *  升级完成后，系统会自动根据接口中定义的方法对该类的对象进行销毁
 */
public interface IModelMcu2Device {
    /**
     * 升级开始需要调用此方法，以初始化一系列信息
     */
    void start();

    /**
     * 如果系统需要紧急停止升级任务，需要调用此方法
     */
    void suspend();

    /**
     * 升级任务完成之后，系统会自动调用此方法完成资源的回收
     */
    void destroy();

}

package com.cytatro.CommonModel.EcgProcess;

//保存实时数据的心电的方面
public interface IModelEcgSave {
    //存入原始数据
    void saveEcgData(byte data);
    //存放下采样的数据
    void saveDownSampleEcgData(byte data);
    //存入原始数据
    void saveEcgData(byte[] data);
    //保存丢失后的原始数据
    void saveEcgOffLineData(byte data);
    //保存丢失后的原始数据
    void saveEcgOffLineData(byte[] data);

    //存入滤波后的数据
    void saveFilteredEcgData(byte data);

    //存入滤波后的数据
    void saveFilteredEcgData(byte[] data);

    //存入下采样的数据
    void saveDownSampleEcgData(byte[] data);

    //存入信号质量
    void saveSqData(byte data);

    //中断传输
    void transBreak();

    //保存log信息
    void saveLogData(String log);
    //停止保存
    void stopSave();

    //销毁
    void destroy();

}

/*
 * Takes acceleration samples singly or in batches and reports their running mean.
 */
package com.cytatro.CommonModel.EcgProcess;

public interface IModelAcc {
    //初始化
    void initial(  );

    //输入一个加速度值
    void addAcc(int val);

    //输入一组加速度
    void addAccS(int[] vals);

    //输入一组加速度
    void addAccS(short[] vals);

    //获取当前的平均加速度
    int getCurrentMeanAcc();
}

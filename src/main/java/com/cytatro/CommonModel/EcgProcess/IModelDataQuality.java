package com.cytatro.CommonModel.EcgProcess;

import com.cytatro.Been.Enumeration.MeasureState;

//表示数据质量信号，用来当作开始停止采样的标志
public interface IModelDataQuality {
    //初始化
    void initial(  );
    //输入一个数据质量值
    void addDQ(int val);

    //获取状态
    MeasureState getState();

    //获取当前的数据质量
    int getCurrentDQ();

    //销毁
    void destroy();
}

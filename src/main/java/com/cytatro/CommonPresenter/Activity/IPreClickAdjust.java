package com.cytatro.CommonPresenter.Activity;

/**
 * The interval is set per field: hour, minute and second each take one int.
 */
public interface IPreClickAdjust {

    /** 调整开始时间 */
    void adjustStart();
    /** 调整间隔*/
    void adjustHour(int value);
    /** 调整间隔*/
    void adjustMinute(int value);
    /** 调整间隔*/
    void adjustSecond(int value);
    /** 调整点击 使之消失，未停止刷新 */
    void adjustEnd();
    /** 确定坐姿修改*/
    void confirm12Order();
    /** 退出*/
    void destory();
}

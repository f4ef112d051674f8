/*
 * Declares presenter calls that load recent ECG charts and diagnoses, and select a time point by
 * its database position.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreEcgHistory {
    /**
     * 加载最近的心电图
     */
    void loadEcgData();

    /**
     * 加载最新的诊断结果
     */
    void loadDiagnose();
    /**
     * 设置所选的时间点在数据库中的位置
     */
    void setDbIndex(int index);
    /**
     * 获取数据
     */
    void initTimeParam();

}

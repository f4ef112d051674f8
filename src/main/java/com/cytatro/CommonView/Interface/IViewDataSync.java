/*
 * View callbacks for ECG data sync: enabling and showing the sync button, adding each fetched ECG
 * item, and showing the file being fetched and the sync percentage, each of which can be hidden.
 */
package com.cytatro.CommonView.Interface;

import com.cytatro.Been.RealBean.SyncEcgItem;

public interface IViewDataSync {
    // 设置数据同步按钮是否可点
    void setSyncButtonClickable(boolean isClickable);

    // 添加一条心电数据
    void addEcgItem(SyncEcgItem ecgItem);

    // 是否显示正在获取的心电
    void showEcgName(boolean isVisible);

    // 是否显示数据同步按钮
    void showSyncButton(boolean isVisible);

    void showToast(String message);

    // 设置正在获取的数据文件名称
    void setGettingName(String name);

    // 显示同步百分比
    void setSyncPercent(int percent);

    // 是否显示同步百分比
    void showSyncPercent(boolean isVisible);
}

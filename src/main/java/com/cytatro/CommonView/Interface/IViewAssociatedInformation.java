/*
 * Callbacks that report upload success or failure back to the view.
 */
package com.cytatro.CommonView.Interface;

/**
 * describe: 填充心电关联信息View接口
 */
public interface IViewAssociatedInformation {

    void onUploadSuccess();

    void onUploadFail();
}

/*
 * Declares a single no-argument callback, so no x-axis values travel through the call itself.
 */
package com.cytatro.CommonView.Interface;

/**
 * 传递x轴设置消息的接口
 */

public interface Change_step_x {
    public void sendXInformation();
}

/*
 * Step view callback that sets the average step text as a string.
 */
package com.cytatro.CommonView.Interface;

/**
 * 步数显示的接口
 */

public interface IViewStepToday {
    void setTextAverageStep(String average_step);
}

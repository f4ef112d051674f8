/*
 * Step view callback that receives its data as an int array.
 */
package com.cytatro.CommonView.Interface;

public interface IViewStepDeal {
    void setData(int[] detailMessageO);
}

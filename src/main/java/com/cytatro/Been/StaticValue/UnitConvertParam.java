/*
 * Fixed gain and zoom factors for unit conversion, all compile-time constants.
 */
package com.cytatro.Been.StaticValue;

public class UnitConvertParam {
    public static final float SW_GAIN = 1.07f;          //滤波放大系数
    public static final int HW_GAIN = 296;              //硬件增益参数
    public static final int ZOOM = 2;                   //扩大ZOOM倍
}

/*
 * Holds a single string constant named for the BLE activity.
 */
package com.cytatro.Been.StaticValue;

public class SkipName {
    public static final String BLE_ACTIVITY = "bleActivity";
}

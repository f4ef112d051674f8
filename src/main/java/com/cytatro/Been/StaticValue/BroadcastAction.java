/*
 * Collects the string constants that parts of the app share as broadcast action names and extra
 * keys, grouped as connection events, numbered commands, and app or update events. Sender and
 * receiver match these by exact value, so code should refer to the constant rather than retype the
 * text.
 */
package com.cytatro.Been.StaticValue;

public class BroadcastAction {

    /**
     * Connection and data-transfer actions share one dotted prefix with the two EXTRA keys below.
     * Renaming a field is harmless, but changing a value breaks any receiver registered for the
     * old text.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_Watch_READE = "com.example.bluetooth.le.ACTION_Watch_READE";
    public final static String ACTION_Watch_Write = "com.example.bluetooth.le.ACTION_Watch_Write";
    /**
     * Keys for values attached to an action, rather than actions themselves.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_RSSI = "com.example.bluetooth.le.EXTRA_RSSI";

    public static final String CONNECT_NEW_DEVICE_RESPONSE = "com.spaceon.xdsh.connectNewDeviceResponse";
    /**
     * Each command action ends in a two-character code that matches the field suffix, including
     * the letters in 7F, 2A and 0F. The list is not in numeric order, and order has no effect.
     */
    public static final String ACTION_CMD_10 = "com.spaceon.xdsh.cmd.10";
    public static final String ACTION_CMD_11 = "com.spaceon.xdsh.cmd.11";
    public static final String ACTION_CMD_17 = "com.spaceon.xdsh.cmd.17";
    public static final String ACTION_CMD_16 = "com.spaceon.xdsh.cmd.16";
    public static final String ACTION_CMD_13 = "com.spaceon.xdsh.cmd.13";
    public static final String ACTION_CMD_01 = "com.spaceon.xdsh.cmd.01";
    public static final String ACTION_CMD_20 = "com.spaceon.xdsh.cmd.20";
    public static final String ACTION_CMD_30 = "com.spaceon.xdsh.cmd.30";
    public static final String ACTION_CMD_31 = "com.spaceon.xdsh.cmd.31";
    public static final String ACTION_CMD_32 = "com.spaceon.xdsh.cmd.32";
    public static final String ACTION_CMD_04 = "com.spaceon.xdsh.cmd.04";
    public static final String ACTION_CMD_36 = "com.spaceon.xdsh.cmd.36";
    public static final String ACTION_CMD_37 = "com.spaceon.xdsh.cmd.37";
    public static final String ACTION_CMD_07 = "com.spaceon.xdsh.cmd.07";
    public static final String ACTION_CMD_08 = "com.spaceon.xdsh.cmd.08";
    public static final String ACTION_CMD_09 = "com.spaceon.xdsh.cmd.09";
    public static final String ACTION_CMD_24 = "com.spaceon.xdsh.cmd.24";
    public static final String ACTION_CMD_05 = "com.spaceon.xdsh.cmd.05";
    public static final String ACTION_CMD_33 = "com.spaceon.xdsh.cmd.33";
    public static final String ACTION_CMD_7F = "com.spaceon.xdsh.cmd.7F";
    public static final String ACTION_CMD_2A = "com.spaceon.xdsh.cmd.2A";
    public static final String ACTION_CMD_0F = "com.spaceon.xdsh.cmd.0F";
    public static final String ACTION_ENABLE_GPRS = "com.spaceon.xdsh.enableGPRS";
    /**
     * Unlike its neighbours, this value is a bare word with no dotted prefix.
     */
    public static final String ACTION_STOP_AUTO_CONNECT = "stopAutoConnect";
    public static final String GET_SMART_DEVICE_INFO = "com.spaceon.xdsh.getSmartDeviceInfo";

    /**
     * App-state, diagnosis, serial-number and update events use short bare camel-case values.
     * Several differ from the field name: GET_RT_DIAGNOSE holds getRealTimeDiagnose and
     * GET_NEW_MCU_VERSION holds getNewMCU.
     */
    public static final String ECG_UPDATE = "ecgUpdate";
    public static final String GET_TALK_MSG = "getTalkMsg";
    public static final String GET_RT_DIAGNOSE = "getRealTimeDiagnose";
    public static final String GET_DIAGNOSE = "getDiagnose";
    public static final String APP_BACKGROUND = "appBackground";
    public static final String APP_FOREGROUND = "appForeground";
    public static final String GOT_SN = "gotSn";
    public static final String GET_NEW_MCU_VERSION = "getNewMCU";
    public static final String NO_NEW_MCU_VERSION = "noNewMCU";
    public static final String GET_NEW_APP_VERSION = "getNewApp";
    public static final String UPDATE_MCU_DONE = "updateMcuDone";
    public static final String BLE_INITIAL_DONE = "bleInitialDone";
}

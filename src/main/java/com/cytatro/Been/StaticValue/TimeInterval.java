/*
 * Groups timing and duration constants whose units are not stated. The non-final ones can change
 * at runtime, and ECG_SEGMENT feeds the upload counts computed in ModelSyncEcg.
 */
package com.cytatro.Been.StaticValue;

public class TimeInterval {
    public static final int FILTER_SEGMENT_TIME = 16;
    public static final int REMOVE_SPEED_SEGMENT_TIME = 300;
    public static int GET_BATTERY = 60;
    public static int TALK = 5;
    public static int GET_SOFT_VERSION = 500;
    public static int ECG_SEGMENT = 120;
    public static int ECG_DATA_UPLOAD = 120;
    public static int TIMEOUT_PERIOD = 60;
    public static int MIN_MEASURE_TIME = 10;
    public static final int SMACK_PING = 30;

    public static final int TIMEOUT_CONFIGURE_SMART_DEVICE = 60;
    public static final int TIMEOUT_GET_SMART_DEVICE_INFO = 30;

}

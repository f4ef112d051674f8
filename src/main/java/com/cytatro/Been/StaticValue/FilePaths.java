/*
 * Builds storage paths once, at class load, by appending fixed subfolder names to one base folder
 * under external storage. Each path is only a string; nothing here creates the directory.
 */
package com.cytatro.Been.StaticValue;

import android.os.Environment;

public class FilePaths {
    public static String PRE_FOLDER = Environment.getExternalStorageDirectory() + "/Android/data/com.example.th802";
    public static String ECG_DATA = PRE_FOLDER + "/ecgData";
    public static String MCU = PRE_FOLDER + "/mcuBin";
    public static String APK = PRE_FOLDER + "/apk";
    public static String LOG = PRE_FOLDER + "/uploadLog";
    public static String CRUSH = PRE_FOLDER + "/crush";
    public static String EXCEPTION = PRE_FOLDER + "/exception";

}

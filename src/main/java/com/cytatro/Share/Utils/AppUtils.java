/*
 * Decides whether a newer app version exists by comparing two dotted version strings number by
 * number.
 */
package com.cytatro.Share.Utils;

/**
 * App工具类.
 */
public class AppUtils {

    /**
     * 版本号比较
     *
     * @param version1
     * @param version2
     * @return true 表示version2版本大，version1需要升级，否则提示已经是最新版本
     */
    public static boolean compareAppVersion(String version1, String version2) {
        // Both strings must have exactly three dot-separated parts, otherwise the answer is false.
        String[] currentVersionArray = version1.split("\\.");

        if(currentVersionArray.length != 3){
            return false;
        }


        String[] updateVersionArray = version2.split("\\.");

        if(updateVersionArray.length != 3){
            return false;
        }

        try {
            // The first field that differs decides, so "1.2.9" against "1.10.0" returns true
            // because 10 > 2. Equal versions fall through to false, and so do non-numeric fields.
            for (int i = 0; i < currentVersionArray.length; i++) {
                int currentVersion = Integer.valueOf(currentVersionArray[i]);
                int updateVersion = Integer.valueOf(updateVersionArray[i]);
                if (updateVersion > currentVersion) {
                    return true;
                }else if(updateVersion < currentVersion){
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }


        return false;

    }
}

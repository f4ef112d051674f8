package com.cytatro.Share.Utils;

/**
 * -1 until the launcher or the login sets 1: screens that find -1 were restored by the system
 * after the process died, and send the user back to the start.
 */
public class AppStatusManager {
    private static final AppStatusManager instance = new AppStatusManager();
    private int appStatus = -1;

    public static AppStatusManager getInstance() {
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}

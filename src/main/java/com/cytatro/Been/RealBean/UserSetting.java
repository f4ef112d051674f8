/*
 * Holds app-wide user preferences in one lazily created shared instance: a scale factor, a hand
 * flag, and switches for GPRS, raw-data display on watch and patch, debug mode and saving filtered
 * data. Callers reach the values only through getInstance() and the accessors. Nothing here saves
 * or loads them, so each process starts from the field defaults.
 */
package com.cytatro.Been.RealBean;

public class UserSetting {
    private static UserSetting instance;
    private UserSetting(){}
    /**
     * The null check runs twice so that only early callers take the lock. A thread that loses the
     * race finds the instance already set inside the synchronized block and does not build a
     * second one.
     */
    public static UserSetting getInstance(){
        if(instance == null){
            synchronized (UserSetting.class){
                if(instance == null){
                    instance = new UserSetting();
                }
            }
        }
        return instance;
    }
    private int scale = 1;
    private boolean onLeftHand = true;
    private boolean gprsAble = false;

    private boolean watchShowRawData = false;
    private boolean patchShowRawData = false;
    private boolean openDebug = false;
    private boolean saveFilteredData = false;
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isOnLeftHand() {
        return onLeftHand;
    }

    public void setOnLeftHand(boolean onLeftHand) {
        this.onLeftHand = onLeftHand;
    }

    public boolean isGPRSable() {
        return gprsAble;
    }

    public void setGPRSable(boolean gprsAble) {
        this.gprsAble = gprsAble;
    }

    public boolean isWatchShowRawData() {
        return watchShowRawData;
    }

    public void setWatchShowRawData(boolean watchShowRawData) {
        this.watchShowRawData = watchShowRawData;
    }

    public boolean isPatchShowRawData() {
        return patchShowRawData;
    }

    public void setPatchShowRawData(boolean patchShowRawData) {
        this.patchShowRawData = patchShowRawData;
    }

    public boolean isOpenDebug() {
        return openDebug;
    }

    public void setOpenDebug(boolean openDebug) {
        this.openDebug = openDebug;
    }

    public boolean isSaveFilteredData() {
        return saveFilteredData;
    }

    public void setSaveFilteredData(boolean saveFilteredData) {
        this.saveFilteredData = saveFilteredData;
    }
}

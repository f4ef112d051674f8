/*
 * Callbacks fired when connectivity becomes Wi-Fi, mobile data, or lost.
 */
package com.cytatro.Share.NetWork;

public interface NetChangeObserver {
    void onWifiConnect();

    void onGPRSConnect();

    void onDisconnect();
}

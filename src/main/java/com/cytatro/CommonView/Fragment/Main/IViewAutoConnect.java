/*
 * Callbacks a view implements to show Bluetooth state and auto-connect progress.
 */
package com.cytatro.CommonView.Fragment.Main;

public interface IViewAutoConnect {
    void showOpenBle(boolean open);
    void showBleState(boolean show);
    void setBleState(boolean enable);
    void autoConnectLoad(boolean start);
}

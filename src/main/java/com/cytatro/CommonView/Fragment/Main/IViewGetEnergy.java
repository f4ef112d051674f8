/*
 * Callbacks to show an energy icon, voltage text and low-energy notice.
 */
package com.cytatro.CommonView.Fragment.Main;

public interface IViewGetEnergy {
    void setElectResource(int resId);
    void setTextVoltage(String text);
    void showTextLowEnergy(boolean show);
}

/*
 * Joins the connect, measurement and energy callbacks with title, gain, scale, no-network, debug
 * and background display hooks.
 */
package com.cytatro.CommonView.Fragment.Main;

public interface IViewEcgTest extends IViewAutoConnect, IViewEcgMeasure, IViewGetEnergy {
    //show rl_no_network
    void showRlNoNetwork(boolean show);
    //draw background scale
    void drawBackground(int heightECG);
    void setTvTitle(String text);
    void setTextEcgGain(String text);
    void setTextScale(String text);
    void showDebugView(boolean show);
}

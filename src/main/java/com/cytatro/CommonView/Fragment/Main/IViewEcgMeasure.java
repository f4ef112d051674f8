/*
 * Callbacks a view implements for an ECG measurement: tip and readout texts, start and stop,
 * feeding original or filtered samples to the trace, and resetting it.
 */
package com.cytatro.CommonView.Fragment.Main;

public interface IViewEcgMeasure {
    void showRlMeasureTip(boolean show);
    void setShowTimeVisible(boolean show);
    void setResIvSmile(int resId);
    void setTvMeasureTipText(String text);
    void setTextRInterval(String text);
    void setTextSNError(String text);
    void setTextShowTime(String text);
    void setTextRssi(String text);
    void setTextHR(String text);
    void setTextCRC(String text);
    void setTextSQ(String text);
    void startMeasure();
    void stopMeasure();
    void addECGDrawOriginal(float v);
    void addECGDrawFiltered(float v);
    void resetECGView();
}

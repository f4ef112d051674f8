/*
 * Wraps an ECG analysis engine: reset it, feed raw samples, read signal quality.
 */
package com.cytatro.CommonModel.EcgProcess;

public interface IModelObroZo {
    //销毁
    void destroy();

    void requestECGAnalysis(int rawValue, int sampleRate);

    void resetECG();

    //获取当前得信号质量
    int getSignalQuality();

}

/*
 * Adapts the TGLibECG analysis library: raw samples go in through requestECGAnalysis, and the
 * library's messages come back through ecgCallback, which forwards smoothed waves, heart rate and
 * R-R intervals to the ECGAnalysisCallback given to the constructor. resetECG clears the analysis
 * and reapplies the fixed settings held in the fields.
 */
package com.cytatro.CommonModel.EcgProcess;

import android.util.Log;

import com.obrozo.ecg.TGLibECG;
import com.obrozo.ecg.TGLibECGCallback;

public class ModelObroZo implements IModelObroZo {
    static String TAG = "ModelObroZo";
    private int outputInterval = 30;
    private int heartAgeRecordNumber = 10;
    private int threshold = 3;
    private String userName = "DemoUser";
    private int weight = 65;
    private int height = 175;
    private int age = 30;
    private boolean female = false;
    private String path = "";

    public interface ECGAnalysisCallback {
        void onHeartRateReceive(Object heartRate);

        void onR2RInterval(Object rrInterval);

        void onSmoothDataReceive(Object ecgValue);
    }

    /**
     * Field initializers run in textual order, so this callback exists before libECG is built from
     * it; analysisCallback is assigned later, in the constructor body.
     */
    public TGLibECGCallback ecgCallback = new TGLibECGCallback() {
        @Override
        public void dataReceived(int msg, Object object) {
            // Exception messages are only logged, and any other message code is ignored.
            switch (msg) {
                //平滑后的数据
                case TGLibECG.MSG_ECG_SMOOTHED_WAVE: {
                    analysisCallback.onSmoothDataReceive(object);
                    break;
                }
                //心率
                case TGLibECG.MSG_ECG_HEART_RATE: {
                    analysisCallback.onHeartRateReceive(object);
                    break;
                }
                //R-R间期
                case TGLibECG.MSG_ECG_R2R_INTERVAL: {
                    analysisCallback.onR2RInterval(object);
                    break;
                }
                //异常
                case TGLibECG.MSG_ECG_EXCEPTION:
                    Log.i(TAG, "get exception data " + object);
                    break;
            }
        }
    };
    private TGLibECG libECG = new TGLibECG(ecgCallback);
    private ECGAnalysisCallback analysisCallback;

    @Override
    public void resetECG() {
        // Settings are reapplied after each reset from the fixed field values, with every output
        // point and interval taken from outputInterval (30).
        libECG.resetECGAnalysis();
        libECG.setSignalQualityThreshold(threshold);
        libECG.setHRVOutputInterval(outputInterval);
        libECG.setMoodOutputPoint(outputInterval);
        libECG.setHeartAgeOutputPoint(outputInterval);
        libECG.setHeartAgeParameters(userName, age, path);
        libECG.setHeartAgeRecordNumber(heartAgeRecordNumber);
        libECG.setStressOutputInterval(outputInterval);
        libECG.setStressParameters(userName, female, age, height, weight, path);
    }

    @Override
    public void requestECGAnalysis(int rawValue, int sampleRate) {
        libECG.requestECGAnalysis(rawValue, sampleRate);

    }

    @Override
    public int getSignalQuality() {
        return libECG.getSignalQuality();
    }

    @Override
    public void destroy() {

    }

    public ModelObroZo(ECGAnalysisCallback analysisCallback) {
        // Turns on the library's logcat output for every instance.
        libECG.enableLogCatMessages(true);
        this.analysisCallback = analysisCallback;
    }
}

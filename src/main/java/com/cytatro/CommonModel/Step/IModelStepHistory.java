/*
 * Lifecycle for fetching step history: onCreate first, then request, onStop ends.
 */
package com.cytatro.CommonModel.Step;

public interface IModelStepHistory extends IObservableStepHistory {

    void onCreate();

    void requestHistoryStep();

    void onStop();
}

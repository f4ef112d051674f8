/*
 * Callbacks for the start, progress and end of a history transfer.
 */
package com.cytatro.CommonModel.Step;

public interface IObserverStepHistory {
    void onTransStart();

    void onTransFinish();

    void onTransProgress();
}

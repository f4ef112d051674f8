/*
 * Registration of step-history observers that receive transfer progress callbacks.
 */
package com.cytatro.CommonModel.Step;

public interface IObservableStepHistory {

    void addObserver(IObserverStepHistory o);

    void removeObserver(IObserverStepHistory o);

}

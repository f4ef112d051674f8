/*
 * Declares calls to load daily and historical step data, plus stop and destroy hooks.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreStepDeal {
    void onStop();
    void requestDayStep();
    void requestHistoryStep();
    void destroy();

    void initStepData();
}

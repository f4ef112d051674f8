/*
 * Requests today's step data; the callback fires when it is stored.
 */
package com.cytatro.CommonModel.Step;

public interface IModelStepToday {

    void requestStepToday(StepMotionToday.StepTodayResult result);

    void stop();

    void destroy();

}

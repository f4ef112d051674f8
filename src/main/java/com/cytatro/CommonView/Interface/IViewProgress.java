/*
 * Progress view callbacks: average-step text, showing, updating and dismissing a progress display.
 */
package com.cytatro.CommonView.Interface;

public interface IViewProgress {
    void setTextAverageStep(String text);

    void showProgress();

    void updateProgress(int progress);

    void dismissProgress(boolean isDisAppear);
}

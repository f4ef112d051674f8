/*
 * View callbacks for the adjustment flow: toasts, progress given as current index of a maximum,
 * enabling, and end notice.
 */
package com.cytatro.CommonView.Interface;

public interface IViewClickAdjust {
    void showToast(String message);

    void setProgress(int currIndex, int maxProgress);

    void enableClickAdjust(boolean enable);

    void watchAdjustEnd();
}

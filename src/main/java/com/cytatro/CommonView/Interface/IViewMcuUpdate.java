/*
 * View callbacks for the MCU update screen: reminder text and colour, a loading dialog with text,
 * a water-style progress fill with centre text and colours, toasts, hiding views, sending, and
 * showing the update log; getDataNum is the one method returning a value to the caller.
 */
package com.cytatro.CommonView.Interface;

/**
 * describe: MCU 升级View接口
 */
public interface IViewMcuUpdate {
    void setTxtReminder(String reminder);

    void setReminderColor(int color);

    void showLoadingDialog();

    void setLoadingDialogTxt(String text);

    void cancelLoadingDialog();

    void setToast(String text);

    void setLoadingwater(int progress);

    void setCenterTextColor(int color);

    void setWaterColor(int color);

    void setCenterText(String text);

    int getDataNum();

    void view_gone();

    void sendMCU();

    void setupdateLog(boolean isNewVersion);

}

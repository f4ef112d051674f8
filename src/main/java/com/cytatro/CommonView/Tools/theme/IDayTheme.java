package com.cytatro.CommonView.Tools.theme;

/**
 * Colours and sizes of a month view. Sizes ending in _DP are in dp and are multiplied by the
 * screen density before drawing.
 */
public interface IDayTheme {

    /** Background of the selected day. */
    int colorSelectBG();

    /** Text of today's date. */
    int colorToday();

    /** Background of the whole month. */
    int colorMonthView();

    /** Mark of a working day. */
    int colorWork();

    /** Lines between the rows. */
    int colorLine();

    /** Text size of a day number. */
    int sizeDay_DP();

    /** Text size of a day's description. */
    int sizeDesc_DP();

    /** Text of a day's description. */
    int colorDesc();

    /** Event dot of a day. */
    int colorDecor();

    /** Radius of the event dot. */
    int sizeDecor_DP();

    /** Row height in dp; 0 or less makes each row as high as a column is wide. */
    int dateHeight();

    /** Text of the selected day. */
    int colorSelectDay();

    /** Mark of a rest day. */
    int colorRest();

    /** Text of Monday to Friday. */
    int colorWeekday();

    /** Text of Saturday and Sunday. */
    int colorWeekend();

    /** 1 slides the new month in when paging; any other value switches at once. */
    int smoothMode();
}

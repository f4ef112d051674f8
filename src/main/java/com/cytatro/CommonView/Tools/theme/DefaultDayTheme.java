package com.cytatro.CommonView.Tools.theme;

import android.graphics.Color;

/**
 * Theme used until a caller sets its own: white month, blue selection, red today and weekends.
 */
public class DefaultDayTheme implements IDayTheme {

    @Override
    public int colorSelectBG() {
        return Color.parseColor("#13A4D3");
    }

    @Override
    public int colorToday() {
        return Color.parseColor("#FF4C4C");
    }

    @Override
    public int colorMonthView() {
        return Color.WHITE;
    }

    @Override
    public int colorWork() {
        return Color.parseColor("#52A6FF");
    }

    @Override
    public int colorLine() {
        return Color.parseColor("#DDDDDD");
    }

    @Override
    public int sizeDay_DP() {
        return 16;
    }

    @Override
    public int sizeDesc_DP() {
        return 8;
    }

    @Override
    public int colorDesc() {
        return Color.parseColor("#999999");
    }

    @Override
    public int colorDecor() {
        return Color.RED;
    }

    @Override
    public int sizeDecor_DP() {
        return 3;
    }

    @Override
    public int dateHeight() {
        return 48;
    }

    @Override
    public int colorSelectDay() {
        return Color.WHITE;
    }

    @Override
    public int colorRest() {
        return Color.parseColor("#3CB371");
    }

    @Override
    public int colorWeekday() {
        return Color.BLACK;
    }

    @Override
    public int colorWeekend() {
        return Color.parseColor("#FF4C4C");
    }

    @Override
    public int smoothMode() {
        return 0;
    }
}

/*
 * Formats chart axis values as whole numbers, shortening values above 1000 to whole thousands with
 * a k suffix.
 */
package com.cytatro.CommonView.PlugIn;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 *      坐标轴数值格式化
 *      数字——》字符串
 */

public class MyYMarkView implements IAxisValueFormatter {

    private DecimalFormat mFormat;

    public MyYMarkView() {
        mFormat = new DecimalFormat("###,###,###,##0", DecimalFormatSymbols.getInstance(Locale.US));
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The US locale groups digits with commas; the loop joins the split pieces back into plain
        // digits, so 2,500 becomes 2500.
        String str = mFormat.format(value);
        String str_result = "";
        String[] strs = str.split(",");
        for (int i = 0; i < strs.length; i++) {
            str_result = str_result + strs[i];
        }
        // Strictly greater than 1000, so 1000 prints as is, while 2500 goes through integer
        // division to 2 and prints 2k.
        if (Integer.parseInt(str_result) > 1000) {
            return "" + Integer.parseInt(str_result) / 1000 + "k";
        }

        return "" + Integer.parseInt(str_result);
    }
}

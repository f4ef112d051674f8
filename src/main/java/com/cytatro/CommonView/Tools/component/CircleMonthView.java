/*
 * Draws one month grid with circular selection: horizontal row separators, a filled circle behind
 * the selected day, a small red dot on days that have calendar info, and the day numbers with an
 * optional short event label under them. All drawing goes through the single inherited paint, so
 * each method sets the style, colour or size it needs before drawing. Dimensions come from the
 * inherited rowSize, columnSize and density, and most colours from the theme that createTheme
 * installs.
 */
package com.cytatro.CommonView.Tools.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.cytatro.CommonView.Tools.theme.DefaultDayTheme;

public class CircleMonthView extends MonthView {

    public CircleMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 绘制分隔线
     *
     * @param canvas 画布
     * @param row    行数
     */
    @Override
    protected void drawLines(Canvas canvas, int row) {
        float width = getWidth();
        float y;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(theme.colorLine());
        for (int i = 1; i <= row; i++) {
            // Lines sit at the bottom of each row, starting at i = 1, so no line is drawn at y =
            // 0; with rowSize 100 and row 5 they fall at y 100 through 500.
            y = rowSize * i;
            Path path = new Path();
            path.moveTo(0, y);
            path.lineTo(width, y);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * 绘制休息日
     *
     * @param canvas 画布
     * @param row    行数
     * @param column 列数
     * @param year   年份
     * @param month  月份
     * @param day    日期
     */
    @Override
    protected void drawRest(Canvas canvas, int row, int column, int year, int month, int day) {

    }

    /**
     * 绘制选择背景
     *
     * @param canvas 画布
     * @param column 列
     * @param row    行
     * @param day    日
     */
    @Override
    protected void drawBG(Canvas canvas, int column, int row, int day) {
        if (day == selDay) {
            // The 1-pixel inset on every side keeps the cell bounds off the separator lines; the
            // circle's centre is the midpoint of this inset cell.
            float left = columnSize * column + 1;
            float top = rowSize * row + 1;
            float right = left + columnSize - 2;
            float bottom = top + rowSize - 2;
            float cX = (left + right) / 2;
            float cY = (top + bottom) / 2;
            // Radius is half the smaller cell side so the circle fits the cell: columnSize 120 and
            // rowSize 100 give radius 50.
            float radius = columnSize < rowSize ? columnSize / 2 : rowSize / 2;

            paint.setColor(theme.colorSelectBG());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cX, cY, radius, paint);
        }
    }


    /**
     * 绘制事件修饰
     *
     * @param canvas 画布
     * @param column 列
     * @param row    行
     * @param year   年
     * @param month  月
     * @param day    日
     */
    @Override
    protected void drawDecor(Canvas canvas, int column, int row, int year, int month, int day) {
        if (calendarInfos != null && calendarInfos.size() > 0) {
            // Days with no info for this date get no dot, and no dot is drawn at all when the list
            // is null or empty.
            if (TextUtils.isEmpty(iscalendarInfo(year, month, day))) {
                return;
            }
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            // The dot sits 80% across and 20% down the cell, near its top-right corner; column 2
            // with columnSize 100 puts it at x 280. Its radius is a theme dp size scaled by
            // density to pixels.
            canvas.drawCircle((float) (columnSize * column + columnSize * 0.8), (float) (rowSize * row
                    + rowSize * 0.2), theme.sizeDecor_DP() * density, paint);
        }
    }

    /**
     * 绘制文本
     *
     * @param canvas 画布
     * @param column 列
     * @param row    行
     * @param year   年
     * @param month  月
     * @param day    日
     */
    @Override
    protected void drawText(Canvas canvas, int column, int row, int year, int month, int day) {
        // The size is set before measuring so the centred x matches the 50-pixel day number drawn
        // later.
        paint.setTextSize(50);
        float x = columnSize * column + (columnSize - paint.measureText(day + "")) / 2;
        // Subtracting half of ascent plus descent shifts the baseline so the glyphs are centred
        // vertically on the middle of the row.
        float y = rowSize * row + rowSize / 2 - (paint.ascent() + paint.descent()) / 2;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        String calendarinfo = iscalendarInfo(year, month, day);
        // The selected day draws the whole info string under its number, in the selected-day
        // colour at the theme description size, with no special handling of 条 or 新.
        if (day == selDay) {// 绘制选择的日期
            //判断是否有事件
            if (!TextUtils.isEmpty(calendarinfo)) {
                //如果有显示有事件
                paint.setColor(theme.colorSelectDay());
                paint.setTextSize(50);
                canvas.drawText(day + "", x, y, paint);

                paint.setTextSize(theme.sizeDesc_DP() * density);
                // The label baseline is 7 dp below the day number's baseline, and its x centres
                // the full label in the column.
                int fontY = (int) (y + density * 7);
                int fontx = (int) (columnSize * column + (columnSize - paint.measureText(calendarinfo)) / 2);
                canvas.drawText(calendarinfo, fontx, fontY, paint);
            } else {//如果没有事件显示没有事件
                paint.setColor(theme.colorSelectDay());
                canvas.drawText(day + "", x, y, paint);
            }
        } else if (day == currDay && currDay != selDay && currMonth == selMonth) {// 绘制当前日期
            //判断是否有事件
            if (!TextUtils.isEmpty(calendarinfo)) {
                //如果有显示有事件
                paint.setColor(theme.colorToday());
                canvas.drawText(day + "", x, y, paint);

                paint.setColor(theme.colorDesc());
                paint.setTextSize(theme.sizeDesc_DP() * density);
                int fontY = (int) (y + density * 7);
                // Math.abs keeps the offset non-negative when the label is wider than the column,
                // so the label starts inside the cell.
                int fontx = (int) (columnSize * column + Math.abs((columnSize - paint.measureText(calendarinfo)) / 2));
                if (calendarinfo.contains("条")) {
                    // Width is measured at size 30 for centring, but the count is drawn at size
                    // 25, so x comes from the wider measurement.
                    paint.setTextSize(30);
                    fontY = (int) (y + density * 7);
                    fontx = (int) (columnSize * column + Math.abs((columnSize - paint.measureText(calendarinfo)) / 2));

                    paint.setTextSize(25);
                    paint.setColor(Color.RED);
                    // Only the text before the first 条 is drawn, and it must be a whole number for
                    // parseInt, which otherwise throws NumberFormatException during drawing.
                    String[] alendInfo = calendarinfo.split("条");
                    canvas.drawText(alendInfo[0], fontx, fontY, paint);
                    // The ring is stroked, not filled; this style stays on the paint until the
                    // next drawText call sets FILL_AND_STROKE again.
                    paint.setStyle(Paint.Style.STROKE);
                    // Two-digit counts get a larger x offset, 14 instead of 8, so the 18-pixel
                    // ring stays roughly centred on the wider number.
                    if (Integer.parseInt(alendInfo[0]) >= 10) {
                        canvas.drawCircle(14 + fontx, fontY - 8, 18, paint);
                    } else {
                        canvas.drawCircle(8 + fontx, fontY - 8, 18, paint);
                    }
                } else if (calendarinfo.contains("新")) {
                    paint.setTextSize(30);
                    fontY = (int) (y + density * 7);
                    fontx = (int) (columnSize * column + Math.abs((columnSize - paint.measureText(calendarinfo)) / 2));

                    paint.setTextSize(20);
                    paint.setColor(Color.RED);
                    // For labels containing 新, only the text before the first 的 is drawn, at size
                    // 20; a label with neither 条 nor 新 draws no label for today.
                    String[] alendInfo = calendarinfo.split("的");
                    canvas.drawText(alendInfo[0], fontx, fontY, paint);
                }
            } else {//如果没有事件显示没有事件
                paint.setColor(theme.colorToday());
                canvas.drawText(day + "", x, y, paint);
            }
        } else {//画其他日期
            // Other days follow the same label rules as today but check 新 before 条, and draw the
            // label in red after the weekday-coloured number.
            if (!TextUtils.isEmpty(calendarinfo)) {
                paint.setColor(theme.colorWeekday());
                paint.setTextSize(50);
                canvas.drawText(day + "", x, y, paint);
                paint.setColor(Color.RED);
                paint.setTextSize(30);
                int fontY = (int) (y + density * 7);
                int fontX = (int) (columnSize * column + Math.abs((columnSize - paint.measureText(calendarinfo)) / 2));
                if (calendarinfo.contains("新")) {
                    paint.setTextSize(20);
                    String[] split = calendarinfo.split("的");
                    canvas.drawText(split[0], fontX, fontY, paint);
                } else if (calendarinfo.contains("条")) {
                    paint.setTextSize(25);
                    String[] alendInfo = calendarinfo.split("条");
                    canvas.drawText(alendInfo[0], fontX, fontY, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    if (Integer.parseInt(alendInfo[0]) >= 10) {
                        canvas.drawCircle(14 + fontX, fontY - 8, 18, paint);
                    } else {
                        canvas.drawCircle(8 + fontX, fontY - 8, 18, paint);
                    }
                }


            } else {
                paint.setTextSize(50);
                paint.setColor(theme.colorWeekday());
                canvas.drawText(day + "", x, y, paint);
            }
        }

    }


    @Override
    protected void createTheme() {
        // The theme supplies every colour and dp size used here except the hard-coded reds and
        // pixel text sizes.
        theme = new DefaultDayTheme();
    }
}

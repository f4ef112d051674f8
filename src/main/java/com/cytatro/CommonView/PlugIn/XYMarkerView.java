package com.cytatro.CommonView.PlugIn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 *      柱状图点击提示框
 *      Shows the tapped bar's x label, through the same formatter as the x axis, and its value,
 *      e.g. "星期三: 5,210", in a box above the bar (below it when there is no room above).
 */
public class XYMarkerView extends MarkerView {

    private IAxisValueFormatter xAxisValueFormatter;
    private DecimalFormat format;
    private Paint textPaint;
    private Paint boxPaint;
    private String text = "";
    private float density;

    public XYMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context);
        this.xAxisValueFormatter = xAxisValueFormatter;
        format = new DecimalFormat("###,###,##0");
        density = context.getResources().getDisplayMetrics().density;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(Color.argb(200, 60, 60, 60));
    }

    @Override
    public void refreshContent(Entry e) {
        text = xAxisValueFormatter.getFormattedValue(e.getX(), null) + ": " + format.format(e.getY());
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        float pad = 6 * density;
        float w = textPaint.measureText(text) + 2 * pad;
        float h = textPaint.getFontSpacing() + 2 * pad;
        float left = posX - w / 2;
        float top = posY - h - pad;
        BarChart chart = getChartView();
        if (chart != null && left + w > chart.getWidth())
            left = chart.getWidth() - w;
        if (left < 0)
            left = 0;
        if (top < 0)
            top = posY + pad;
        canvas.drawRoundRect(new RectF(left, top, left + w, top + h), pad, pad, boxPaint);
        canvas.drawText(text, left + w / 2, top + pad - textPaint.ascent(), textPaint);
    }
}

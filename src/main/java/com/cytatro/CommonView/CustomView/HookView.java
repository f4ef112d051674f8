/*
 * Animates a check mark inside a circle, driven by a caller that repeatedly calls onProgressPlus.
 * Each call redraws the view. The circle closes over progress 0 to 50, the short stroke of the
 * tick grows over 50 to 60, and the long stroke grows over 60 to 80.
 */
package com.cytatro.CommonView.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.th802.R;

public class HookView extends View {
    int progress;
    int center, radius;
    Paint paint;
    int lineStartX, lineStartY, lineTurnX, lineTurnY, lineEndX, lineEndY;
    RectF rectF;


    public HookView(Context context) {
        super(context);
    }

    public HookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initialView();
        // Starts at 235 degrees and sweeps counter-clockwise (negative angle), reaching a full
        // circle at progress 50.
        canvas.drawArc(rectF, 235, -360 * progress / 50, false, paint);
        // The short stroke grows in 10 steps; Math.min stops it at the turn point, since both
        // deltas are positive.
        if (progress >= 50)
            canvas.drawLine(lineStartX, lineStartY, lineStartX + Math.min((lineTurnX - lineStartX) * (progress - 50) / 10, lineTurnX - lineStartX), lineStartY + Math.min((lineTurnY - lineStartY) * (progress - 50) / 10, lineTurnY - lineStartY), paint);
        // The long stroke grows in 20 steps; its y delta is negative (the end is above the turn),
        // so Math.max does the clamping.
        if (progress >= 60)
            canvas.drawLine(lineTurnX, lineTurnY, lineTurnX + Math.min((lineEndX - lineTurnX) * (progress - 60) / 20, lineEndX - lineTurnX), lineTurnY + Math.max((lineEndY - lineTurnY) * (progress - 60) / 20, lineEndY - lineTurnY), paint);
    }

    public void onProgressPlus() {
        progress++;
        invalidate();
    }

    /**
     * Geometry is recomputed from the width on every draw and used for both axes. Example: width
     * 200 gives center 100, radius 95, start (53,100), turn (81,128), end (157,62).
     */
    private void initialView() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        center = (this.getWidth() / 2);
        radius = (this.getWidth() / 2) - 5;
        lineStartX = center - radius / 2;
        lineStartY = center;
        lineTurnX = center - radius / 5;
        lineTurnY = center + radius * 3 / 10;
        lineEndX = center + radius * 3 / 5;
        lineEndY = center - radius * 2 / 5;

        rectF = new RectF(center - radius - 1, center - radius - 1, center + radius + 1, center + radius + 1);
    }
}

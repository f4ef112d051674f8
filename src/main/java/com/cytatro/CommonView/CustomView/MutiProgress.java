package com.cytatro.CommonView.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Step progress of the watch's automatic hand adjustment: a row of segments, STEPS (hour, minute
 * and second hand found, then done) for each round. setProgress(cur, max) fills the first cur of
 * STEPS * max segments from the left; the adjustment screen passes cur 0..4 and max 1. A cur above
 * the total shows all filled, below 0 none; a max below 1 counts as 1.
 */
public class MutiProgress extends View {

    private static final int STEPS = 4;
    private int mCurrent;
    private int mTotal = STEPS;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public MutiProgress(Context context) {
        this(context, null);
    }

    public MutiProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MutiProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(Color.parseColor("#E0E0E0"));
        mBarPaint.setColor(Color.parseColor("#0FB5EF"));
    }

    public void setProgress(int cur, int max) {
        mTotal = STEPS * Math.max(1, max);
        mCurrent = Math.max(0, Math.min(mTotal, cur));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        float radius = (bottom - top) / 2f;
        float gap = Math.min(radius, (right - left) / mTotal / 4f);
        float width = (right - left + gap) / mTotal;
        for (int i = 0; i < mTotal; i++) {
            mRect.set(left + i * width, top, left + (i + 1) * width - gap, bottom);
            canvas.drawRoundRect(mRect, radius, radius, i < mCurrent ? mBarPaint : mTrackPaint);
        }
    }
}

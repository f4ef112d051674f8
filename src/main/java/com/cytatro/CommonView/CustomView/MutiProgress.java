package com.cytatro.CommonView.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Step progress bar: setProgress(cur, max) fills cur of max steps of a rounded track from the
 * left. A cur above max shows the bar full, below 0 empty; a max below 1 counts as 1.
 */
public class MutiProgress extends View {

    private int mCurrent;
    private int mMax = 1;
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
        mMax = Math.max(1, max);
        mCurrent = Math.max(0, Math.min(mMax, cur));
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
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mCurrent > 0) {
            mRect.set(left, top, left + (right - left) * mCurrent / mMax, bottom);
            canvas.drawRoundRect(mRect, radius, radius, mBarPaint);
        }
    }
}

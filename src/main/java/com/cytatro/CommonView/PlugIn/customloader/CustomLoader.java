package com.cytatro.CommonView.PlugIn.customloader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Busy indicator: a ring of dots whose brightest dot goes round once a second while the
 * animation runs. startAnimation starts the turning, clearAnimation stops it where it is.
 */
public class CustomLoader extends View {

    private static final int DOT_COUNT = 8;
    private static final long TURN_MILLIS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private int mHead;

    public CustomLoader(Context context) {
        this(context, null);
    }

    public CustomLoader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.parseColor("#0FB5EF"));
    }

    /**
     * Starts turning; a call while already turning changes nothing.
     */
    public void startAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(0, DOT_COUNT);
        mAnimator.setDuration(TURN_MILLIS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int head = ((Integer) animation.getAnimatedValue()) % DOT_COUNT;
                if (head != mHead) {
                    mHead = head;
                    invalidate();
                }
            }
        });
        mAnimator.start();
    }

    @Override
    public void clearAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        super.clearAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view that leaves the window must not keep an endless animator alive.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float dotRadius = Math.min(w, h) / 10f;
        float ringRadius = Math.min(w, h) / 2f - dotRadius;
        for (int i = 0; i < DOT_COUNT; i++) {
            // The head dot is opaque; each dot behind it is fainter.
            int behind = (mHead - i + DOT_COUNT) % DOT_COUNT;
            mPaint.setAlpha(255 - behind * 200 / DOT_COUNT);
            double angle = 2 * Math.PI * i / DOT_COUNT - Math.PI / 2;
            canvas.drawCircle(cx + (float) (ringRadius * Math.cos(angle)),
                    cy + (float) (ringRadius * Math.sin(angle)), dotRadius, mPaint);
        }
    }
}

package com.cytatro.CommonView.PlugIn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bouncing shape of LoadingView: draws a triangle, a square or a circle, each in its own
 * colour, centred in the view. changeShape moves on to the next shape in that order.
 */
public class ShapeLoadingView extends View {

    public enum Shape {
        SHAPE_TRIANGLE, SHAPE_RECT, SHAPE_CIRCLE
    }

    private static final int COLOR_TRIANGLE = Color.parseColor("#FF9800");
    private static final int COLOR_RECT = Color.parseColor("#0FB5EF");
    private static final int COLOR_CIRCLE = Color.parseColor("#F44336");

    private Shape mShape = Shape.SHAPE_CIRCLE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public ShapeLoadingView(Context context) {
        super(context);
    }

    public ShapeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapeLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Shape getShape() {
        return mShape;
    }

    /**
     * Triangle, then square, then circle, then triangle again.
     */
    public void changeShape() {
        switch (mShape) {
            case SHAPE_TRIANGLE:
                mShape = Shape.SHAPE_RECT;
                break;
            case SHAPE_RECT:
                mShape = Shape.SHAPE_CIRCLE;
                break;
            default:
                mShape = Shape.SHAPE_TRIANGLE;
                break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float size = Math.min(w, h);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float half = size / 2f;
        switch (mShape) {
            case SHAPE_TRIANGLE:
                mPaint.setColor(COLOR_TRIANGLE);
                mPath.reset();
                mPath.moveTo(cx, cy - half);
                mPath.lineTo(cx + half, cy + half);
                mPath.lineTo(cx - half, cy + half);
                mPath.close();
                canvas.drawPath(mPath, mPaint);
                break;
            case SHAPE_RECT:
                mPaint.setColor(COLOR_RECT);
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, mPaint);
                break;
            case SHAPE_CIRCLE:
                mPaint.setColor(COLOR_CIRCLE);
                canvas.drawCircle(cx, cy, half, mPaint);
                break;
        }
    }
}

// Stand-in for MPAndroidChart's BarChart (the library is not served by Maven Central).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;

/**
 * A plain View that draws the bars of its BarData on a Canvas: the grid background if asked for,
 * grid lines and labels of the enabled y axes, the x axis line and labels (through the x axis
 * formatter), each bar from 0 up to its value in its set's colour, the values over the bars when
 * the set asks for them, and, while touch is enabled, the marker over the bar last tapped (tapping
 * it again hides the marker). Zoom, scrolling, legend and description are not drawn.
 * The y range covers 0 and the data, widened by the left axis' space percentages.
 */
public class BarChart extends View {
    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private IMarker mMarker;

    private boolean mTouchEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawBarShadow = false;
    private boolean mDrawGridBackground = false;
    private boolean mFitBars = false;
    private int mMaxVisibleCount = 100;

    /** The tapped bar: data set index and entry index, -1 when none. */
    private int mHighlightSet = -1;
    private int mHighlightIndex = -1;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mValueFormat = new DecimalFormat("###,###,##0.#");

    /** Geometry of the last layout: plot area in pixels and the value ranges it spans. */
    private final RectF mContent = new RectF();
    private float mXMin, mXMax, mYMin, mYMax;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(dp(10));
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(dp(1));
        mBarPaint.setStyle(Paint.Style.FILL);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
        if (!enabled)
            clearHighlight();
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Values are written over the bars only while there are fewer bars than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** Widens the x range by half a bar on each side, so the outer bars are not cut. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public BarData getData() {
        return mData;
    }

    public void setData(BarData data) {
        mData = data;
        clearHighlight();
        if (mData != null)
            mData.notifyDataChanged();
        invalidate();
    }

    /** Takes up changed values: recomputes the extremes and drops a highlight that no longer exists. */
    public void notifyDataSetChanged() {
        if (mData == null)
            return;
        mData.notifyDataChanged();
        IBarDataSet set = mData.getDataSetByIndex(mHighlightSet);
        if (set == null || mHighlightIndex >= set.getEntryCount())
            clearHighlight();
    }

    private void clearHighlight() {
        mHighlightSet = -1;
        mHighlightIndex = -1;
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private String[] yLabels(YAxis axis) {
        int n = axis.getLabelCount();
        String[] labels = new String[n];
        for (int i = 0; i < n; i++)
            labels[i] = axis.getValueFormatter().getFormattedValue(yLabelValue(axis, i), axis);
        return labels;
    }

    private float yLabelValue(YAxis axis, int i) {
        return mYMin + i * (mYMax - mYMin) / (axis.getLabelCount() - 1);
    }

    private float widest(String[] labels) {
        float w = 0;
        for (String s : labels)
            w = Math.max(w, mTextPaint.measureText(s));
        return w;
    }

    /** Computes the value ranges and the plot area for the current size and data. */
    private void calcGeometry() {
        float barWidth = mData.getBarWidth();
        mXMin = mData.getXMin();
        mXMax = mData.getXMax();
        if (mFitBars) {
            mXMin -= barWidth / 2f;
            mXMax += barWidth / 2f;
        }
        if (mXMax <= mXMin) {
            mXMin -= 0.5f;
            mXMax += 0.5f;
        }
        float low = Math.min(0f, mData.getYMin());
        float high = Math.max(0f, mData.getYMax());
        if (high <= low)
            high = low + 1f;
        float range = high - low;
        mYMin = low - range * mAxisLeft.getSpaceBottom() / 100f;
        mYMax = high + range * mAxisLeft.getSpaceTop() / 100f;

        float pad = dp(8);
        float gap = dp(4);
        float textHeight = mTextPaint.getFontSpacing();
        mContent.set(pad, pad, getWidth() - pad, getHeight() - pad);
        if (mAxisLeft.isEnabled())
            mContent.left += widest(yLabels(mAxisLeft)) + gap;
        if (mAxisRight.isEnabled())
            mContent.right -= widest(yLabels(mAxisRight)) + gap;
        if (mXAxis.isEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
                mContent.bottom -= textHeight + gap;
            else
                mContent.top += textHeight + gap;
        }
    }

    private float xPx(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float yPx(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        calcGeometry();
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return;
        float gap = dp(4);

        if (mDrawGridBackground) {
            mBarPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mBarPaint);
        }
        drawYAxis(canvas, mAxisLeft, true, gap);
        drawYAxis(canvas, mAxisRight, false, gap);
        drawXAxis(canvas, gap);

        float half = mData.getBarWidth() / 2f;
        canvas.save();
        canvas.clipRect(mContent);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = xPx(e.getX() - half);
                float right = xPx(e.getX() + half);
                if (mDrawBarShadow) {
                    mBarPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, right, mContent.bottom, mBarPaint);
                }
                float top = yPx(Math.max(0f, e.getY()));
                float bottom = yPx(Math.min(0f, e.getY()));
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(left, top, right, bottom, mBarPaint);
                if (s == mHighlightSet && i == mHighlightIndex) {
                    mBarPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(left, top, right, bottom, mBarPaint);
                }
            }
        }
        canvas.restore();

        boolean valuesFit = mData.getEntryCount() < mMaxVisibleCount;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; valuesFit && s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled())
                continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                canvas.drawText(mValueFormat.format(e.getY()), xPx(e.getX()), yPx(Math.max(0f, e.getY())) - gap, mTextPaint);
            }
        }

        if (mMarker != null && mTouchEnabled && mHighlightSet >= 0) {
            BarEntry e = mData.getDataSetByIndex(mHighlightSet).getEntryForIndex(mHighlightIndex);
            mMarker.refreshContent(e);
            mMarker.draw(canvas, xPx(e.getX()), yPx(Math.max(0f, e.getY())));
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left, float gap) {
        if (!axis.isEnabled())
            return;
        String[] labels = yLabels(axis);
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? mContent.left - gap : mContent.right + gap;
        float centre = (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        for (int i = 0; i < labels.length; i++) {
            float y = yPx(yLabelValue(axis, i));
            if (axis.isDrawGridLinesEnabled())
                canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
            canvas.drawText(labels[i], textX, y - centre, mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            float x = left ? mContent.left : mContent.right;
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mLinePaint);
        }
    }

    /** Labels sit on whole x values, every step-th one so that the widest label fits. */
    private void drawXAxis(Canvas canvas, float gap) {
        if (!mXAxis.isEnabled())
            return;
        int first = (int) Math.ceil(mXMin);
        int last = (int) Math.floor(mXMax);
        if (last < first)
            return;
        String[] labels = new String[last - first + 1];
        for (int x = first; x <= last; x++)
            labels[x - first] = mXAxis.getValueFormatter().getFormattedValue(x, mXAxis);
        float unit = mContent.width() / (mXMax - mXMin);
        int step = Math.max(1, (int) Math.ceil((widest(labels) + gap) / unit));

        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float textY = bottom ? mContent.bottom + gap - mTextPaint.ascent() : mContent.top - gap - mTextPaint.descent();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int x = first; x <= last; x += step) {
            float px = xPx(x);
            if (mXAxis.isDrawGridLinesEnabled())
                canvas.drawLine(px, mContent.top, px, mContent.bottom, mLinePaint);
            canvas.drawText(labels[x - first], px, textY, mTextPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            float y = bottom ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasEntries())
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            highlightNearest(event.getX());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Highlights the bar whose x is nearest to the tapped pixel; the highlighted bar is unhighlighted. */
    private void highlightNearest(float px) {
        calcGeometry();
        if (mContent.width() <= 0)
            return;
        float x = mXMin + (px - mContent.left) / mContent.width() * (mXMax - mXMin);
        int bestSet = -1, bestIndex = -1;
        float bestDist = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float d = Math.abs(set.getEntryForIndex(i).getX() - x);
                if (d < bestDist) {
                    bestDist = d;
                    bestSet = s;
                    bestIndex = i;
                }
            }
        }
        if (bestSet == mHighlightSet && bestIndex == mHighlightIndex)
            clearHighlight();
        else {
            mHighlightSet = bestSet;
            mHighlightIndex = bestIndex;
        }
        invalidate();
    }
}

// Stand-in for the WaterWaveProgress view library (cn.modificator.waterwave_progress), which Maven
// Central does not serve: only the members the app calls, drawing a round vessel filled to the
// progress with a wavy water surface.
package cn.modificator.waterwave_progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: water fills the circle up to progress out of 100. showProgress draws a
 * ring round the circle, showNumerical the percent in the middle. crestCount crests span the
 * width; once animateWave is called, the surface moves waveSpeed of a wavelength per frame until
 * the view leaves the window.
 */
public class WaterWaveProgress extends View {

    private static final int MAX_PROGRESS = 100;
    private static final long FRAME_MILLIS = 16;

    private int progress;
    private boolean showProgress = true;
    private boolean showNumerical = true;
    private float waveSpeed = 0.02f;
    private float crestCount = 1.5f;
    private int waterColor = Color.parseColor("#39BEEB");
    private float phase;
    private boolean animating;

    private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!animating) {
                return;
            }
            phase = (phase + waveSpeed) % 1f;
            invalidate();
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public WaterWaveProgress(Context context) {
        this(context, null);
    }

    public WaterWaveProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterWaveProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#0FB5EF"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidate();
    }

    public void setShowNumerical(boolean showNumerical) {
        this.showNumerical = showNumerical;
        invalidate();
    }

    public void setWaveSpeed(float waveSpeed) {
        this.waveSpeed = waveSpeed;
    }

    public void setCrestCount(float crestCount) {
        this.crestCount = crestCount;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public void setWaterColor(int color) {
        this.waterColor = color;
        invalidate();
    }

    public void animateWave() {
        if (animating) {
            return;
        }
        animating = true;
        post(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animating = false;
        removeCallbacks(frame);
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
        float ring = Math.min(w, h) / 30f;
        float radius = Math.min(w, h) / 2f - (showProgress ? ring * 2 : 0);
        float left = cx - radius;
        float bottom = cy + radius;
        float level = bottom - 2 * radius * progress / MAX_PROGRESS;
        float amplitude = progress > 0 && progress < MAX_PROGRESS ? radius / 12f : 0;
        float waveLength = 2 * radius / Math.max(crestCount, 0.1f);

        wavePath.reset();
        wavePath.moveTo(left, bottom);
        for (float x = 0; x <= 2 * radius; x += 2) {
            double angle = 2 * Math.PI * (x / waveLength + phase);
            wavePath.lineTo(left + x, level + amplitude * (float) Math.sin(angle));
        }
        wavePath.lineTo(left + 2 * radius, bottom);
        wavePath.close();

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        waterPaint.setColor(waterColor);
        canvas.drawPath(wavePath, waterPaint);
        canvas.restore();

        if (showProgress) {
            ringPaint.setStrokeWidth(ring);
            canvas.drawCircle(cx, cy, radius + ring, ringPaint);
        }
        if (showNumerical) {
            textPaint.setTextSize(radius / 2.5f);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(progress + "%", cx, baseline, textPaint);
        }
    }
}

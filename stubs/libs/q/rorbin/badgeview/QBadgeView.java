// Stand-in for QBadgeView of the QBadgeView library (q.rorbin.badgeview), which Maven Central does
// not serve: only the members the app calls, as a small view that draws the badge.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * bindTarget puts the target into a FrameLayout that takes the target's place (same index and
 * layout params, and its id inside a RelativeLayout so that sibling rules still hold) and lays
 * this view over it; the badge is drawn in the container's top right corner.
 */
public class QBadgeView extends View implements Badge {

    private String badgeText;
    private int badgeBackgroundColor = Color.RED;
    private boolean showShadow = true;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public QBadgeView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Software layer, so that the shadow layer is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public Badge bindTarget(View targetView) {
        if (targetView == null) {
            throw new IllegalStateException("targetView can not be null");
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (targetView.getParent() instanceof ViewGroup) {
            ViewGroup targetParent = (ViewGroup) targetView.getParent();
            int index = targetParent.indexOfChild(targetView);
            ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
            targetParent.removeView(targetView);
            FrameLayout container = new FrameLayout(getContext());
            if (targetParent instanceof RelativeLayout) {
                container.setId(targetView.getId());
            }
            targetParent.addView(container, index, targetParams);
            container.addView(targetView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    @Override
    public Badge setBadgeText(String text) {
        badgeText = text;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        badgeBackgroundColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        invalidate();
        return this;
    }

    @Override
    public void hide(boolean animate) {
        setBadgeText(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeText == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float dotRadius = 4 * density;
        backgroundPaint.setColor(badgeBackgroundColor);
        if (showShadow) {
            backgroundPaint.setShadowLayer(density, 0, density / 2, Color.parseColor("#55000000"));
        } else {
            backgroundPaint.clearShadowLayer();
        }
        float margin = density;
        if (badgeText.isEmpty()) {
            canvas.drawCircle(getWidth() - dotRadius - margin, dotRadius + margin, dotRadius, backgroundPaint);
            return;
        }
        textPaint.setTextSize(10 * density);
        float height = textPaint.getFontSpacing() + 2 * density;
        float width = Math.max(height, textPaint.measureText(badgeText) + height / 2);
        rect.set(getWidth() - width - margin, margin, getWidth() - margin, height + margin);
        canvas.drawRoundRect(rect, height / 2, height / 2, backgroundPaint);
        float baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(badgeText, rect.centerX(), baseline, textPaint);
    }
}

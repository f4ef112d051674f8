/*
 * A non-scrolling device list drawn entirely on a canvas. The first row holds a header with an
 * icon and a title. Each device added with addDevice gets a row below it with a divider, a
 * two-digit index and its SN. onMeasure sets the screen width used by onDraw's horizontal
 * positions, and it sizes the height to one row per device plus the header.
 */
package com.cytatro.CommonView.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.example.th802.R;
import com.cytatro.Been.RealBean.ConnectedSmartDevice;

import java.util.ArrayList;
import java.util.List;

public class NonSlipListView extends View {
    static String TAG = NonSlipListView.class.getName();
    int screenWidth, screenHeight;
    int iconHeight;
    int itemHeight;
    String title;
    int titleIconId;
    int titleSize;
    int textSize;
    int textColor;
    private List<ConnectedSmartDevice> devices = new ArrayList<>();

    public NonSlipListView(Context context) {
        super(context);
    }

    public NonSlipListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads attributes. Icon height and text size default to the title
        // size, which defaults to 40 px.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NonSlipListView);
        title = ta.getString(R.styleable.NonSlipListView_title);
        titleIconId = ta.getResourceId(R.styleable.NonSlipListView_titleIcon, -1);
        titleSize = ta.getDimensionPixelSize(R.styleable.NonSlipListView_titleSize, 40);
        iconHeight = ta.getDimensionPixelSize(R.styleable.NonSlipListView_iconHeight, titleSize);
        itemHeight = ta.getDimensionPixelSize(R.styleable.NonSlipListView_itemHeight, 200);
        textSize = ta.getDimensionPixelSize(R.styleable.NonSlipListView_textSize, titleSize);
        textColor = ta.getColor(R.styleable.NonSlipListView_textColor, getResources().getColor(R.color.gray));
        ta.recycle();
    }

    public NonSlipListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addDevice(ConnectedSmartDevice device) {
        devices.add(device);
    }

    public int getDeviceNum() {
        return devices.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 设置Logo
        Bitmap logo = BitmapFactory.decodeResource(getResources(), titleIconId);
        // The icon is scaled to iconHeight, keeping its aspect ratio; e.g. a 100x50 bitmap with
        // iconHeight 40 gives W = 80.
        int H = logo.getHeight();
        int W = logo.getWidth();
        W = (int) ((float) iconHeight * W / H);
        // The icon is centred on x = screenWidth / 8, the same column as the row numbers, and
        // centred vertically in the header row.
        int left = screenWidth / 8 - W / 2;
        int top = itemHeight / 2 - iconHeight / 2;
        int right = left + W;
        int bottom = top + iconHeight;
        Rect rectSrc = new Rect(left, top, right, bottom);
        canvas.drawBitmap(logo, null, rectSrc, new Paint());

        // 设置title
        int baseLine = itemHeight / 2 + iconHeight / 2;
        // The baseline sits at the icon's bottom edge; subtracting bounds.bottom, the descent
        // below the baseline, puts the text's lowest pixel on that edge.
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.gray));
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(titleSize);
        Rect bounds = new Rect();
        mPaint.getTextBounds(title, 0, title.length(), bounds);
        // The title starts 50 px to the right of the icon.
        canvas.drawText(title, right + 50, baseLine - bounds.bottom, mPaint);

        // 设置分割线
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        for (int i = 0; i < devices.size(); i++) {
            bounds = new Rect();
            // row text is centred using the height of "1" measured with the title paint
            mPaint.getTextBounds("1", 0, 1, bounds);
            // The divider sits on the top edge of row i + 1 and is inset by left / 2 on each side.
            canvas.drawLine(left / 2, itemHeight * (i + 1), screenWidth - left / 2, itemHeight * (i + 1), textPaint);

            // The index is zero-padded ("01"). Adding half the digit height to the row's middle
            // centres the text vertically.
            canvas.drawText(String.format("%02d", i + 1), screenWidth / 8, itemHeight * (i + 1) + itemHeight / 2 + bounds.height() / 2, textPaint);
            canvas.drawText(devices.get(i).getSN(), screenWidth / 2, itemHeight * (i + 1) + itemHeight / 2 + bounds.height() / 2, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The incoming specs are ignored. Example: itemHeight 200 with 3 devices gives a height of
        // 800 and a width equal to the display width.
        setMeasuredDimension(screenWidth, itemHeight * (getDeviceNum() + 1));
    }
}

/*
 * Draws a sweeping ECG trace on a transparent SurfaceView. Callers pass sample chunks to
 * addDrawQueue. A background thread, started in the constructor, takes them one at a time and
 * calls doDraw. doDraw erases and redraws only a narrow vertical strip per chunk, so the trace
 * moves left to right and wraps after SF * gridTime samples. init reads the geometry from
 * ECGDrawBeen. reset sets the start-of-sweep state (old_x = -1) and allocates the overlap buffer
 * that doDraw reads.
 */
package com.cytatro.CommonView.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytatro.Been.RealBean.ECGDrawBeen;
import com.cytatro.CommonView.Interface.IEcgDraw;
import com.cytatro.Share.XdshApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EcgSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        IEcgDraw {
    static String TAG = "EcgSurfaceView";

    Thread drawThread;
    /**
     * Capacity is 1000 chunks; add on a full queue throws IllegalStateException on the caller's
     * thread rather than blocking.
     */
    BlockingQueue<float[]> drawQueue = new LinkedBlockingQueue<float[]>(1000);
    private SurfaceHolder sh;
    int left;// left bound of drawing rect
    int right;// right bound of drawing rect
    int top = 0; // top bound of drawing rect
    int bottom; // bottom bound of drawing rect

    int gridTime;

    float x_steps;
    float[] overlap;
    int overlapNum; // 重合区点数
    boolean isDrawOverlap; // 是否画重合


    // graph size
    int widthUseful; // available width in pixels
    int heightUseful;

    private int new_x; // current coordinate
    private float new_y;
    private int old_x;
    private float old_y;

    /**
     * Example: with SF * gridTime = 1000 and refresh_interval 26, remain is 1000 % 26 = 12.
     */
    int remain; // 一个gridTime内的数据不能被refresh_inteval整除的余数

    // parameters
    int SF; // display sample frequency
    float Left_margin;

    /**
     * This field is static, so every instance shares it; doDraw lowers it to remain for the last
     * chunk of a sweep and restores it afterwards.
     */
    public static int refresh_interval;
    int refresh_interval_origal;


    XdshApplication app;
    ECGDrawBeen drawBeen;
    boolean showEnable;

    public EcgSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.sh = this.getHolder();
        sh.setFormat(PixelFormat.TRANSPARENT);
        sh.addCallback(this);
        app = XdshApplication.getInstance();
        drawBeen = ECGDrawBeen.getInstance();
        showEnable = true;
        drawThread = new Thread(new DrawLoop());
        drawThread.start();

        init();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surface Created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.i(TAG, "surface Changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surface Destroyed");
    }


    @Override
    public void addDrawQueue(float[] data) {
        if (this.drawQueue != null) {
            this.drawQueue.add(data);
            Log.i("------", drawQueue.size() + "");
        }
    }

    public void init() {
        gridTime = drawBeen.getGridTime();
        Left_margin = drawBeen.getLeftMargin();
        SF = drawBeen.getSFDrow();
        widthUseful = drawBeen.getWidthUseful();
        heightUseful = drawBeen.getHeightUseful();

        // Pixels per sample across the width minus a margin on each side; e.g. width 1040, margin
        // 20, 1000 samples per sweep gives 1.0 px.
        x_steps = (widthUseful - 2 * Left_margin) / (SF * gridTime);
        refresh_interval = 26;
        refresh_interval_origal = 26; // refresh_interval有可能会变成余数
        // At 1.0 px per sample this gives 3 points; at 0.5 px it gives 4. The tail of the previous
        // chunk is redrawn so the join with the erased column stays continuous.
        overlapNum = 2 + (int) (1 / x_steps);
        top = 0;
        bottom = heightUseful;
        remain = SF * gridTime % refresh_interval;
    }


    @Override
    public void reset() {
        old_x = -1;
        old_y = 0;
        new_x = 0;
        new_y = 0;
        overlap = new float[overlapNum];
        isDrawOverlap = false;
        drawQueue.clear();
    }

    private void doDraw(float[] rd) {
        // 初始化 定义画板
        Canvas canvas = null;
        // A chunk is drawn only if its length equals the current refresh_interval; any other chunk
        // is dropped, e.g. a 26-sample chunk while the 12-sample tail is expected.
        if (rd.length != refresh_interval)
            return;

        // 数据完整后再进行绘制的定义
        if (old_x == -1) {
            // First chunk of a sweep: the whole surface is locked, so the clear below wipes the
            // previous sweep completely.
            left = 0;
            right = (int) Math.ceil((refresh_interval - 1) * x_steps + Left_margin);
            canvas = sh.lockCanvas();    // 全局画
        } else if (old_x + remain + 1 == SF * gridTime) {
            // 画最后剩余点 余数不为0时
            left = right - 1;
            // Only remain samples are left, so the strip runs to the right edge and no overlap is
            // redrawn.
            right = widthUseful;
            isDrawOverlap = false;
            canvas = sh.lockCanvas(new Rect(left, top, right, bottom));
        } else {
            // The strip starts one pixel left of the previous strip's right edge, so the shared
            // column is erased and then restored by the overlap lines.
            left = right - 1;
            right = (int) Math.ceil((old_x + refresh_interval) * x_steps
                    + Left_margin);
            isDrawOverlap = true;
            // 以不断刷新的每个矩形区域进行绘图
            canvas = sh.lockCanvas(new Rect(left, top, right, bottom));
        }

        // 新建画笔
        Paint p = new Paint();
        // CLEAR sets the locked region to transparent, matching the TRANSPARENT surface format.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));    //擦除画笔，实现对应区域颜色的擦写
        if (canvas == null)
            return;
        canvas.drawPaint(p);

        // 设置画笔类型用来画轨迹
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        p.setColor(Color.BLACK);
        // Stroke is density * 4/3 rounded up, e.g. density 3 gives 4 px.
        p.setStrokeWidth((float) Math.ceil(getResources().getDisplayMetrics().density * 4.0f / 3.0f));
        p.setAntiAlias(true);

        for (int i = 0; i < refresh_interval; i++) {

            if (canvas != null) {
                // Redraws segments between the saved overlap points, ending at x index old_x, the
                // last point of the previous chunk.
                if (isDrawOverlap) { // 画 重合点
                    for (int j = 0; j < overlapNum - 1; j++) {
                        canvas.drawLine((old_x - overlapNum + 1 + j) * x_steps
                                        + Left_margin, overlap[j], (old_x - overlapNum + 2 + j)
                                        * x_steps + Left_margin, overlap[j + 1],
                                p);
                    }
                    isDrawOverlap = false;
                }

                // 计算下标，准备画图（画一笔，然后继续取点）
                if (old_x == -1) {
                    old_x = 0;
                    old_y = rd[i];
                } else {
                    new_x = old_x + 1;
                    new_y = rd[i];
                    canvas.drawLine(old_x * x_steps + Left_margin, old_y, new_x
                            * x_steps + Left_margin, new_y, p);
                    old_x = new_x;
                    old_y = new_y;// 记录旧画布最后点
                }
                // 画图结束点逻辑判断
                if (old_x + remain + 1 == SF * gridTime) {
                    // Example with 1000 samples and remain 12: once old_x reaches 987, 987 + 12 +
                    // 1 = 1000, so the next chunk must hold 12 samples.
                    refresh_interval = remain;
                } else {
                    // The sweep's last sample: refresh_interval is restored, and old_x = -1 makes
                    // the next chunk start a new sweep with a full clear.
                    if (old_x + 1 == SF * gridTime) {
                        refresh_interval = refresh_interval_origal;
                        old_x = -1;
                        sh.unlockCanvasAndPost(canvas);
                        return;
                    }
                }

                // 重合点判断
                if (new_x % refresh_interval >= refresh_interval - overlapNum) {
                    overlap[new_x % refresh_interval - (refresh_interval - overlapNum)] = new_y;
                }
            }
        }

        sh.unlockCanvasAndPost(canvas);
    }


    class DrawLoop implements Runnable {
        @Override
        public void run() {
            // take blocks until a chunk arrives; destroy's interrupt wakes it with an exception
            // that is caught, and the loop then ends because showEnable is false.
            while (showEnable) {
                if (drawQueue != null) {
                    try {
                        float[] data = drawQueue.take();
                        Log.i("------", drawQueue.size() + "");
                        if (data != null) {
                            // 画就完了
                            doDraw(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void destroy() {
        showEnable = false;
        if (drawThread != null) {
            drawThread.interrupt();
        }
    }
}

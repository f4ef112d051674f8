/*
 * Buffers incoming ECG samples as chart y coordinates and feeds them to an IEcgDraw in fixed-size
 * blocks on a 100 ms timer. Subclasses implement addEcgToDraw to append converted samples, and
 * they set bufferSize, bufferSizeMin and bufferSizeMax in chartInit. startGrid starts the timer.
 * On each tick, sendEcgToSv waits until bufferSize points are queued, then hands over one block
 * while more than bufferSizeMin remain, and drains extra blocks above bufferSizeMax. stopGrid
 * disposes the timer, and reset clears the buffer and flags, so a later startGrid begins with a
 * fresh pre-fill.
 */
package com.cytatro.CommonView.CustomView;

import android.util.Log;

import com.cytatro.Been.RealBean.ECGDrawBeen;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.CommonView.Interface.IEcgDraw;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class EcgDrawManager {
    IEcgDraw ecgDraw;
    ECGDrawBeen drawBeen;
    int gridNumHeight;
    float topMargin;
    float interval;
    static String TAG = EcgDrawManager.class.getName();

    public EcgDrawManager(IEcgDraw draw) {
        ecgDraw = draw;
        drawBeen = ECGDrawBeen.getInstance();
        // A synchronized list, because addEcgToDraw callers append samples while the timer thread
        // removes them.
        ecgDataBuffer = Collections.synchronizedList(new ArrayList<Float>());
    }

    List<Float> ecgDataBuffer;
    /**
     * The subclasses toggle this on every incoming sample so that only every second one is kept.
     */
    protected boolean dataRetain;
    Disposable disposeDraw;
    int bufferSize, bufferSizeMin, bufferSizeMax;

    // Scales a raw sample to a vertical offset on the chart, mirrored depending on the hand setting
    protected float dataTurn(float data) {
        // Worked example: data 1000, interval 10 and scale 1 give 1000 × 0.143 / 1000 × 10 × 10 =
        // 14.3, negated to -14.3; when isOnLeftHand is false, it is flipped back to 14.3.
        float value = -((float) (data * 0.143 / 1000) * 10 * ECGDrawBeen.getInstance().getInterval()) * UserSetting.getInstance().getScale();
        return !UserSetting.getInstance().isOnLeftHand() ? -value : value;
    }
    protected volatile boolean bufferEnough = false;
    float y_base;
    protected volatile boolean enableEcgReceive = false;

    public abstract void addEcgToDraw(float data);

    public void chartInit() {
        gridNumHeight = ECGDrawBeen.getInstance().getGridNumHeight();
        topMargin = ECGDrawBeen.getInstance().getTopMargin();
        interval = ECGDrawBeen.getInstance().getInterval();
        // Integer division on the grid count: with gridNumHeight 10, (10 + 5) / 2 = 7, so the
        // baseline sits 7 intervals below topMargin.
        y_base = topMargin + ((gridNumHeight + 5) / 2) * interval;
    }

    protected synchronized void reset() {
        bufferEnough = false;
        dataRetain = false;
        ecgDataBuffer.clear();
        enableEcgReceive = false;
    }

    public void startGrid() {
        // Guard so that repeated calls do not start a second timer.
        if (enableEcgReceive) {
            return;
        }

        enableEcgReceive = true;
        ecgDraw.reset();
        // Flowable.interval emits on RxJava's computation scheduler, so sendEcgToSv runs off the
        // calling thread, first after 100 ms.
        disposeDraw = Flowable
                .interval(100, 100, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        sendEcgToSv();
                    }
                });
    }

    public void stopGrid() {
        Log.i(TAG, "stop grid");
        if (disposeDraw != null) {
            disposeDraw.dispose();
            disposeDraw = null;
        }
        // Clearing enableEcgReceive here lets startGrid start again later.
        reset();
    }

    /**
     * Takes one block of refresh_interval points off the front of the buffer. The interval is read
     * once, because the draw thread changes it between sweeps.
     */
    protected float[] takeBlock() {
        int refreshInterval = EcgSurfaceView.refresh_interval;
        float[] pt = new float[refreshInterval];
        // Needs at least refreshInterval items in the buffer; the callers compare the size with
        // bufferSizeMin before calling.
        for (int i = 0; i < refreshInterval; i++) {
            pt[i] = ecgDataBuffer.get(0);
            ecgDataBuffer.remove(0);
        }
        return pt;
    }

    protected synchronized void sendEcgToSv() {
        Log.i(TAG, "ecgDataBuffer.size is " + ecgDataBuffer.size());
        // Pre-fill: nothing is drawn until bufferSize points have built up once; bufferEnough then
        // stays true until reset.
        if (!bufferEnough && ecgDataBuffer.size() >= bufferSize) {
            bufferEnough = true;
            Log.i(TAG, "bufferEnough set true");
        }

        if (ecgDataBuffer.size() > bufferSizeMin && bufferEnough) {
            float[] pt = takeBlock();
            Log.i(TAG, "size is " + ecgDataBuffer.size());
            try {
                // Exceptions are caught so that one failed hand-off does not end the interval
                // subscription.
                ecgDraw.addDrawQueue(pt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Catch-up: with refresh_interval 10 and bufferSizeMax 120, a buffer of 150 drops to 140
        // above, then to 130 and 120 here, where the loop stops.
        while (ecgDataBuffer.size() > bufferSizeMax && bufferEnough) {
            Log.i(TAG, "ecgDataBuffer.size is more than" + bufferSizeMax);
            float[] pt = takeBlock();
            try {
                ecgDraw.addDrawQueue(pt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

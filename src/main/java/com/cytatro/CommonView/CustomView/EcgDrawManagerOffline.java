/*
 * Plays back offline ECG data. It keeps every second sample, and once 20 blocks are buffered it
 * starts the timer and notifies OfflineMeasureProcess. Its sendEcgToSv replaces the base logic:
 * after the pre-fill, falling to four blocks or fewer stops the grid, calls onStopOffline, and
 * resets the heart-rate text and time display on the view.
 */
package com.cytatro.CommonView.CustomView;

import android.util.Log;

import com.cytatro.CommonPresenter.Base.EcgDataDeal.OfflineMeasureProcess;
import com.cytatro.CommonView.Fragment.Main.IViewEcgMeasure;
import com.cytatro.CommonView.Interface.IEcgDraw;

public class EcgDrawManagerOffline extends EcgDrawManager {
    OfflineMeasureProcess measureProcess;
    IViewEcgMeasure viewEcgMeasure;

    public EcgDrawManagerOffline(IEcgDraw draw, IViewEcgMeasure ecgView, OfflineMeasureProcess process) {
        super(draw);
        viewEcgMeasure = ecgView;
        measureProcess = process;
        // Needed here because the base constructor does not set the buffer sizes.
        chartInit();
    }

    @Override
    public void addEcgToDraw(float data) {
        // only every second sample is kept
        if (dataRetain) {
            float data2 = super.dataTurn(data);
            float y = y_base + data2;
            ecgDataBuffer.add(y);
            // Each kept sample at or above bufferSize repeats both calls; startGrid returns at
            // once after the first.
            if (ecgDataBuffer.size() >= bufferSize) {
                startGrid();
                measureProcess.onStartOffline();
            }
        }
        dataRetain = !dataRetain;
        Log.i(TAG, this.getClass().getName() + " add ecg data " + data);
    }

    @Override
    public void chartInit() {
        super.chartInit();
        // With refresh_interval 10, these are 200, 40 and 240 points; they follow refresh_interval
        // only when chartInit runs.
        bufferSize = 20 * EcgSurfaceView.refresh_interval;
        bufferSizeMin = 4 * EcgSurfaceView.refresh_interval;
        bufferSizeMax = 24 * EcgSurfaceView.refresh_interval;
    }


    @Override
    protected void sendEcgToSv() {
        Log.i(TAG, "ecgDataBuffer.size is " + ecgDataBuffer.size());
        if (!bufferEnough && ecgDataBuffer.size() >= bufferSize) {
            bufferEnough = true;
            Log.i(TAG, "bufferEnough set true");
        }
        if (!bufferEnough) {
            return;
        }

        if (ecgDataBuffer.size() <= bufferSizeMin) {
            // stopGrid clears the buffer, so the size checks below find nothing and no block is
            // sent on this tick.
            stopGrid();
            measureProcess.onStopOffline();
            viewEcgMeasure.setTextHR(" --- ");
            viewEcgMeasure.setShowTimeVisible(false);
        }

        if (ecgDataBuffer.size() > bufferSizeMin) {
            Log.i(TAG, "size is " + ecgDataBuffer.size());
            float[] pt = takeBlock();
            Log.i(TAG, "size is " + ecgDataBuffer.size());
            try {
                ecgDraw.addDrawQueue(pt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No bufferEnough check is needed here, because the method has already returned when it is
        // false.
        while (ecgDataBuffer.size() > bufferSizeMax) {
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

/*
 * Live variant that keeps every second sample and uses smaller thresholds of 8, 4 and 12 blocks.
 * Its addEcgToDraw never calls startGrid, so samples only accumulate until startGrid is called.
 */
package com.cytatro.CommonView.CustomView;

import android.util.Log;

import com.cytatro.CommonView.Interface.IEcgDraw;

public class EcgDrawManagerOnline extends EcgDrawManager {
    public EcgDrawManagerOnline(IEcgDraw draw) {
        super(draw);
        chartInit();
    }

    @Override
    public void addEcgToDraw(float data) {
        // only every second sample is kept
        if (dataRetain) {
            float data2 = super.dataTurn(data);
            float y = y_base + data2;
            ecgDataBuffer.add(y);
        }
        dataRetain = !dataRetain;
        Log.i(TAG, this.getClass().getName() + " add ecg data " + data);
    }

    @Override
    public void chartInit() {
        super.chartInit();
        // With refresh_interval 10, drawing starts at 80 points, blocks are sent above 40, and
        // extra blocks are sent above 120.
        bufferSize = 8 * EcgSurfaceView.refresh_interval;
        bufferSizeMin = 4 * EcgSurfaceView.refresh_interval;
        bufferSizeMax = 12 * EcgSurfaceView.refresh_interval;
    }


}

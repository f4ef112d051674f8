/*
 * Keeps a sliding window of recent acceleration samples plus their running total, so each new
 * value updates the integer mean without re-summing. Nothing is recorded until initial() sets the
 * window length.
 */
package com.cytatro.CommonModel.EcgProcess;

import com.cytatro.Been.RealBean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class ModelAcc implements IModelAcc {
    static String TAG = "ModelAcc";
    //列表
    List<Integer> listAcc;
    //列表的最大长度
    int listNum;
    //总数
    int totalAcc;
    //mean
    int meanAccPerSecond;

    public ModelAcc() {
        listAcc = new ArrayList<>();
    }

    @Override
    public void initial() {
        // Window length is the sampling rate over five: 250 gives 50; below 5 gives 0, and addAcc
        // then drops all input.
        listNum = DeviceInfo.getInstance().getSF() / 5;
        listAcc.clear();
        totalAcc = 0;
        meanAccPerSecond = 0;
    }

    @Override
    public void addAcc(int val) {
        if (listAcc == null) {
            return;
        }
        if (listNum <= 0) {
            return;
        }
        if (listAcc.size() < listNum) {
            //当点的个数不足时
            listAcc.add(val);
            totalAcc += val;
            meanAccPerSecond = totalAcc / listAcc.size();
        } else {
            // Full window: subtract the oldest before adding, e.g. [2,4,6] plus 8 gives [4,6,8],
            // total 18, mean 6.
            totalAcc -= listAcc.get(0);
            listAcc.remove(0);
            totalAcc += val;
            listAcc.add(val);
            meanAccPerSecond = totalAcc / listAcc.size();
        }
    }

    @Override
    public void addAccS(int[] vals) {
        for (int val : vals) {
            addAcc(val);
        }
    }

    @Override
    public void addAccS(short[] vals) {
        for (int val : vals) {
            addAcc(val);
        }
    }

    @Override
    public int getCurrentMeanAcc() {
        return meanAccPerSecond;
    }
}

/*
 * Keeps the three most recent data-quality values and runs a STOP/NORMAL/PAUSE state machine over
 * them. initial() must run first: it fills the window with -1 and sets STOP, and addDQ on an empty
 * list would fail at remove(0). After destroy, addDQ does nothing and getCurrentDQ returns 0.
 */
package com.cytatro.CommonModel.EcgProcess;

import android.util.Log;

import com.cytatro.Been.Enumeration.MeasureState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModelDataQuality implements IModelDataQuality {
    static String TAG = "ModelDataQuality";
    List<Integer> DQList;
    /**
     * Guards the remove/add pair so getCurrentDQ never sees the window with only two entries.
     */
    Object object ;
    MeasureState state;

    public ModelDataQuality() {
        object = new Object();
        DQList = Collections.synchronizedList(new ArrayList<Integer>());
    }

    @Override
    public void initial() {
        if (DQList == null) return;
        DQList.clear();
        synchronized (object) {
            for (int i = 0; i < 3; i++) DQList.add(-1);
        }
        state = MeasureState.STATE_STOP;

    }

    @Override
    public void addDQ(int val) {
        Log.i(TAG, "addDQ is " + val);
        Log.i(TAG, "DQList is " + DQList);
        if (DQList == null) return;
        synchronized (object) {
            DQList.remove(0);
            DQList.add(val);
        }
        // Values above 3 count as good. Trace from STOP: adding 5, 5 gives [-1,5,5] and NORMAL; a
        // 2 then gives PAUSE; two more 2s reach [2,2,2] and STOP, while a 4 during PAUSE returns
        // to NORMAL.
        if (state == MeasureState.STATE_STOP) {

            if (DQList.get(1) > 3 && DQList.get(2) > 3) {
                state = MeasureState.STATE_NORMAL;
            }
        } else if (state == MeasureState.STATE_NORMAL) {
            if (DQList.get(2) < 4) {
                state = MeasureState.STATE_PAUSE;
            }
        } else if (state == MeasureState.STATE_PAUSE) {
            if (DQList.get(2) > 3) {
                state = MeasureState.STATE_NORMAL;
            } else if (DQList.get(1) < 4 && DQList.get(0) < 4) {
                state = MeasureState.STATE_STOP;
            }
        }

    }

    @Override
    public MeasureState getState() {
        return state;
    }

    @Override
    public int getCurrentDQ() {
        synchronized (object) {
            if (DQList == null || DQList.size() == 0) {
                return 0;
            }
            return DQList.get(2);
        }

    }

    @Override
    public void destroy() {
        DQList = null;
    }
}

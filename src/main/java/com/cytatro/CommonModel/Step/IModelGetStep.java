/*
 * Contract for reading locally stored day, week and month step arrays and comparing each against
 * remote arrays, after init.
 */
package com.cytatro.CommonModel.Step;

import java.util.Map;

public interface IModelGetStep {

    void init();

    Map getStep();

    /**
     *
     * @param remoteData 从远端获取的数据
     * @return 按二进制位表示各项的比较结果
     */
    int compareStep(Map<String, int[]> remoteData);

    boolean compareDay(int[] localData, int[] remoteData);

    boolean compareWeek(int[] localData, int[] remoteData);

    boolean compareMonth(int[] localData, int[] remoteData);

}

/*
 * Event posted on RxBus during a history transfer. It holds one status-to-number pair: START with
 * the group count, UPDATE with groups done, and END with 0.
 */
package com.cytatro.CommonModel.Step;

import java.util.HashMap;
import java.util.Map;

public class StepUpdateReturn {
    public static final String END = "end";
    public static final String START = "start";
    public static final String UPDATE = "update";
    Map<String, Integer> order;

    public StepUpdateReturn(String status, int num) {
        order = new HashMap<>();
        order.clear();
        order.put(status, num);
    }

    public Map<String , Integer> getReturn() {
        return order;
    }
}

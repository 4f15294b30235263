/*
 * Value record that accumulates a sum and the number of values added, written to JSON as value and
 * count. fill zeroes both totals after setting the shared fields, so a pooled instance starts from
 * zero.
 */
package com.alibaba.mtl.appmonitor.stat;

import com.alibaba.fastjson.JSONObject;

/**
 * 记录计数指标数据的模型
 * 
 */
public class ValueStat extends BaseStat {

    /**
     * 累计数值
     */
    public double sum;

    /**
     * 加入总数n次
     */
    public int count;

    public ValueStat() {
        super();
    }

    @Override
    public synchronized JSONObject toJson() {
        JSONObject jsonObj = super.toJson();
        jsonObj.put("count", count);
        jsonObj.put("value", sum);
        return jsonObj;
    }

    /**
     * 加入总数方法<br>
     * 该方法将会给类中维护的累计数值+{totalVal}
     * 
     * @param totalVal 本次加入的数值
     */
    public synchronized void addValue(double totalVal) {
        // e.g. adding 2.5 then 4.0 gives sum 6.5 and count 2.
        this.sum += totalVal;
        this.count++;
    }

    @Override
    public synchronized void fill(Object... obj) {
        super.fill(obj);
        // clean is not overridden, so fill is where sum and count are reset.
        this.sum = 0.0;
        this.count = 0;
    }
}

/*
 * Base model for one statistics record, holding event id, page, monitor point and an optional arg
 * that subclasses extend with their own totals. fill sets the fields from positional arguments in
 * the order EventRepo passes to ObjectPool.poll, clean resets them for reuse, and toJson starts a
 * pooled JSON object that subclasses add to.
 */
package com.alibaba.mtl.appmonitor.stat;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.appmonitor.pool.ObjectPool;
import com.alibaba.mtl.appmonitor.pool.Reusable;
import com.alibaba.mtl.appmonitor.pool.ReuseJSONObject;

/**
 * 指标数据模型基类 此类实现了可清除、可填充的复用接口，同时定义了每条统计数据模型相同的内容
 * 
 */
public abstract class BaseStat implements Reusable {

    /**
     * 事件id
     */
    public int eventId;

    /**
     * 事件发生页面
     */
    public String page;

    /**
     * 事件名
     */
    public String monitorPoint;

    /**
     * 自定义参数
     */
    public String arg;

    public BaseStat() {

    }

    /**
     * Only page, monitorPoint and a non-null arg are written; eventId never appears in the JSON.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = ObjectPool.getInstance().poll(ReuseJSONObject.class);
        jsonObj.put("page", page);
        jsonObj.put("monitorPoint", monitorPoint);

        if (arg != null) {
            jsonObj.put("arg", arg);
        }
        return jsonObj;
    }

    @Override
    public void clean() {
        this.eventId = 0;
        this.page = null;
        this.monitorPoint = null;
        this.arg = null;
    }

    @Override
    public void fill(Object... obj) {
        // Needs at least three elements, ordered eventId (Integer), page, monitorPoint; fewer
        // elements or other types throw.
        this.eventId = (Integer) obj[0];
        this.page = (String) obj[1];
        this.monitorPoint = (String) obj[2];

        // A missing or null fourth element leaves arg as it was.
        if (obj.length > 3 && obj[3] != null) {
            this.arg = (String) obj[3];
        }
    }

}

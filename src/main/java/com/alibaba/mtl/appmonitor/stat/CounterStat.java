/*
 * Counter record that tallies successes and failures for one page and monitor point, plus a count
 * and the latest message for each error code. The recording methods, toJson and clean are
 * synchronized on the instance, so concurrent updates and serialization do not interleave. Both
 * error maps are created together on the first non-blank error code, and clean empties them rather
 * than dropping them, so a reused instance keeps its map objects.
 */
package com.alibaba.mtl.appmonitor.stat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.appmonitor.pool.ObjectPool;
import com.alibaba.mtl.appmonitor.pool.ReuseJSONArray;
import com.alibaba.mtl.appmonitor.pool.ReuseJSONObject;
import com.alibaba.mtl.appmonitor.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 计数事件模型<br>
 * 1.记录计数事件产生的模型
 * 2.计数事件上传值
 * 
 */
public class CounterStat extends BaseStat{

    /**
     * 成功次数
     */
    public int successCount = 0;

    /**
     * 失败次数
     */
    public int failCount = 0;

    /**
     * 错误消息
     */
    public Map<String, String> errorMessages;

    /**
     * 错误代码计数
     */
    public Map<String, Integer> errorCounts;

    public CounterStat() {
        super();
    }

    /**
     * 错误次数+1
     */
    public synchronized void incrementFail() {
        this.failCount++;
    }

    /**
     * 成功次数+1
     */
    public synchronized void incrementSuccess() {
        this.successCount++;
    }

    /**
     * 记录错误代码 错误代码出现次数+1
     * 
     * @param errorCode err code
     * @param errorMessage err message
     */
    public synchronized void recordError(String errorCode, String errorMessage) {
        // A blank error code records nothing, not even its message; the failure itself is counted
        // separately by incrementFail.
        if (!StringUtils.isBlank(errorCode)) {

            if (this.errorMessages == null) {
                this.errorMessages = new HashMap<String, String>();
            }

            if (this.errorCounts == null) {
                this.errorCounts = new HashMap<String, Integer>();
            }

            if (StringUtils.isNotBlank(errorMessage)) {
                // Keeps at most the first 100 characters, e.g. a 250-character message is stored
                // as characters 0 to 99. A later message for the same code replaces the stored
                // one, while a blank message leaves it unchanged.
                String _errorMessage = errorMessage.substring(0, errorMessage.length() > 100 ? 100 : errorMessage.length());
                this.errorMessages.put(errorCode, _errorMessage);
            }

            // First occurrence stores 1 and later ones add one, e.g. three calls with the same
            // code leave a count of 3.
            if (!this.errorCounts.containsKey(errorCode)) {
                this.errorCounts.put(errorCode, 1);
            } else {
                this.errorCounts.put(errorCode, this.errorCounts.get(errorCode) + 1);
            }
        }
    }

    @Override
    public synchronized JSONObject toJson() {
        JSONObject jsonObj = super.toJson();
        jsonObj.put("successCount", successCount);
        jsonObj.put("failCount", failCount);

        // errors is written once any error code has been recorded; after clean the map is empty
        // but not null, so an empty errors array is still written.
        if (this.errorCounts != null) {
            JSONArray errors = ObjectPool.getInstance().poll(ReuseJSONArray.class);
            Iterator<Entry<String, Integer>> iterator = this.errorCounts.entrySet().iterator();
            while (iterator.hasNext()) {
                JSONObject errorObj = ObjectPool.getInstance().poll(ReuseJSONObject.class);
                Entry<String, Integer> entry = iterator.next();
                String errorCode = entry.getKey();
                errorObj.put("errorCode", errorCode);
                errorObj.put("errorCount", entry.getValue());
                // errorMessages is never null here because recordError creates it together with
                // errorCounts; errorMsg appears only for codes that had a non-blank message.
                if (this.errorMessages.containsKey(errorCode)) {
                    errorObj.put("errorMsg", this.errorMessages.get(errorCode));
                }

                errors.add(errorObj);
            }
            jsonObj.put("errors", errors);
        }

        return jsonObj;
    }

    @Override
    public synchronized void clean() {
        // Clears the shared fields first, then this record's totals, so the pooled instance starts
        // from zero.
        super.clean();

        this.successCount = 0;
        this.failCount = 0;
        if (this.errorMessages != null) {
            this.errorMessages.clear();
        }
        if (this.errorCounts != null) {
            this.errorCounts.clear();
        }

    }

}

/*
 * Process-wide store that aggregates monitoring records and hands them off for upload. Each record
 * call builds common dimensions from LogContext and the event id, finds or creates the
 * MetricValueSet keyed by them, updates the matching stat inside it, optionally sends a separate
 * pooled copy as a realtime event, then bumps a per-kind counter. When that counter reaches the
 * trigger count of the event's type, every record of that event id is removed and sent on a
 * TaskExecutor task. Transactions gather measures and dimensions in a TransactionStat keyed by
 * transaction id until commitTransaction turns them into a recordMetric call.
 */
package com.alibaba.mtl.appmonitor.stat;

import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.alibaba.mtl.appmonitor.model.Metric;
import com.alibaba.mtl.appmonitor.model.MetricRepo;
import com.alibaba.mtl.appmonitor.model.MetricValueSet;
import com.alibaba.mtl.appmonitor.model.UTDimensionValueSet;
import com.alibaba.mtl.appmonitor.pool.ObjectPool;
import com.alibaba.mtl.appmonitor.util.StringUtils;
import com.alibaba.mtl.appmonitor.util.UTUtil;
import com.alibaba.mtl.log.LogContext;
import com.alibaba.mtl.log.config.Config;
import com.alibaba.mtl.log.model.LogField;
import com.alibaba.mtl.log.util.Logger;
import com.alibaba.mtl.log.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 指标数据模型仓库 此类维护了事件模型的组织结构
 */
public class EventRepo {

    /**
     * 计数事件总数 判断事件总数超过预设定值将会上传
     */
    private AtomicInteger counterEventSize = new AtomicInteger(0);

    /**
     * 计数指标事件总数 判断值事件总数超过预设定值将会上传
     */
    private AtomicInteger valueEventSize = new AtomicInteger(0);

    /**
     * 指标事件总数 判断指标事件总数超过预设定值将会上传
     */
    private AtomicInteger measureEventSize = new AtomicInteger(0);

    /**
     * 更新数据map
     */
    private Map<UTDimensionValueSet, MetricValueSet> metricValueSets
            = new ConcurrentHashMap<UTDimensionValueSet, MetricValueSet>();

    /**
     * 进行中的事务，以transactionId为键
     */
    private ConcurrentMap<String, TransactionStat> transactions = new ConcurrentHashMap<String, TransactionStat>();

    /**
     * Created on the first getInstance call; that method is synchronized so concurrent first calls
     * still produce a single instance.
     */
    private static EventRepo instance;

    private EventRepo() {

    }

    /**
     * 单例
     */
    public static synchronized EventRepo getInstance() {
        if (instance == null) {
            instance = new EventRepo();
        }

        return instance;
    }

    /**
     * 处理公用字段
     * 
     * @param eventId 事件id
     */
    private UTDimensionValueSet buildCommonDimensions(int eventId) {
        // Values are read from LogContext on every call, and the whole set, event id included, is
        // the key under which getEventStat groups records; the event id is stored as a string.
        UTDimensionValueSet commonDimensions = ObjectPool.getInstance().poll(UTDimensionValueSet.class);

        commonDimensions.setValue(LogField.ACCESS.toString(), LogContext.getAccess());
        commonDimensions.setValue(LogField.ACCESS_SUBTYPE.toString(), LogContext.getAccessSubType());

        commonDimensions.setValue(LogField.USERID.toString(), LogContext.getUserId());

        commonDimensions.setValue(LogField.USERNICK.toString(), LogContext.getUserNick());
        commonDimensions.setValue(LogField.EVENTID.toString(), String.valueOf(eventId));
        return commonDimensions;
    }

    /**
     * 记录计数事件数据
     * 
     * @param eventId 事件id
     * @param page 事件页面
     * @param monitorPoint 检测点名
     * @param arg 自定义参数
     */
    public void recordCount(int eventId, String page, String monitorPoint, String arg) {
        UTDimensionValueSet commonDimensions = buildCommonDimensions(eventId);
        CounterStat eventStat = (CounterStat)getEventStat(commonDimensions, page, monitorPoint, arg,
                                                          CounterStat.class);
        if (eventStat == null) {
            return; // a blank page or monitor point records nothing
        }
        // This stat keeps accumulating until its event id is uploaded.
        eventStat.incrementSuccess();

        // The realtime copy is a separate pooled object carrying only this one success, so sending
        // it does not disturb the aggregated totals.
        if (Config.isRealtimeEnabled()) {
            CounterStat counterStat = ObjectPool.getInstance().poll(CounterStat.class, eventId,
                                                                  page, monitorPoint, arg);
            counterStat.incrementSuccess();
            UTUtil.sendRealtimeEvent(commonDimensions, counterStat);
        }

        // Counted whether or not realtime sending is on, so realtime events come in addition to
        // batched upload.
        incrementAndFlush(EventType.fromEventId(eventId), counterEventSize);
    }

    /**
     * 记录计数错误事件数据
     * 
     * @param eventId 事件id
     * @param page 事件页面
     * @param monitorPoint 检测点名
     * @param arg 自定义参数
     * @param errorCode 错误代码
     * @param errorMessage 错误详细数据
     */
    public void recordFailure(int eventId, String page, String monitorPoint, String arg,
            String errorCode, String errorMessage) {
        UTDimensionValueSet commonDimensions = buildCommonDimensions(eventId);
        CounterStat eventStat = (CounterStat)getEventStat(commonDimensions, page, monitorPoint, arg,
                                                          CounterStat.class);
        if (eventStat == null) {
            return; // a blank page or monitor point records nothing
        }
        eventStat.incrementFail();
        // incrementFail counts every failure while recordError ignores blank codes, so failCount
        // can be larger than the sum of the error counts.
        eventStat.recordError(errorCode, errorMessage);

        if (Config.isRealtimeEnabled()) {
            CounterStat counterStat = ObjectPool.getInstance().poll(CounterStat.class, eventId,
                                                                  page, monitorPoint, arg);
            counterStat.incrementFail();
            counterStat.recordError(errorCode, errorMessage);
            UTUtil.sendRealtimeEvent(commonDimensions, counterStat);
        }
        incrementAndFlush(EventType.fromEventId(eventId), counterEventSize);
    }

    /**
     * 记录数值事件数据
     * 
     * @param eventId 事件id
     * @param page 事件页面
     * @param monitorPoint 检测点名
     * @param totalVal 数值
     */
    public void recordValue(int eventId, String page, String monitorPoint, String arg, double totalVal) {
        UTDimensionValueSet commonDimensions = buildCommonDimensions(eventId);
        ValueStat eventStat = (ValueStat)getEventStat(commonDimensions, page, monitorPoint, arg,
                                                      ValueStat.class);
        if (eventStat == null) {
            return; // a blank page or monitor point records nothing
        }
        // Each call adds to sum and count, e.g. 120.0 then 80.0 give value 200.0 with count 2.
        eventStat.addValue(totalVal);

        if (Config.isRealtimeEnabled()) {
            ValueStat valueStat = ObjectPool.getInstance().poll(ValueStat.class, eventId,
                                                                  page, monitorPoint, arg);
            valueStat.addValue(totalVal);
            UTUtil.sendRealtimeEvent(commonDimensions, valueStat);
        }

        // Value events use their own counter, separate from counter events, while the flush
        // threshold comes from the event type derived from eventId.
        incrementAndFlush(EventType.fromEventId(eventId), valueEventSize);
    }

    /**
     * 记录性能数据
     * 
     * @param eventId 事件id
     * @param module 事件页面
     * @param monitorPoint 检测点名
     * @param measureValue 指标数据
     * @param dimensionValue 维度数据
     */
    public void recordMetric(int eventId, String module, String monitorPoint, MeasureValueSet measureValue,
            DimensionValueSet dimensionValue) {
        // A module and monitor point pair with no registered Metric is dropped without recording
        // anything.
        Metric currentMetric = MetricRepo.getRepo().getMetric(module, monitorPoint);
        if (currentMetric != null) {
            if (currentMetric.getDimensionSet() != null) {
                // Both setConstantValue calls act on the caller's value sets before they are
                // aggregated or sent.
                currentMetric.getDimensionSet().setConstantValue(dimensionValue);
            }
            if (currentMetric.getMeasureSet() != null) {
                currentMetric.getMeasureSet().setConstantValue(measureValue);
            }

            UTDimensionValueSet commonDimensions = buildCommonDimensions(eventId);
            // arg is null, so all metric calls for one module and monitor point under the same
            // dimensions share one aggregated stat.
            MetricStat metric = (MetricStat)getEventStat(commonDimensions, module, monitorPoint, null,
                                                         MetricStat.class);

            metric.addValues(dimensionValue, measureValue);

            if (Config.isRealtimeEnabled()) {
                // The realtime copy is also polled without arg, matching the aggregated stat.
                MetricStat metricStat = ObjectPool.getInstance().poll(MetricStat.class, eventId,
                                                                        module, monitorPoint);
                metricStat.addValues(dimensionValue, measureValue);
                UTUtil.sendRealtimeEvent(commonDimensions, metricStat);
            }

            incrementAndFlush(EventType.fromEventId(eventId), measureEventSize);
        }
    }

    /**
     * Uses the transaction id the registered Metric currently holds; with no Metric or no id,
     * nothing is recorded.
     */
    public void updateTransaction(Integer eventId, String module, String monitorPoint, String measureName) {
        String transactionId = getTransactionId(module, monitorPoint);
        if (transactionId != null) {
            addTransactionMeasure(transactionId, eventId, module, monitorPoint, measureName);
        }
    }

    public void addTransactionMeasure(String transactionId, Integer eventId, String module,
            String monitorPoint, String measureName) {
        Metric metric = MetricRepo.getRepo().getMetric(module, monitorPoint);
        // Only measures declared in the metric's measure set are accepted; unknown measure names
        // are ignored.
        if (metric != null && metric.getMeasureSet() != null
                && metric.getMeasureSet().getMeasure(measureName) != null) {
            TransactionStat transactionStat = null;

            // Lookup and insert run under one lock on the TransactionStat class, shared with
            // setTransactionDimensions, so concurrent first calls for an id end up with one stat
            // in the map.
            synchronized (TransactionStat.class) {
                transactionStat = transactions.get(transactionId);
                if (transactionStat == null) {
                    transactionStat = ObjectPool.getInstance().poll(TransactionStat.class,
                                                                    eventId, module, monitorPoint);
                    transactions.put(transactionId, transactionStat);
                }
            }

            transactionStat.addMeasure(measureName);
        }
    }


    /**
     * Commits with isCommit true, which also resets the Metric's transaction id so later updates
     * start a new transaction.
     */
    public void stopTransaction(String module, String monitorPoint, String arg) {
        String transactionId = getTransactionId(module, monitorPoint);
        if (transactionId != null) {
            commitTransaction(transactionId, arg, true);
        }
    }

    public void commitTransaction(String transactionId, String arg, boolean isCommit) {
        TransactionStat transactionStat = transactions.get(transactionId);
        if (transactionStat != null) {
            // A different arg leaves the transaction pending and untouched.
            // Removed before it is recorded, and only by one of two commits of the same id that
            // meet here, so a second commit finds nothing.
            if (transactionStat.matchesArg(arg) && transactions.remove(transactionId, transactionStat)) {

                // With isCommit false the Metric keeps its transaction id.
                if (isCommit) {
                    resetTransactionId(transactionStat.page, transactionStat.monitorPoint);
                }
                // The stat was filled with the module in the page position, so page is passed back
                // as the module.
                recordMetric(transactionStat.eventId, transactionStat.page,
                             transactionStat.monitorPoint, transactionStat.getMeasures(),
                             transactionStat.getDimensions());
                // Offered back to the pool only after recordMetric has read its measures and
                // dimensions; offering earlier could let it be cleaned and reused while still
                // being read.
                ObjectPool.getInstance().offer(transactionStat);
            }
        }
    }

    /**
     * Creates the transaction on demand just as addTransactionMeasure does, so dimensions may
     * arrive before or after any measure; no Metric lookup is made here.
     */
    public void setTransactionDimensions(String transactionId, Integer eventId, String module,
            String monitorPoint, DimensionValueSet dimensionValue) {

        TransactionStat transactionStat = null;
        synchronized (TransactionStat.class) {
            transactionStat = transactions.get(transactionId);
            if (transactionStat == null) {
                transactionStat = ObjectPool.getInstance().poll(TransactionStat.class, eventId,
                                                                module, monitorPoint);
                transactions.put(transactionId, transactionStat);
            }
        }
        transactionStat.addDimensions(dimensionValue);
    }

    private String getTransactionId(String module, String monitorPoint) {
        Metric metric = MetricRepo.getRepo().getMetric(module, monitorPoint);
        if (metric != null) {
            return metric.getTransactionId();
        }
        return null;
    }

    private void resetTransactionId(String module, String monitorPoint) {
        Metric metric = MetricRepo.getRepo().getMetric(module, monitorPoint);
        if (metric != null) {
            metric.resetTransactionId();
        }
    }

    /**
     * 记录事件数据
     * 
     * @param dimensionSet 公用维度
     * @param page 事件发生页面
     * @param monitorPoint 事件名
     * @param arg 自定义参数
     * @param mClass 事件模型类型
     */
    private BaseStat getEventStat(UTDimensionValueSet dimensionSet, String page, String monitorPoint,
                                         String arg, Class<? extends BaseStat> mClass) {

        // Returns null when either page or monitorPoint is blank.
        if (!StringUtils.isNotBlank(page) || !StringUtils.isNotBlank(monitorPoint)) {
            return null;
        }

        // The event id is read back from the dimension set rather than passed in; a missing id
        // also yields null.
        Integer eventId = dimensionSet.getEventId();

        if (eventId == null) {
            return null;
        }

        MetricValueSet metricSet = null;

        // The map is concurrent, but the lock makes get-then-put atomic so two threads with equal
        // dimensions share one MetricValueSet instead of one replacing the other; removeEvents
        // takes the same lock.
        synchronized (metricValueSets) {
            metricSet = metricValueSets.get(dimensionSet);
            if (metricSet == null) {
                metricSet = ObjectPool.getInstance().poll(MetricValueSet.class);
                metricValueSets.put(dimensionSet, metricSet);
            }
        }

        // Called outside the lock; finding or creating the stat for this page, monitor point, arg
        // and class is left to MetricValueSet.
        return metricSet.getEvent(eventId, page, monitorPoint, arg, mClass);
    }

    /**
     * 加+1事件产生次数并判断是否超过规定数字，超过将会上传
     */
    private void incrementAndFlush(EventType type, AtomicInteger eventCount) {
        // incrementAndGet returns the new total, e.g. with a trigger count of 50 the 50th event
        // resets the counter to 0 and starts an upload.
        int count = eventCount.incrementAndGet();
        Logger.d("EventRepo", type.toString() + " event size:" + count);
        if (count >= type.getTriggerCount()) {
            Logger.d("EventRepo", type.toString() + " event size exceed trigger count.");
            eventCount.set(0);
            // The upload covers only the event id of this type, while the counter reset applies to
            // every event that shares it.
            uploadEvents(type.getEventId());
        }
    }

    /**
     * 取出并删除事件为eventId的所有事件数据
     * 
     * @param eventId 事件id
     */
    public Map<UTDimensionValueSet, List<BaseStat>> removeEvents(int eventId) {
        Map<UTDimensionValueSet, List<BaseStat>> result = 
                new HashMap<UTDimensionValueSet, List<BaseStat>>();
        synchronized (metricValueSets) {
            // Keys are copied first so entries can be removed while looping, and the lock keeps
            // getEventStat from adding or fetching a set during removal.
            List<UTDimensionValueSet> cloneKeys = new ArrayList<UTDimensionValueSet>(
                    metricValueSets.keySet());
            for (UTDimensionValueSet key : cloneKeys) {
                // Every key with this event id is collected, whatever its other dimension values
                // are.
                if (key.getEventId().intValue() == eventId) {
                    // The events are read before the entry is removed, since the MetricValueSet is
                    // no longer reachable afterwards.
                    result.put(key, metricValueSets.get(key).getEvents());
                    metricValueSets.remove(key);
                }
            }
            // An empty map when no key has this event id.
            return result;
        }
    }

    /**
     * 清除打点超时事件
     */
    public void cleanTimeoutTransactions() {
        // Works on a copy of the keys; timed-out stats are dropped without being recorded or
        // offered back to the pool.
        List<String> keyList = new ArrayList<String>(transactions.keySet());
        for (String key : keyList) {
            TransactionStat transactionStat = transactions.get(key);
            if (transactionStat != null && transactionStat.isTimeout()) {
                Logger.d("EventRepo", "clean timeout event. transactionId:" + key);
                transactions.remove(key);
            }
        }
    }


    /**
     * 异步上传事件为eventId的所有事件数据
     * 
     * @param eventId 事件id
     */
    public void uploadEvents(int eventId) {
        // Removal happens on the caller's thread, so the records leave the repository at once and
        // only sending runs on the executor.
        final Map<UTDimensionValueSet, List<BaseStat>> events = removeEvents(eventId);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                UTUtil.sendEvents(events);
            }
        };

        TaskExecutor.getInstance().submit(task);
    }
}

/*
 * Tracks one measurement run, identified by a random UUID: begin registers a measure with
 * EventRepo and end commits it. Each acts only when monitoring is enabled, the STAT event type is
 * open, and debug is on or the module and point are sampled. Dimension values gathered through
 * addDimensionValues are pushed to EventRepo on both begin and end, under a lock shared with the
 * add methods. Any throwable is passed to ExceptionHandler rather than thrown to the caller.
 */
package com.alibaba.mtl.appmonitor;

import com.alibaba.mtl.appmonitor.stat.EventRepo;
import com.alibaba.mtl.appmonitor.stat.EventType;
import com.alibaba.mtl.appmonitor.exception.ExceptionHandler;
import com.alibaba.mtl.appmonitor.pool.ObjectPool;
import com.alibaba.mtl.appmonitor.sample.SampleRules;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.log.util.Logger;

import java.util.UUID;

/**
 * transaction object
 * 
 *
 */
public class Transaction {
	private static final 	String TAG = null;
	private Integer 		eventId;
	private String 			module;
	private String 			monitorPoint;
	private final String 	transactionId;
	private DimensionValueSet	dimensionValues;
	private Object				lock;

	/**
	 * constructor, cannot create transaction by user
	 * 
	 * @param eventId
	 * @param module
	 * @param monitorPoint
	 * @param values
	 */
	Transaction(Integer eventId, String module, String monitorPoint,DimensionValueSet values) {
		this.eventId = eventId;
		this.module = module;
		this.monitorPoint = monitorPoint;
		// This id is the key EventRepo uses to tie a begin to its later commit.
		this.transactionId = UUID.randomUUID().toString();
		this.dimensionValues = values;
		// Guards dimensionValues, which add calls may change while begin or end is flushing it.
		this.lock = new Object();
	}

	/**
	 * begin monitoring
	 * @param measureName
	 */
	public void begin(String measureName) {
		try{
			if (!AppMonitor.enable) {
				return;
			}
			Logger.d(TAG, "statEvent begin. module: " + module + " monitorPoint: " + monitorPoint
					+ " measureName: " + measureName);

			if (!EventType.STAT.isOpen()) {
				return;
			}

			if (AppMonitor.IS_DEBUG || SampleRules.isSampled(EventType.STAT, module, monitorPoint)) {
				EventRepo.getInstance().addTransactionMeasure(this.transactionId, this.eventId,this.module, this.monitorPoint,measureName);
				flushDimensionValues();
			}
		}catch(Throwable e){
			// Monitoring failures are handled here so they never reach the code being measured.
			ExceptionHandler.handle(e);
		}

	}

	/**
	 * end monitoring
	 * @param measureName
	 */
	public void end(String measureName) {
		try{
			if (!AppMonitor.enable) {
				return;
			}
			Logger.d(TAG, "statEvent end. module: " + module + " monitorPoint: " + monitorPoint
					+ " measureName: " + measureName);

			if (!EventType.STAT.isOpen()) {
				return;
			}

			if (AppMonitor.IS_DEBUG || SampleRules.isSampled(EventType.STAT, module, monitorPoint)) {

				// Flushing before the commit lets dimensions added after begin reach the committed
				// transaction.
				flushDimensionValues();
				EventRepo.getInstance().commitTransaction(this.transactionId,measureName,false);
			}
		}catch(Throwable e){
			ExceptionHandler.handle(e);
		}

	}

	private void flushDimensionValues(){
		synchronized (lock) {
			if (dimensionValues != null) {
				// Values are copied into a newly created set rather than passing the shared field,
				// so later additions don't change what was already sent.
				EventRepo.getInstance().setTransactionDimensions(this.transactionId, this.eventId, this.module, this.monitorPoint,DimensionValueSet.create().addValues(dimensionValues));
			}
		}
	}
	
	public void addDimensionValues(DimensionValueSet values) {
		synchronized (lock) {
			if (dimensionValues == null) {
				// The first set is kept by reference; later sets are merged into it.
				dimensionValues = values;
			} else {
				dimensionValues.addValues(values);
			}
		}
	}

	public void addDimensionValues(String key, String value) {
		synchronized (lock) {
			if (dimensionValues == null) {
				// The first key/value pair takes a set from the ObjectPool to hold it.
				dimensionValues = ObjectPool.getInstance().poll(DimensionValueSet.class);
			}
			dimensionValues.setValue(key, value);
		}
	}
}

/*
 * Lets one thread wait for the response that matches id: setResult stores it and wakes waiters,
 * and getResult waits until a result arrives or the deadline passes.
 */
package com.lx.pio.sync;

import com.lx.pio.PResult;

/**
 * 同步锁：等待应答结果，超时则得到RESULT_TIMEOUT
 */
public class SyncLocker {
	public static final int RESULT_TIMEOUT = -1;
	int id;
	long expireTime;
	PResult result;
	public SyncLocker(int id, long timeout) {
		this.id = id;
		expireTime = System.currentTimeMillis() + timeout;
	}
	public synchronized void setResult(PResult result) {
		this.result = result;
		notifyAll();
	}
	public synchronized PResult getResult() throws InterruptedException {
		long left;
		// The remaining time is recomputed after each wake, so an early wakeup waits again until
		// the deadline.
		while (result == null && (left = expireTime - System.currentTimeMillis()) > 0) {
			wait(left);
		}
		if (result == null) {
			result = new PResult(RESULT_TIMEOUT, "timeout");
		}
		return result;
	}
	/** 到期则唤醒等待者 */
	public synchronized void checkExpire() {
		if (System.currentTimeMillis() >= expireTime) {
			notifyAll();
		}
	}
}

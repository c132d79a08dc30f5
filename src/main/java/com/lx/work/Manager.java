package com.lx.work;

import com.lx.util.Chain;
import com.lx.util.Log;
import com.lx.util.Node;

/**
 * Worker pool. Its own thread wakes every sleepTime ms and hires a worker while none is idle and
 * fewer than maxWorkerSize run. A worker sleeps workerSleepTime ms, takes the factory's next task,
 * runs it and reports it back; a worker that found no task for freeTimeForFire ms ends.
 */
public class Manager implements Runnable {
	Factory factory;
	Chain workers = new Chain();
	Thread myThread;
	volatile boolean beActived = false;
	int sleepTime = 10;
	int freeTimeForFire = 60000;
	int maxWorkerSize = 100;
	int workerSleepTime = 100;
	public Manager(Factory factory) {
		this.factory = factory;
	}
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
	public void setFreeTimeForFire(int freeTimeForFire) {
		this.freeTimeForFire = freeTimeForFire;
	}
	public void setMaxWorkerSize(int maxWorkerSize) {
		this.maxWorkerSize = maxWorkerSize;
	}
	public void setWorkerSleepTime(int workerSleepTime) {
		this.workerSleepTime = workerSleepTime;
	}
	public void start() {
		beActived = true;
		myThread = new Thread(this);
		myThread.start();
	}
	public void stop() {
		beActived = false;
	}
	public void run() {
		while (beActived) {
			try {
				Thread.sleep(sleepTime);
				boolean hasIdle = false;
				for (Node node = workers.getFirst(); node != null; node = node.next) {
					if (((Worker)node.data).idle) {
						hasIdle = true;
						break;
					}
				}
				if (!hasIdle && workers.getCount() < maxWorkerSize) {
					Worker w = new Worker();
					workers.add(w.pos, false);
					new Thread(w).start();
				}
			}
			catch (Exception exp) {
				Log.println(exp);
			}
		}
	}
	class Worker implements Runnable {
		Node pos = new Node(this);
		boolean idle = true;
		long lastWorkTime = System.currentTimeMillis();
		public void run() {
			while (beActived) {
				try {
					Thread.sleep(workerSleepTime);
					Task task = factory.getNextTask();
					if (task == null) {
						idle = true;
						if (System.currentTimeMillis() - lastWorkTime > freeTimeForFire) {
							break;
						}
						continue;
					}
					idle = false;
					try {
						task.run();
					}
					finally {
						factory.report(task);
						lastWorkTime = System.currentTimeMillis();
					}
				}
				catch (Exception exp) {
					Log.println(exp);
				}
			}
			pos.removeFromBindChain();
		}
	}
}

/*
 * Runs Manager on a factory that lends three tasks from a Chain and takes each back in report, so
 * reaching thirty runs shows tasks are handed out again with at most two workers. After stop, the
 * run count must stay still and match the report count.
 */
package com.lx.work;

import static org.junit.Assert.*;

import com.lx.service.Loopback;
import com.lx.util.Chain;
import com.lx.util.Node;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class ManagerTest {
	@Test public void runsTheFactoryTasksAndStops() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger reports = new AtomicInteger();
		final Chain free = new Chain();
		for (int i = 0; i < 3; i++) {
			Task t = new Task() { public void run() { runs.incrementAndGet(); } };
			t.markPos(new Node(t));
			free.add(t.getMarkPos(), false);
		}
		Manager m = new Manager(new Factory() {
			public Task getNextTask() {
				Node n = free.removeFrom(true);
				return n == null ? null : (Task)n.data;
			}
			public void report(Task task) {
				reports.incrementAndGet();
				free.add(task.getMarkPos(), false);
			}
		});
		m.setSleepTime(5);
		m.setWorkerSleepTime(5);
		m.setMaxWorkerSize(2);
		m.setFreeTimeForFire(1000);
		m.start();
		assertTrue(Loopback.waitFor(() -> runs.get() >= 30, 5000));
		assertTrue(m.workers.getCount() <= 2);
		m.stop();
		// Lets tasks already running finish before the count is taken.
		Thread.sleep(100);
		int after = runs.get();
		Thread.sleep(100);
		assertEquals(after, runs.get());
		assertEquals(runs.get(), reports.get());
	}
}

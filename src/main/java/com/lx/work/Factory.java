package com.lx.work;

/**
 * Gives the workers of a Manager their tasks and takes them back.
 */
public interface Factory {
	public Task getNextTask();
	public void report(Task task);
}

package com.lx.work;

import com.lx.util.Node;

/**
 * One step of work that a worker runs again and again. Status bit 128 means the task is
 * finished for good and is not handed out again.
 */
public abstract class Task {
	public static final int STATUS_FINISHED = 128;
	int status;
	Node markPos;
	public abstract void run();
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean checkStatus(int bit) {
		return (status & bit) != 0;
	}
	public void markPos(Node node) {
		markPos = node;
	}
	public Node getMarkPos() {
		return markPos;
	}
}

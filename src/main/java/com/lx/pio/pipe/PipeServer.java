/*
 * Lifecycle of a listener that hands the pipes it accepts to its PipeBinder.
 */
package com.lx.pio.pipe;

/**
 * 管道服务器：接受新管道并交给绑定器
 */
public interface PipeServer {
	public void setPipeBinder(PipeBinder binder);
	public void start();
	public void stop();
}

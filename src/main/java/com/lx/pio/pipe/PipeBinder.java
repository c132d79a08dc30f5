/*
 * Called by a pipe server with each newly accepted pipe, as SocketPipeServer does.
 */
package com.lx.pio.pipe;

import com.lx.pio.Pipe;

/**
 * 为管道服务器接受的新管道绑定会话
 */
public interface PipeBinder {
	public boolean bind(Pipe pipe);
}

/*
 * Byte stream contract that Route reads frames from and writes frames to; SocketPipe implements it
 * on a socket.
 */
package com.lx.pio;

import java.io.IOException;

/**
 * 一条字节流管道
 */
public interface Pipe {
	public boolean isClosed();
	public void close();
	/**
	 * 读取最多len个字节，block为false时没有数据立即返回0，流结束返回-1
	 */
	public int read(byte[] bs, int off, int len, boolean block) throws IOException;
	public void write(byte[] bs, int off, int len) throws IOException;
}

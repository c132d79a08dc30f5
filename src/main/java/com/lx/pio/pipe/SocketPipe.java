/*
 * Implements Pipe on a connected socket: reads use the socket timeout to choose between waiting
 * and a short poll, and each write flushes at once.
 */
package com.lx.pio.pipe;

import com.lx.pio.Pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * socket上的管道，accepted表示是否由服务端接受
 */
public class SocketPipe implements Pipe {
	Socket socket;
	boolean accepted;
	InputStream in;
	OutputStream out;
	int soTimeout = 0;
	public SocketPipe(Socket socket, boolean accepted) throws IOException {
		this.socket = socket;
		this.accepted = accepted;
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}
	public boolean isClosed() {
		return socket.isClosed();
	}
	public void close() {
		try {
			socket.close();
		}
		catch (IOException exp) {
		}
	}
	/** 不阻塞时最多等待1毫秒 */
	public int read(byte[] bs, int off, int len, boolean block) throws IOException {
		// A timeout of 0 waits indefinitely, while 1 ms turns an empty socket into
		// SocketTimeoutException, which is returned as 0. The last value is cached so the socket
		// is reset only when the mode changes.
		int timeout = block ? 0 : 1;
		if (timeout != soTimeout) {
			socket.setSoTimeout(timeout);
			soTimeout = timeout;
		}
		try {
			return in.read(bs, off, len);
		}
		catch (SocketTimeoutException exp) {
			return 0;
		}
	}
	public void write(byte[] bs, int off, int len) throws IOException {
		out.write(bs, off, len);
		out.flush();
	}
}

/*
 * Listens on a port from its own thread, wraps each accepted socket as a SocketPipe, keeps it in a
 * chain and passes it to the binder. The accept thread starts only if start opens the port; stop
 * clears the flag and closes the server socket, which breaks the blocked accept.
 */
package com.lx.pio.pipe;

import com.lx.util.Chain;
import com.lx.util.Log;
import com.lx.util.Node;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * socket管道服务器：监听端口，把每个接受的socket包装成SocketPipe交给绑定器
 */
public class SocketPipeServer implements PipeServer, Runnable {
	int port;
	int maxPipeCount = Integer.MAX_VALUE;
	PipeBinder binder;
	ServerSocket serverSocket;
	Chain pipes = new Chain();
	boolean beActived = false;
	Thread acceptThread;
	public SocketPipeServer(int port) {
		this.port = port;
	}
	public void setPipeBinder(PipeBinder binder) {
		this.binder = binder;
	}
	/** 打开的管道超过这个数目时新的socket被关闭 */
	public void setMaxPipeCount(int n) {
		maxPipeCount = n;
	}
	public void start() {
		try {
			serverSocket = new ServerSocket(port);
		}
		catch (Exception exp) {
			Log.println("socket pipe server listen error, port:" + port);
			Log.println(exp);
			return;
		}
		beActived = true;
		acceptThread = new Thread(this);
		acceptThread.start();
	}
	public void stop() {
		beActived = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			/* 阻塞在accept中的线程退出后端口才真正关闭 */
			if (acceptThread != null) {
				acceptThread.join(1000);
			}
		}
		catch (Exception exp) {
		}
	}
	public void run() {
		while (beActived) {
			try {
				Socket socket = serverSocket.accept();
				// Closed pipes are pruned only here, on each accept, so the count checked below
				// covers only pipes still open, and a slot freed by a closed pipe is reused by the
				// next connection.
				for (Node node = pipes.getFirst(); node != null;) {
					Node next = node.next;
					if (((SocketPipe)node.data).isClosed()) {
						pipes.remove(node);
					}
					node = next;
				}
				if (pipes.getCount() >= maxPipeCount) {
					Log.println("socket pipe server is full, close:" + socket);
					socket.close();
					continue;
				}
				SocketPipe pipe = new SocketPipe(socket, true);
				pipes.add(new Node(pipe), false);
				binder.bind(pipe);
			}
			catch (Exception exp) {
				// After stop the accept failure is expected and not logged, and the false flag
				// ends the loop.
				if (beActived) {
					Log.println(exp);
				}
			}
		}
	}
}

/*
 * Client-side session that owns its pipe: either one that is passed in or a socket opened to host
 * and port and wrapped in a SocketPipe. setPipe builds the Route around the pipe with this session
 * as its listener, gives the route and session the same fresh id, and selects receive mode 1.
 * start launches three polling threads for receive, send and process, then sends the verify code.
 * close stops those loops, closes the session and pipe, and reports EVENT_CLOSE.
 */
package com.lx.service;

import com.lx.pio.Pipe;
import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.pipe.SocketPipe;
import com.lx.util.Listener;
import com.lx.util.Log;

import java.net.Socket;

public class Client extends Session {
	protected Client() {
		
	}
	public Client(Pipe pipe, String verifyCode) throws Exception {
		// The verify code is kept as UTF-8 bytes and is only sent when start runs.
		this.verifyCode = verifyCode.getBytes("utf-8");
		setPipe(pipe);
	}
	public Client(String host, int port, String verifyCode) throws Exception {
		this.verifyCode = verifyCode.getBytes("utf-8");
		// The socket connects inside the constructor, so an unreachable host throws here before
		// any route is built.
		Socket s = new Socket(host, port);
		SocketPipe pipe = new SocketPipe(s, false);
		setPipe(pipe);
	}
	void setPipe(Pipe pipe) {
		this.pipe = pipe;
		route = new Route(pipe, this);
		id = Session.idCreator.createId();
		route.id = id;
		route.setListener(this);
		route.setReceiveMode(1);
		route.enableAutoSetting(true);
	}
	Pipe pipe;
	Thread[] routeThreads = new Thread[3];
	boolean beActived = false;
	int sleepTime = 50;
	byte[] verifyCode;
	/**
	 * Each thread wakes every 50 ms and swallows its exceptions, so a failing step simply retries
	 * on the next pass; the verify code is sent after the threads exist so the send loop can push
	 * it out.
	 */
	public void start() {
		beActived = true;
		routeThreads[0] = new Thread(new Runnable() {
			public void run() {
				while (beActived) {
					try {
						Thread.sleep(sleepTime);
						if (route != null) {
							/* 这条必须有个时间让它达到能够读取数据 */
							route.receiveNext(0);
						}
					} catch (Exception exp) {
					}
				}
			}
		});
		routeThreads[1] = new Thread(new Runnable() {
			public void run() {
				while (beActived) {
					try {
						Thread.sleep(sleepTime);
						if (route != null) {
							/* 
							 * 根据设置的路由安全间隔，获得允许发送的数据量，
							 * 然后根据管道能接受的数据量最大值进行分包发送，
							 * 最后等待规定间隔进行断续发送。
							 */
							route.sendNext();
						}
					} catch (Exception exp) {
					}
				}
			}
		});
		routeThreads[2] = new Thread(new Runnable() {
			public void run() {
				while (beActived) {
					try {
						Thread.sleep(sleepTime);
						if (route != null) {
							route.process();
						}
					} catch (Exception exp) {
					}
				}
			}
		});
		routeThreads[0].start();
		routeThreads[1].start();
		routeThreads[2].start();
		/** 信道建立成功，发送握手到服务器端进行验证.. */
		route.sendVerifyCode(verifyCode);
	}
	Listener listener;
	public void setListener(Listener l) {
		listener = l;
	}
	/**
	 * Of these codes, only EVENT_CLOSE is raised in this class, from close.
	 */
	public static final int EVENT_VERIFY_ERROR = 0x101;
	public static final int EVENT_IO_ERROR = 0x102;
	public static final int EVENT_CLOSE = 0x103;
	public void close() {
		// The flag is cleared first so each polling loop exits after its current sleep.
		beActived = false;
		Log.println("client close....");
		super.close();
		// The pipe is closed only if still open, and the listener is told last, once everything is
		// shut.
		if (pipe != null && !pipe.isClosed()) {
			pipe.close();
		}
		if (listener != null) {
			listener.onEvent(EVENT_CLOSE, this);
		}
	}
}

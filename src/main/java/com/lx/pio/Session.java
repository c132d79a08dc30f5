/*
 * Wraps one Route for a peer: each frame the route delivers is read as an int protocol ID plus a
 * body and handed to the installed Protocol with that ID, and outgoing packets go through sendData
 * to the route. The Route constructor registers the session as the route's listener, so a route
 * failure closes the session; close in turn closes the route and takes markPos out of its chain.
 */
package com.lx.pio;

import com.lx.util.Chain;
import com.lx.util.IdCreator;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * 会话：一条对端连接。路由收到的每个包按协议ID交给已安装的协议解包。
 */
public class Session implements Listener {
	public static IdCreator idCreator = new IdCreator();
	protected Route route;
	protected long id;
	User user;
	Node markPos;
	Chain protocols = new Chain();
	boolean closed = false;
	long expireStart = 0;
	int expireTime = -1;
	public Session() {
		
	}
	public Session(Route route) {
		this.route = route;
		id = idCreator.createId();
		route.id = id;
		route.setListener(this);
	}
	public long getId() {
		return id;
	}
	public Route getRoute() {
		return route;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public void markPos(Node node) {
		markPos = node;
	}
	public Node getMarkPos() {
		return markPos;
	}
	/**
	 * 安装协议，同一ID只保留最后安装的协议
	 */
	public void install(Protocol ptl) {
		// A replaced protocol keeps its place in the chain; a new ID goes to the end.
		for (Node node = protocols.getFirst(); node != null; node = node.next) {
			if (((Protocol)node.data).getId() == ptl.getId()) {
				node.data = ptl;
				return;
			}
		}
		protocols.add(new Node(ptl), false);
	}
	public void uninstallAll() {
		protocols.removeAll();
	}
	/**
	 * 路由交来的一个包：int协议ID，然后是协议体
	 */
	public void deliver(byte[] data) {
		// The user is touched before parsing, so even a packet that fails to decode counts as
		// activity.
		if (user != null) {
			user.updateActionTime(System.currentTimeMillis());
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int pId = dis.readInt();
			for (Node node = protocols.getFirst(); node != null; node = node.next) {
				Protocol ptl = (Protocol)node.data;
				if (ptl.getId() == pId) {
					ptl.unpack(dis, this);
					return;
				}
			}
			Log.println("session protocol is not install:0x" + Integer.toHexString(pId));
		}
		catch (Exception exp) {
			// Errors are logged rather than thrown, so one bad packet does not stop Route.process
			// from delivering the rest.
			Log.println(exp);
		}
	}
	public void sendData(byte[] data) {
		if (route != null && data != null) {
			route.sendData(data);
		}
	}
	/** 路由出错时关闭会话 */
	public void onEvent(int status, Object data) {
		close();
	}
	public void close() {
		closed = true;
		if (route != null) {
			route.close();
		}
		Node node = markPos;
		if (node != null) {
			node.removeFromBindChain();
		}
	}
	public boolean isClosed() {
		return closed;
	}
	/**
	 * 设置过期：从start起ms毫秒后过期，ms小于0则永不过期
	 */
	public void setExpire(long start, int ms) {
		expireStart = start;
		expireTime = ms;
	}
	/**
	 * Example: setExpire(1000, 500) makes the session expired once the clock passes 1500; a
	 * negative ms never expires.
	 */
	public boolean isExpired() {
		return expireTime >= 0 && System.currentTimeMillis() - expireStart > expireTime;
	}
	public void setRecBufferSize(int size) {
		route.setRecBufferSize(size);
	}
	public void setSendBufferSize(int size) {
		route.setSendBufferSize(size);
	}
}

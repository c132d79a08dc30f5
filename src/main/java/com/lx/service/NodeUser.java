/*
 * User record for a node-to-node session that also drives that session's route. The constructor
 * starts three threads that each wake every 10 ms and call receiveNext, sendNext or process on the
 * route the session returns at that moment. The loops end once logout clears the flag or the
 * session reports closed. A non-null verify code is sent at once; Service passes one for
 * connections it dials and null when an incoming session is rebound.
 */
package com.lx.service;

import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.User;
import com.lx.util.Log;

public class NodeUser implements User {
	long id;
	String name;
	Session session;
	public NodeUser(long id, String name, Session s, byte[] verifyCode) {
		session = s;
		this.id = id;
		this.name = name;
		beActived = true;
		routeThreads[0] = new Thread(new Runnable() {
			public void run() {
				while (beActived && !session.isClosed()) {
					try {
						Thread.sleep(sleepTime);
						// The session field and its route are read again on every pass, so
						// setSession changes which route later passes poll.
						Route route = session.getRoute();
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
				while (beActived && !session.isClosed()) {
					try {
						Thread.sleep(sleepTime);
						Route route = session.getRoute();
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
				while (beActived && !session.isClosed()) {
					try {
						Thread.sleep(sleepTime);
						Route route = session.getRoute();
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
		// The polling threads are started before this send, so the send loop can deliver the
		// verify code.
		if (verifyCode != null) {
			session.getRoute().sendVerifyCode(verifyCode);
		}
	}
	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setSession(Session session) {
		this.session = session;
	}
	public Session getSession() {
		return session;
	}
	long lastActionTime;
	public void updateActionTime(long time) {
		lastActionTime = time;
	}

	Thread[] routeThreads = new Thread[3];
	boolean beActived = false;
	int sleepTime = 10;
	public void logout() {
		// Clearing the flag stops the loops even if the session is already closed; closing the
		// session would stop them anyway.
		beActived = false;
		Log.println("NodeUser logout......");
		if (session != null && !session.isClosed()) {
			session.close();
		}
	}
}

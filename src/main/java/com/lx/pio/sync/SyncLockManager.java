/*
 * Pairs each outgoing synchronous request with a numbered SyncLocker so the calling thread can
 * block until the request ends. request gives the protocol and a new locker the same id, links the
 * locker into the shared chain, sends the packed data and waits in getResult. It then unlinks the
 * locker in finally. popupSyncLocker looks a pending locker up by that id. A checker thread
 * started by the constructor calls checkExpire on every linked locker each 5000 ms. After five
 * idle minutes it stops and clears the shared instance, so the next getInstance builds a new
 * manager and thread.
 */
package com.lx.pio.sync;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.util.Chain;
import com.lx.util.Log;
import com.lx.util.Node;

/** 
 * 同步锁的管理器，全局唯一实例
 * 取得同步返回值需要等待，实现同步通信需要使用管理器来实现
 * 
 */
public class SyncLockManager {
	static SyncLockManager syncLockManager;
	/**
	 * After the checker thread has nulled the field on idle, this call builds a fresh manager with
	 * its own new checker thread.
	 */
	public static final SyncLockManager getInstance() {
		if (syncLockManager == null) {
			syncLockManager = new SyncLockManager();
		}
		return syncLockManager;
	}
	/**
	 * Every construction starts its own checker thread, which runs until the idle rule ends it.
	 */
	public SyncLockManager() {
		lockerThread = new Thread(new Runnable() {
			public void run() {
				locker_run();
			}
		});
		lockerThread.start();
	}
	/** 集中管理的锁的ID计数器 */
	int lockerIdCount = 0;
	/** 集中管理的锁链 */
	Chain lockers = new Chain();
	/** 锁检测线程，负责管检测锁的生命周期并在到达时间后释放锁，唤醒等待锁的操作线程 */
	Thread lockerThread;
	int lockerSleepTime = 5000;
	boolean lockerBeActived = false;
	/** 最后一次忙碌时刻，监测锁集合最后一次不为空的时刻，检测周期超过5分钟则销毁一切 */
	long lastBusyTime = System.currentTimeMillis();
	/**
	 * 管理器自动销毁时间, 5分钟，一旦锁集合为空超过这个时间则销毁本管理器
	 */
	public static final int AUTO_DESTROY_FREE_TIME = 5*60*1000;
	/**
	 * 弹出指定ID的锁, 如果需要取走锁，则必须先从管理器弹出，再设置锁结果
	 * @param id
	 * @return
	 */
	public SyncLocker popupSyncLocker(int id) {
		// The successor is saved before unlinking; null comes back when no pending locker has the
		// id, for example once request's finally has already removed it.
		for (Node node = lockers.getFirst(); node != null;) {
			Node next = node.next;
			SyncLocker srl = (SyncLocker)node.data;
			if (srl.id == id) {
				node.removeFromBindChain();
				return srl;
			}
			node = next;
		}
		return null;
	}
	/**
	 * 发送同步请求，参数是同步协议，会话，和超时事件，超时事件结束则锁提前释放，超时后该请求无效
	 * @param ptl
	 * @param session
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public PResult request(SyncProtocol ptl, Session session, long timeout) throws Exception{
		// Ids run 0 to 100000000 inclusive: after id 100000000 is handed out the counter becomes
		// 100000001, which exceeds the limit and resets to 0.
		ptl.setWptlId(lockerIdCount);
		SyncLocker srl = new SyncLocker(lockerIdCount, timeout);
		lockerIdCount++;//超过100000000后ID从0重新开始
		if (lockerIdCount > 100000000) {
			lockerIdCount = 0;
		}
		Node node = new Node(srl);//将新建的锁放入锁管理器中
		// The locker is linked before sending, so a reply arriving during sendData can already
		// find it by id.
		lockers.add(node, false);
		try {
			session.sendData(ptl.getPackData());
			return srl.getResult();
		}
		finally {
			// Runs on reply, timeout or send failure alike, so the chain only ever holds requests
			// still waiting.
			node.removeFromBindChain();//从锁管理器中将锁释放掉
		}
	}
	/**
	 * 锁集合的管理线程
	 */
	public void locker_run() {
		lockerBeActived = true;
		while (lockerBeActived) {
			try {
				// Expiry is noticed only on these 5000 ms passes, so a locker can be released up
				// to about five seconds after its timeout.
				Thread.sleep(lockerSleepTime);
			    /** 锁集合不为空时记录最后的忙碌时刻 */
				if (lockers.getCount() == 0) {
					/** 如果空闲超过5分钟管理器自动销毁 */
					if (System.currentTimeMillis() - lastBusyTime >= AUTO_DESTROY_FREE_TIME) {
						lockerBeActived = false;
						syncLockManager = null;
					}
				}
				else {
					// Any pass with a non-empty chain resets the idle clock, so shutdown needs
					// 300000 ms of continuously empty passes.
					lastBusyTime = System.currentTimeMillis();
				}
				// 遍历锁集合，让过期的锁过期，让未过期的继续等待
				for (Node node = lockers.getFirst(); node != null;) {
					Node next = node.next;
					SyncLocker srl = (SyncLocker)node.data;
					/** 检测期限，超过期限则释放锁 */
					srl.checkExpire();
					node = next;
				}
			} catch (Exception exp) {
				// Failures are logged and the loop keeps running.
				Log.println("locker run(),errro:");
				Log.println(exp);
			}
		}
	}
}

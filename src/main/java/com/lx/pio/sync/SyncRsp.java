/*
 * Encodes and decodes sync responses, and on receipt completes the waiting SyncLocker with the
 * decoded PResult.
 */
package com.lx.pio.sync;

import com.lx.pio.PResult;
import com.lx.pio.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 同步应答，协议体：int wptlId，long address，int result，然后是应答数据；
 * 解包后把结果交给等待该ID的同步锁
 */
public abstract class SyncRsp extends SyncProtocol {
	protected int result;
	protected String msg;
	public abstract void packData(int result, DataOutputStream dos) throws Exception;
	public abstract void unpackData(PResult result, DataInputStream dis, Session session) throws Exception;
	public void pack(DataOutputStream dos) throws Exception {
		dos.writeInt(wptlId);
		dos.writeLong(address);
		dos.writeInt(result);
		packData(result, dos);
	}
	public void unpack(DataInputStream dis, Session session) throws Exception {
		int syncId = dis.readInt();
		// The address is read only to move past it.
		dis.readLong();
		PResult pr = new PResult(dis.readInt(), null);
		// The subclass fills in the message or data before the result is published, so the waiter
		// sees a complete PResult; if no locker is returned for syncId, the result is dropped.
		unpackData(pr, dis, session);
		SyncLocker locker = SyncLockManager.getInstance().popupSyncLocker(syncId);
		if (locker != null) {
			locker.setResult(pr);
		}
	}
}

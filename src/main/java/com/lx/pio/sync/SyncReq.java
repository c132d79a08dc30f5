/*
 * Request half of the sync exchange: pack writes wptlId and address before the subclass data, and
 * unpack reads them back and passes them to unpackData so the handler can answer with the same
 * values.
 */
package com.lx.pio.sync;

import com.lx.pio.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 同步请求，协议体：int wptlId，long address，然后是请求数据
 */
public abstract class SyncReq extends SyncProtocol {
	public abstract void packData(DataOutputStream dos) throws Exception;
	public abstract void unpackData(int syncId, long address, DataInputStream dis, Session session) throws Exception;
	public void pack(DataOutputStream dos) throws Exception {
		dos.writeInt(wptlId);
		dos.writeLong(address);
		packData(dos);
	}
	public void unpack(DataInputStream dis, Session session) throws Exception {
		int syncId = dis.readInt();
		long address = dis.readLong();
		unpackData(syncId, address, dis, session);
	}
}

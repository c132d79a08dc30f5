package com.server.report.stub;

import com.lx.pio.Session;
import com.lx.pio.sync.SyncReq;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stand-in: the reporting node's data report request (id 0x00010001), the sending side of the
 * server's RSReq_Data_Report. packData writes the length and the bytes.
 */
public class NReq_Data_Upload extends SyncReq {
	byte[] data;
	public NReq_Data_Upload(byte[] data) {
		this.data = data;
	}
	public int getId() {
		return 0x00010001;
	}
	public void packData(DataOutputStream dos) throws Exception {
		dos.writeInt(data.length);
		dos.write(data);
	}
	public void unpackData(int syncId, long address, DataInputStream dis, Session session) {
	}
}

/*
 * Node login response. Result 0 carries no data after the code, result 1 a UTF message, and result
 * 2 a PipeKey that unpackData stores as the result data.
 */
package com.lx.service.protocol;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.pio.sync.SyncRsp;
import com.lx.service.PipeKey;
import com.lx.service.Service;
import com.lx.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 节点登陆应答：0成功，1失败并带原因，2连接信息改变并带新的PipeKey
 */
public class NRsp_Node_Connect extends SyncRsp {
	Service service;
	public NRsp_Node_Connect(Service service) {
		this.service = service;
	}
	public NRsp_Node_Connect(int syncId, long address) {
		wptlId = syncId;
		this.address = address;
		result = 0;
	}
	/**
	 * Builds on the success constructor so syncId and address are set before the result becomes 1.
	 */
	public NRsp_Node_Connect(int syncId, long address, String msg) {
		this(syncId, address);
		result = 1;
		this.msg = msg;
	}
	public int getId() {
		return 0x10000001;
	}
	/**
	 * Only result 1 writes anything; the constructors shown produce result 0 or 1.
	 */
	public void packData(int result, DataOutputStream dos) throws Exception {
		if (result == 1) {
			Tools.writeUTF(dos, msg);
		}
	}
	public void unpackData(PResult result, DataInputStream dis, Session session) throws Exception {
		if (result.getResultCode() == 1) {
			result.setErrorMessage(Tools.readUTF(dis));
		}
		else if (result.getResultCode() == 2) {
			result.setResultData(PipeKey.read(dis));
		}
	}
}

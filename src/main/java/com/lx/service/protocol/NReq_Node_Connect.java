/*
 * Node login request: the sending side is built with a name and key that packData writes, and the
 * receiving side is built with the Service whose rebindNodePipe checks them. Either reply echoes
 * syncId and address so it reaches the requester's locker.
 */
package com.lx.service.protocol;

import com.lx.pio.Session;
import com.lx.pio.sync.SyncReq;
import com.lx.service.Service;
import com.lx.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 节点登陆请求：节点全名和密钥。接受端调用rebindNodePipe，成功应答0，失败应答1和原因
 */
public class NReq_Node_Connect extends SyncReq {
	Service service;
	String fullName;
	String key;
	public NReq_Node_Connect(String fullName, String key) {
		this.fullName = fullName;
		this.key = key;
	}
	public NReq_Node_Connect(Service service) {
		this.service = service;
	}
	public int getId() {
		return 0x00000001;
	}
	public void packData(DataOutputStream dos) throws Exception {
		Tools.writeUTF(dos, fullName);
		Tools.writeUTF(dos, key);
	}
	public void unpackData(int syncId, long address, DataInputStream dis, Session session) throws Exception {
		String name = Tools.readUTF(dis);
		String key = Tools.readUTF(dis);
		if (service.rebindNodePipe(name, key, session)) {
			session.sendData(new NRsp_Node_Connect(syncId, address).getPackData());
		}
		else {
			// The failure reply carries result 1 and a message naming the rejected node.
			session.sendData(new NRsp_Node_Connect(syncId, address, "node name or key is not accepted:" + name).getPackData());
		}
	}
}

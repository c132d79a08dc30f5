/*
 * Base for packet codecs: getPackData writes the int ID and then the subclass body, and
 * Session.deliver reads that ID back to pick the installed protocol whose unpack reads the body.
 */
package com.lx.pio;

import com.lx.util.Log;
import com.lx.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 协议基类：一个协议包是int的协议ID，后面是协议体。
 */
public abstract class Protocol {
	public abstract int getId();
	public abstract void unpack(DataInputStream dis, Session session) throws Exception;
	public abstract void pack(DataOutputStream dos) throws Exception;
	/**
	 * 返回协议ID加协议体的字节，打包出错时返回null
	 */
	public byte[] getPackData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(getId());
			pack(dos);
			dos.flush();
			return baos.toByteArray();
		}
		catch (Exception exp) {
			// A packing error is logged and becomes null, and Session.sendData skips null data, so
			// a failed pack sends nothing.
			Log.println(exp);
			return null;
		}
	}
	public static void writeUTF(DataOutputStream dos, String str) throws Exception {
		Tools.writeUTF(dos, str);
	}
}

/*
 * Describes a peer node by name, optional sub-name, host, port and key. The two-argument
 * constructor splits a dotted name at its first dot. createPipKey parses a config value of the
 * form host:port,key, where * leaves host null or port 0. write and read move the five fields
 * through data streams in the same order.
 */
package com.lx.service;

import com.lx.util.StringCombine;
import com.lx.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PipeKey {
	public PipeKey() {
		
	}
	public PipeKey(String str, String key) {
		// Example: "a.b.c" gives name "a" and subName "b.c"; with no dot, subName stays null.
		int pos = str.indexOf('.');
		if (pos >= 0) {
			name = str.substring(0, pos);
			subName = str.substring(pos + 1);
		}
		else {
			name = str;
		}
		this.key = key;
	}
	public String getFullName() {
		if (subName != null) {
			return StringCombine.combine(new String[]{name, ".", subName});			
		}
		else {
			return name;
		}
	}
	public String name;
	public String subName;
	public String host;
	public int port;
	public String key;
	/** 指示服务端的key值是否过期 */
	boolean isExpired = false;
	public static PipeKey createPipKey(String name, String param) {
		// Example: "*:9000,k1" gives host null, port 9000, key "k1"; a value without the comma or
		// the colon makes substring throw StringIndexOutOfBoundsException.
		int pos = param.indexOf(',');
		String key = param.substring(pos+1);
		String adStr = param.substring(0, pos);
		PipeKey pk = new PipeKey(name, key);
		pos = adStr.indexOf(':');
		String str = adStr.substring(0, pos).trim();
		if (!str.equals("*")) {
			pk.host = str;
		}
		str = adStr.substring(pos + 1).trim();
		if (!str.equals("*")) {
			pk.port = Integer.parseInt(str);
		}
		return pk;
	}
	public void setExpire(boolean expire) {
		isExpired = expire;
	}
	public boolean isExpired() {
		return isExpired;
	}
	/**
	 * Field order must match read exactly; isExpired is not written, so a key that is read back
	 * always starts as not expired.
	 */
	public void write(DataOutputStream dos) throws Exception {
		Tools.writeUTF(dos, name);
		Tools.writeUTF(dos, subName);
		Tools.writeUTF(dos, host);
		dos.writeInt(port);
		Tools.writeUTF(dos, key);
	}
	public static PipeKey read(DataInputStream dis) throws Exception {
		PipeKey pk = new PipeKey();
		pk.name = Tools.readUTF(dis);
		pk.subName = Tools.readUTF(dis);
		pk.host = Tools.readUTF(dis);
		pk.port = dis.readInt();
		pk.key = Tools.readUTF(dis);
		return pk;
	}
}

/*
 * Base for request and response protocols that carry wptlId and address.
 */
package com.lx.pio.sync;

import com.lx.pio.Protocol;

/**
 * 同步协议：wptlId是等待锁的ID，请求和应答都带着它
 */
public abstract class SyncProtocol extends Protocol {
	protected int wptlId;
	protected long address;
	public void setWptlId(int wptlId) {
		this.wptlId = wptlId;
	}
}

/*
 * Callback that Session.deliver calls with the current time for each received packet.
 */
package com.lx.pio;

/**
 * 会话的用户，会话每收到一个包都通知用户
 */
public interface User {
	public void updateActionTime(long time);
}

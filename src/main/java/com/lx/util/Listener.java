/*
 * One-method callback; Route reports its error events through it, and Session implements it.
 */
package com.lx.util;

public interface Listener
{
	public void onEvent(int status,Object data);
}

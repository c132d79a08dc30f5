/*
 * Watchdog that, once constructed, sleeps timeout milliseconds on its own thread and then closes
 * the connection's input stream to end a blocked read, unless disable was called first.
 */
package com.lx.util;

import java.net.URLConnection;

class URLConnectExpire implements Runnable
{
	URLConnection conn;
	long timeout;
	volatile boolean enable=true;
	public URLConnectExpire(long timeout,URLConnection conn)
	{
		this.timeout=timeout;
		this.conn=conn;
		new Thread(this).start();
	}
	
	public void disable()
	{
		enable=false;
	}

	@Override
	public void run() {
		try
		{
			Thread.sleep(timeout);
			if (conn!=null&&enable)
			{
				System.out.println("over.......");
				conn.getInputStream().close();
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		
	}
	
}

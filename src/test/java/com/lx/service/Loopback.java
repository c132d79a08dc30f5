package com.lx.service;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Test helper: a free loopback port, and waiting for a condition. */
public class Loopback {
	public static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}
	public static boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}

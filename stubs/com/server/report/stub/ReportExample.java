package com.server.report.stub;

import com.server.report.server.DataProcessListener;
import com.server.report.server.ReportServer;

import java.io.DataInputStream;

/**
 * Stand-in for the program that embeds ReportServer: it hands in a DataProcessListener that
 * prints each device id and its data as text.
 * <br>Usage: ReportExample &lt;folder holding rptserver.cfg&gt;/
 */
public class ReportExample {
	public static void main(String[] args) throws Exception {
		ReportServer rs = new ReportServer(args[0], true);
		rs.setDataProcessListener(new DataProcessListener() {
			public void unpack(int deviceId, int len, DataInputStream dis) {
				try {
					byte[] bs = new byte[len];
					dis.readFully(bs);
					System.out.println("device " + deviceId + ": " + new String(bs, "utf-8"));
				}
				catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
		rs.start();
	}
}

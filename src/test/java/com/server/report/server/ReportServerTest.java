/*
 * Drives a ReportServer on a free loopback port from the node side: each test writes rptserver.cfg
 * into a temporary folder, builds the server and logs in a Service acting as the node, then sends
 * uploads as sync requests or raw packets. Received items are gathered in Vector lists, usable
 * from the server's threads, and awaited with Loopback.waitFor. After each test the server stops
 * and log output is turned off.
 */
package com.server.report.server;

import static org.junit.Assert.*;

import com.lx.pio.Protocol;
import com.lx.pio.Session;
import com.lx.pio.sync.SyncLockManager;
import com.lx.pio.sync.SyncReq;
import com.lx.service.Loopback;
import com.lx.service.Service;
import com.lx.util.Log;
import com.lx.util.TextConfig;
import com.server.report.ReportProtocol;
import com.server.report.stub.NReq_Data_Upload;
import java.io.*;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportServerTest {
	/** A report or node protocol that records "tag:deviceId:data". */
	static class Recorder extends ReportProtocol {
		int id;
		String tag;
		List<String> got;
		Recorder(int id, String tag, List<String> got) { this.id = id; this.tag = tag; this.got = got; }
		public int getId() { return id; }
		/**
		 * Records only when handed a packet with this protocol's id, so the list shows which ids
		 * were dispatched.
		 */
		public void unpackData(int deviceId, DataInputStream dis, Session session) throws Exception {
			got.add(tag + ":" + deviceId + ":" + dis.readUTF());
		}
		public void packData(DataOutputStream dos) throws Exception { dos.writeUTF(tag); }
		/**
		 * Sets the device id before packing, so the bytes carry it to unpackData on the receiving
		 * side.
		 */
		byte[] packet(int deviceId) { setDeviceId(deviceId); return getPackData(); }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	int port;
	File dir;
	ReportServer rs;
	List<String> got = new Vector<String>();

	/**
	 * The config gives port, verifyCode and a pipe entry for reportnode that login below matches
	 * with the same verify code and key.
	 */
	@Before public void startServer() throws Exception {
		port = Loopback.freePort();
		dir = tmp.newFolder("conf");
		String cfg = "[root]\nport = " + port + "\nverifyCode = vc\n[node]\ndomain = report\nzoneId = 1\nname = report\n"
				+ "subname = main\n[pipe]\nreportnode = *:*,key\n";
		Files.write(new File(dir, "rptserver.cfg").toPath(), cfg.getBytes("utf-8"));
		rs = new ReportServer(dir.getPath() + File.separator, true);
		rs.setDataProcessListener((deviceId, len, dis) -> {
			byte[] bs = new byte[len];
			try {
				dis.readFully(bs);
			} catch (IOException exp) {
				throw new RuntimeException(exp);
			}
			got.add(deviceId + ":" + new String(bs));
		});
	}

	@After public void stopServer() {
		rs.stop();
		Log.setOutEnable(false);
	}

	/**
	 * Acts as the node: a Service named reportnode whose pipe report.main points at the server,
	 * with the response protocol installed on the session so answers can be read.
	 */
	Session login() throws Exception {
		Service node = new Service();
		TextConfig cfg = new TextConfig();
		cfg.unpack("[root]\nverifyCode = vc\n[pipe]\nreport.main = 127.0.0.1:" + port + ",key\n");
		node.setConfig(cfg);
		node.setName("reportnode");
		Session s = node.getNodePipe("report.main", true);
		s.install(new RSRsp_Data_Report(0, 0));
		return s;
	}

	/**
	 * Sends the request and waits up to 5000 ms for its result code.
	 */
	int report(Session s, SyncReq req) throws Exception {
		return SyncLockManager.getInstance().request(req, s, 5000).getResultCode();
	}

	@Test public void nodeReportsReachTheListener() throws Exception {
		rs.start();
		Session s = login();
		assertEquals(0, report(s, new NReq_Data_Upload(new RSPus_Data_Package(7, "a".getBytes()).getPackData())));
		assertEquals(0, report(s, new NReq_Data_Upload(new RSPus_Data_Package(8, "bc".getBytes()).getPackData())));
		assertTrue(Loopback.waitFor(() -> got.size() == 2, 3000));
		assertEquals("7:a", got.get(0));
		assertEquals("8:bc", got.get(1));
		s.close();
	}

	@Test public void emptyReportAnswersOneAndShortBodyAnswers1099AndCloses() throws Exception {
		rs.start();
		Session s = login();
		assertEquals(1, report(s, new NReq_Data_Upload(new byte[0])));
		assertFalse(s.isClosed());
		// The body claims 10 bytes but carries 3, so the server answers 1099 and then closes the
		// session.
		assertEquals(1099, report(s, new NReq_Data_Upload(new byte[3]) {
			public void packData(DataOutputStream dos) throws Exception { dos.writeInt(10); dos.write(new byte[3]); }
		}));
		assertTrue(Loopback.waitFor(s::isClosed, 5000));
	}

	@Test public void reportProtocolsAreInstalledReplacedAndUninstalled() throws Exception {
		List<String> reports = new Vector<String>();
		// A second install with one id replaces the first, and an uninstalled id is ignored though
		// its upload still answers 0.
		rs.installReport(new Recorder(0x00010003, "old", reports));
		rs.installReport(new Recorder(0x00010003, "new", reports));
		rs.installReport(new Recorder(0x00010004, "gone", reports));
		assertTrue(rs.uninstallReport(0x00010004));
		rs.start();
		Session s = login();
		assertEquals(0, report(s, new NReq_Data_Upload(new Recorder(0x00010004, "x", null).packet(2))));
		assertEquals(0, report(s, new NReq_Data_Upload(new Recorder(0x00010003, "x", null).packet(3))));
		assertTrue(Loopback.waitFor(() -> reports.size() == 1, 3000));
		// Gives any wrongly dispatched packet time to arrive before the list is checked.
		Thread.sleep(100);
		assertEquals("[new:3:x]", reports.toString());
		s.close();
	}

	@Test public void installedProtocolIsOnNodeSessionAfterLogin() throws Exception {
		List<String> seen = new Vector<String>();
		// These protocols go on a node's session after login; the packets below go straight over
		// the session, not as uploads.
		rs.install(new Recorder(0x00020001, "dyn", seen));
		rs.install(new Recorder(0x00020002, "off", seen));
		rs.uninstall(0x00020002);
		rs.start();
		Session s = login();
		s.sendData(new Recorder(0x00020002, "x", null).packet(4));
		s.sendData(new Recorder(0x00020001, "x", null).packet(5));
		assertTrue(Loopback.waitFor(() -> seen.size() == 1, 3000));
		Thread.sleep(100);
		assertEquals("[dyn:5:x]", seen.toString());
		s.close();
	}

	@Test public void startWritesTodaysLogAndDeletesOldLogs() throws Exception {
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(Calendar.DAY_OF_MONTH, -40);
		File old = new File(dir, String.format("%tY%<tm%<td.log", gc));
		old.createNewFile();
		// Here the folder path has no trailing separator; starting must still delete the
		// 40-day-old log.
		rs = new ReportServer(dir.getPath(), true);
		rs.start();
		String today = String.format("%tY%<tm%<td", new GregorianCalendar());
		assertTrue(Loopback.waitFor(() -> new File(dir, today + ".log" + today + ".log").exists(), 2000));
		assertFalse(old.exists());
	}

	@Test public void stopClosesPortAndNodeSessions() throws Exception {
		rs.start();
		Session s = login();
		// stop must close the logged-in node's session and the listening socket.
		rs.stop();
		assertTrue(Loopback.waitFor(s::isClosed, 5000));
		try {
			new Socket("127.0.0.1", port).close();
			fail("port still listening");
		} catch (ConnectException expected) {
		}
	}

	@Test public void withoutSubnameItDoesNotListen() throws Exception {
		// Config text is passed in directly; with no subname under node the server leaves its port
		// closed.
		rs = new ReportServer("[root]\nport = " + port + "\n[node]\nname = report\nzoneId = 1\n", dir.getPath() + "/", false);
		rs.start();
		Thread.sleep(200);
		try {
			new Socket("127.0.0.1", port).close();
			fail("listening without subname");
		} catch (ConnectException expected) {
		}
		// main with no arguments must return without throwing.
		ReportServer.main(new String[0]);
	}
}

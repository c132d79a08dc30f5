/*
 * Runs node login end to end over loopback: a server named srv.a accepts node names with key k1,
 * and each test builds a node Service whose config points at it. Listeners on both sides record
 * login events as status and data pairs.
 */
package com.lx.service;

import static org.junit.Assert.*;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.pio.pipe.SocketPipeServer;
import com.lx.pio.sync.SyncLockManager;
import com.lx.pio.sync.SyncReq;
import com.lx.util.TextConfig;
import java.io.*;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NodeLoginTest {
	int port;
	Service server;
	List<Object[]> serverEvents = new Vector<Object[]>();
	List<Object[]> nodeEvents = new Vector<Object[]>();

	@Before public void startServer() throws Exception {
		port = Loopback.freePort();
		server = new Service(new SocketPipeServer(port));
		TextConfig cfg = new TextConfig();
		cfg.unpack("[root]\nverifyCode = vc\n[pipe]\nnode = *:*,k1\n");
		server.setConfig(cfg);
		server.setName("srv");
		server.setSubName("a");
		server.setRebindNodePipeListener((status, data) -> serverEvents.add(new Object[]{status, data}));
		server.start();
	}

	@After public void stopServer() {
		server.stop();
	}

	Service node() {
		Service node = new Service();
		TextConfig cfg = new TextConfig();
		// Three targets: srv.a with the right key, srv.b with a wrong key, and far with * as its
		// host, which PipeKey reads as no host.
		cfg.unpack("[root]\nverifyCode = vc\n[pipe]\nsrv.a = 127.0.0.1:" + port + ",k1\nsrv.b = 127.0.0.1:" + port
				+ ",wrong\nfar = *:" + port + ",k1\n");
		node.setConfig(cfg);
		node.setName("node");
		node.setRebindNodePipeListener((status, data) -> nodeEvents.add(new Object[]{status, data}));
		return node;
	}

	@Test public void loginGivesNodeSessionThatIsReusedAndReplacesOlder() throws Exception {
		Service node = node();
		assertEquals("k1", server.getPipeKey("node.x"));
		Session s = node.getNodePipe("srv.a", true);
		assertNotNull(s);
		assertEquals(0, nodeEvents.get(0)[0]);
		// With false the existing session is returned, and the PipeKey overload with identical
		// settings also reuses it instead of connecting again.
		assertSame(s, node.getNodePipe("srv.a", false));
		assertSame(s, node.getNodePipe(PipeKey.createPipKey("srv.a", "127.0.0.1:" + port + ",k1"), true));
		assertTrue(Loopback.waitFor(() -> serverEvents.size() == 1, 2000));
		Session onServer = (Session)serverEvents.get(0)[1];
		assertEquals(0, serverEvents.get(0)[0]);
		assertEquals("node", ((NodeUser)onServer.getUser()).getName());

		// A second node logging in under the same name is expected to have closed the older
		// server-side session by the time its login returns; the first node's session closes only
		// once its route notices, hence the wait.
		Session second = node().getNodePipe("srv.a", true);
		assertNotNull(second);
		assertTrue(onServer.isClosed());
		assertTrue(Loopback.waitFor(s::isClosed, 5000));
		assertFalse(second.isClosed());
		second.close();
		s.close();
	}

	@Test public void loginWithoutVerifyCodeOnEitherSide() throws Exception {
		server.getConfig().removeParam("root", "verifyCode");
		Service node = node();
		node.getConfig().removeParam("root", "verifyCode");
		Session s = node.getNodePipe("srv.a", true);
		assertNotNull(s);
		s.close();
	}

	@Test public void wrongKeyOrNoHostGivesNull() throws Exception {
		Service node = node();
		assertNull(node.getNodePipe("srv.b", true));
		// The wrong key fails with result 1 and a message naming the node; far and unknown give
		// null without a login event, leaving exactly one event.
		assertEquals(1, nodeEvents.get(0)[0]);
		assertTrue(((String)nodeEvents.get(0)[1]).contains("node"));
		assertNull(node.getNodePipe("far", true));
		assertNull(node.getNodePipe("unknown", true));
		assertEquals(1, nodeEvents.size());
		assertTrue(serverEvents.isEmpty());
	}

	@Test public void unansweredRequestTimesOut() throws Exception {
		// 0x7002 is not installed on the server, so the server logs the packet and never answers.
		SyncReq req = new SyncReq() {
			public int getId() { return 0x7002; }
			public void packData(DataOutputStream dos) {}
			public void unpackData(int syncId, long address, DataInputStream dis, Session session) {}
		};
		Service node = node();
		Session s = node.getNodePipe("srv.a", true);
		long start = System.currentTimeMillis();
		PResult r = SyncLockManager.getInstance().request(req, s, 400);
		long took = System.currentTimeMillis() - start;
		// A timeout must come back as none of the login codes 0, 1 or 2, and only after at least
		// the 400 ms wait.
		assertTrue(r.getResultCode() != 0 && r.getResultCode() != 1 && r.getResultCode() != 2);
		assertTrue(took >= 400 && took < 3000);
		s.close();
	}

	@Test public void pipeKeyParsesWritesAndReadsBack() throws Exception {
		// Spaces around host and port are trimmed, and the key is everything after the first
		// comma, so later commas stay in it.
		PipeKey pk = PipeKey.createPipKey("srv.a", " 127.0.0.1 : 7666 ,k,1");
		assertEquals("srv", pk.name);
		assertEquals("a", pk.subName);
		assertEquals("srv.a", pk.getFullName());
		assertEquals("127.0.0.1", pk.host);
		assertEquals(7666, pk.port);
		assertEquals("k,1", pk.key);
		PipeKey none = PipeKey.createPipKey("n", "*:*,k");
		assertNull(none.host);
		assertEquals(0, none.port);
		assertEquals("n", none.getFullName());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		none.write(new DataOutputStream(bos));
		pk.write(new DataOutputStream(bos));
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		// Both keys were written to one stream and are read back in order; the dotless name n has
		// no sub name.
		PipeKey back = PipeKey.read(dis);
		assertNull(back.host);
		assertNull(back.subName);
		back = PipeKey.read(dis);
		assertEquals("srv.a", back.getFullName());
		assertEquals("127.0.0.1", back.host);
		assertEquals(7666, back.port);
		assertEquals("k,1", back.key);
	}
}

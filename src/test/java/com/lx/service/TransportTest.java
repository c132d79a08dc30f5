/*
 * Tests the transport over a loopback socket: the service installs Ping as a default protocol with
 * verify code vc and a login timeout of 1500 ms. The tests use either Client or raw frames to
 * check verification, frame reassembly, size limits, expiry, pipe limits and shutdown.
 */
package com.lx.service;

import static org.junit.Assert.*;

import com.lx.pio.Protocol;
import com.lx.pio.Session;
import com.lx.pio.pipe.SocketPipeServer;
import com.lx.util.TextConfig;
import java.io.*;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransportTest {
	/** Records the int body of each packet it gets. */
	static class Ping extends Protocol {
		int value;
		List<Integer> got = new Vector<Integer>();
		public int getId() { return 0x7001; }
		public void unpack(DataInputStream dis, Session session) throws Exception { got.add(dis.readInt()); }
		public void pack(DataOutputStream dos) throws Exception { dos.writeInt(value); }
		/**
		 * packet gives the 4-byte ID followed by the 4-byte value, so a full frame with its length
		 * header is 12 bytes.
		 */
		byte[] packet(int v) { value = v; return getPackData(); }
	}

	int port;
	Service service;
	Ping ping = new Ping();
	List<Integer> events = new Vector<Integer>();

	@Before public void startService() throws Exception {
		port = Loopback.freePort();
		service = new Service(new SocketPipeServer(port));
		TextConfig cfg = new TextConfig();
		cfg.setParam("root", "verifyCode", "vc");
		cfg.setParam("root", "loginTimeout", "1500");
		service.setConfig(cfg);
		service.addDefaultProtocol(ping);
		service.start();
	}

	@After public void stopService() {
		service.stop();
	}

	Client client(String verifyCode) throws Exception {
		Client c = new Client("127.0.0.1", port, verifyCode);
		c.setListener((status, data) -> events.add(status));
		c.start();
		return c;
	}

	/**
	 * Writes the same layout as Route.sendData: a big-endian int length, then the bytes.
	 */
	static void writeFrame(OutputStream out, byte[] bs) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(bs.length);
		dos.write(bs);
		dos.flush();
	}

	@Test public void clientPacketReachesDefaultProtocolAndCloseTellsListener() throws Exception {
		Client c = client("vc");
		c.sendData(ping.packet(5));
		assertTrue(Loopback.waitFor(() -> ping.got.contains(5), 5000));
		c.close();
		assertTrue(c.isClosed());
		assertEquals(Client.EVENT_CLOSE, (int)events.get(0));
	}

	@Test public void wrongVerifyCodeIsClosedByServer() throws Exception {
		Client c = client("wrong");
		c.sendData(ping.packet(6));
		// The mismatched verify code makes the server close the connection, so the client reports
		// EVENT_CLOSE and Ping never sees 6.
		assertTrue(Loopback.waitFor(c::isClosed, 5000));
		assertEquals(Client.EVENT_CLOSE, (int)events.get(0));
		assertTrue(ping.got.isEmpty());
	}

	@Test public void sessionThatDoesNotLogInExpires() throws Exception {
		long start = System.currentTimeMillis();
		Client c = client("vc");
		assertTrue(Loopback.waitFor(c::isClosed, 5000));
		// The check allows 100 ms below the configured 1500 ms loginTimeout.
		assertTrue(System.currentTimeMillis() - start >= 1400);
	}

	@Test public void frameInTwoPiecesArrivesWhole() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			writeFrame(out, "vc".getBytes("utf-8"));
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			writeFrame(frame, ping.packet(77));
			byte[] bs = frame.toByteArray();
			// The first 6 bytes are the whole length header and half of the protocol ID, so the
			// server must keep the partial frame until the rest arrives.
			out.write(bs, 0, 6);
			out.flush();
			Thread.sleep(400);
			assertTrue(ping.got.isEmpty());
			out.write(bs, 6, bs.length - 6);
			out.flush();
			assertTrue(Loopback.waitFor(() -> ping.got.contains(77), 5000));
		}
	}

	@Test public void frameOverReceiveBufferClosesRoute() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			writeFrame(s.getOutputStream(), "vc".getBytes("utf-8"));
			// This is one byte more than Route's default 50*1024 receive buffer, and only the
			// header is sent; read returning -1 shows that the server closed the socket.
			new DataOutputStream(s.getOutputStream()).writeInt(50 * 1024 + 1);
			s.setSoTimeout(5000);
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test public void socketsPastMaxPipeCountAreClosed() throws Exception {
		((SocketPipeServer)service.getPipeServer()).setMaxPipeCount(1);
		Client c = client("vc");
		c.sendData(ping.packet(2));
		assertTrue(Loopback.waitFor(() -> ping.got.contains(2), 5000));
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			// The client holds the only slot, so this socket is closed as soon as it is accepted.
			assertEquals(-1, s.getInputStream().read());
		}
		c.close();
		// After the pause, the next accept prunes the closed client's pipe once the server has
		// closed it, which frees the slot for a new client.
		Thread.sleep(1000);
		client("vc").sendData(ping.packet(3));
		assertTrue(Loopback.waitFor(() -> ping.got.contains(3), 5000));
	}

	@Test public void stopClosesPortAndSessions() throws Exception {
		Client c = client("vc");
		c.sendData(ping.packet(1));
		assertTrue(Loopback.waitFor(() -> ping.got.contains(1), 5000));
		service.stop();
		assertTrue(Loopback.waitFor(c::isClosed, 5000));
		// A refused connection shows that stop released the port.
		try {
			new Socket("127.0.0.1", port).close();
			fail("port still listening");
		} catch (ConnectException expected) {
		}
	}
}
